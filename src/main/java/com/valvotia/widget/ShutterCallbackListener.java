/*
 * Forwards the camera's shutter moment to the owner's handleShutter.
 */
package com.valvotia.widget;

import android.hardware.Camera;

final class ShutterCallbackListener implements android.hardware.Camera.ShutterCallback {
    final CameraController owner;

    ShutterCallbackListener(CameraController controller) {
        owner = controller;
    }

    public final void onShutter() {
        owner.handleShutter();
    }
}
