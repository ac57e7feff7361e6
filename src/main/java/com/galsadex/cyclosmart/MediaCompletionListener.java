/*
 * Releases the audio focus that playAlertSound requested once the alert sound finishes, using the
 * activity's shared focus listener.
 */
package com.galsadex.cyclosmart;

import android.media.MediaPlayer;

class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
	final MainActivity activity;
	
	MediaCompletionListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		activity.mediaButtonController.abandonFocus(activity.audioFocusListener);
	}
}
