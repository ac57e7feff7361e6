/*
 * Plain holder filled by MediaInfoMonitor from broadcast extras; any string may be null.
 */
package com.galsadex.cyclosmart.media;

/**
 * What a music player broadcast says of its track.
 */
public class MusicInfo {
	public String title;
	public String artist;
	public String album;
	public boolean playing;
}
