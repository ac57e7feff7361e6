/*
 * Hears the stock music player's meta and play state broadcasts, keeps the latest as the current
 * track and passes it on. onMediaInfo checks what the device reports against that track.
 */
package com.galsadex.cyclosmart.media;

import android.content.Context;
import android.content.Intent;

/**
 * Turns music player broadcasts into MusicInfo for the listeners and keeps the current track.
 */
public class MediaInfoMonitor extends BroadcastMonitor<MusicInfoListener> {
	private MusicInfo current;
	
	public MediaInfoMonitor(Context context) {
		super(context, "com.android.music.metachanged", "com.android.music.playstatechanged");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MusicInfo info = new MusicInfo();
		info.title = intent.getStringExtra("track");
		info.artist = intent.getStringExtra("artist");
		info.album = intent.getStringExtra("album");
		// Missing extras give null strings and false for playing.
		info.playing = intent.getBooleanExtra("playing", false);
		// Replaced on every broadcast, play state changes included.
		current = info;
		for(MusicInfoListener listener : listeners) {
			listener.sendMusicInfo(info);
		}
	}
	
	/**
	 * The device shows title and artist; when they are not the current track's, the current
	 * track goes out to the listeners.
	 */
	public void onMediaInfo(String title, String artist) {
		MusicInfo info = current;
		// Example: the current track is A by B. If the device reports A by C, A by B is sent back;
		// if it reports A by B, nothing is sent.
		if(info == null || (title.equals(info.title) && artist.equals(info.artist))) {
			return;
		}
		TrackInfo track = new TrackInfo();
		track.title = info.title;
		track.artist = info.artist;
		track.album = info.album;
		for(MusicInfoListener listener : listeners) {
			listener.sendTrackInfo(track);
		}
	}
}
