/*
 * Plain holder for the current track that MediaInfoMonitor sends back.
 */
package com.galsadex.cyclosmart.media;

/**
 * The current track, sent back when the device shows another one.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
}
