/*
 * Reads the current volume of an audio stream, such as AudioManager.STREAM_RING, from an
 * AudioManager fetched once at construction.
 */
package com.bramevia.uuttools;

import android.content.Context;
import android.media.AudioManager;

public class USoundUtil {
	private AudioManager audioManager;

	public USoundUtil(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public int getStreamVolume(int streamType) {
		return audioManager.getStreamVolume(streamType);
	}
}
