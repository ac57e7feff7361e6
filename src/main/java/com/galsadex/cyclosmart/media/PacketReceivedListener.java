/*
 * Receives the call state and incoming number from PhoneStateMonitor.
 */
package com.galsadex.cyclosmart.media;

public interface PacketReceivedListener {
	void sendText(int type, String message);
}
