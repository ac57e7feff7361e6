/*
 * Implemented by users of the bridge; BridgeConnector calls setBridge on bind and clearBridge on
 * service loss.
 */
package com.galsadex.cyclosmart;

import com.galsadex.bluetooth.ibridge.IBridgeManager;

/**
 * Told when BleService's bridge becomes available and when it goes away.
 */
interface BridgeCallback {
	void setBridge(IBridgeManager bridge);

	void clearBridge();
}
