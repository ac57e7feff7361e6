/*
 * Once started, hears ringer mode changes and sends each new mode to the PlaybackControlListeners;
 * the other methods are direct AudioManager calls that UiHandler uses.
 */
package com.galsadex.cyclosmart.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Passes ringer mode changes to the listeners, and sets the music volume and the ringer mode.
 */
public class AudioStateMonitor extends BroadcastMonitor<PlaybackControlListener> {
	private final AudioManager audioManager;
	
	public AudioStateMonitor(Context context) {
		super(context, AudioManager.RINGER_MODE_CHANGED_ACTION);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the extra counts as RINGER_MODE_NORMAL.
		int mode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
		for(PlaybackControlListener listener : listeners) {
			listener.sendModeCommand(mode);
		}
	}
	
	public void adjustVolume(int direction) {
		// FLAG_SHOW_UI shows the system volume panel on each step.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
	}
	
	public void setRingerMode(int mode) {
		audioManager.setRingerMode(mode);
	}
	
	public int getRingerMode() {
		return audioManager.getRingerMode();
	}
}
