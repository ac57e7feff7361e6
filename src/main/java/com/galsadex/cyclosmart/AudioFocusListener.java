/*
 * Audio-focus listener that playAlertSound requests focus with and MediaCompletionListener
 * abandons; it takes no action on focus changes.
 */
package com.galsadex.cyclosmart;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	final MainActivity activity;
	
	AudioFocusListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
	}
}
