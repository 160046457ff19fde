/*
 * Caches the name, address and status text views of one DeviceAdapter row.
 */
package com.ralnerix.wrist;

import android.widget.TextView;

final class ViewHolder {
    TextView addressView;
    final DeviceAdapter adapter;
    TextView nameView;
    TextView statusView;

    ViewHolder(DeviceAdapter deviceAdapter) {
        this.adapter = deviceAdapter;
    }

}
