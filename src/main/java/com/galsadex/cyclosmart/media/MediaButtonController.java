/*
 * Thin AudioManager wrapper for media keys and transient audio focus.
 */
package com.galsadex.cyclosmart.media;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Sends media key events to the music player and takes or gives back transient audio focus.
 */
public class MediaButtonController {
	private final AudioManager audioManager;
	
	public MediaButtonController(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void sendKeyEvent(KeyEvent event) {
		// A full press needs a down KeyEvent and an up KeyEvent, sent as two calls.
		audioManager.dispatchMediaKeyEvent(event);
	}
	
	@SuppressWarnings("deprecation")
	public void requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
		// A transient gain asks other players to pause briefly; abandonFocus must be given the
		// same listener to hand focus back.
		audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}
	
	@SuppressWarnings("deprecation")
	public void abandonFocus(AudioManager.OnAudioFocusChangeListener listener) {
		audioManager.abandonAudioFocus(listener);
	}
}
