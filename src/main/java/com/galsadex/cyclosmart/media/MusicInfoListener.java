/*
 * Receives MediaInfoMonitor's broadcast info, and the current track on a mismatch.
 */
package com.galsadex.cyclosmart.media;

public interface MusicInfoListener {
	void sendMusicInfo(MusicInfo info);

	void sendTrackInfo(TrackInfo trackInfo);
}
