/*
 * Plays a sound from a Uri in a loop at a volume given on the ring stream's scale, until stop
 * releases the player.
 */
package com.bramevia.uuttools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one sound in a loop.
 */
public class UMusicPlayer {
	private Context context;
	private Uri uri;
	private MediaPlayer mediaPlayer;

	public UMusicPlayer(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	/**
	 * @param volume a ring stream volume, 0 to the ring stream's maximum
	 */
	public void play(int volume) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// For example, volume 4 with a ring maximum of 7 gives a level of about 0.57 for both
		// channels.
		float level = (float) volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		mediaPlayer = MediaPlayer.create(context, uri);
		mediaPlayer.setLooping(true);
		mediaPlayer.setVolume(level, level);
		mediaPlayer.start();
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Cleared so that a repeated stop does nothing and isPlaying returns false.
			mediaPlayer = null;
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}
}
