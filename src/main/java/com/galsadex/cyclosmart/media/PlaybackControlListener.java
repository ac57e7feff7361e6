/*
 * Receives each new ringer mode from AudioStateMonitor.
 */
package com.galsadex.cyclosmart.media;

public interface PlaybackControlListener {
	void sendModeCommand(int mode);
}
