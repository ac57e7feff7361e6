/*
 * Relays bridge availability to MainActivity: a new bridge goes to setBridge, and clearing passes
 * null, which unregisters the activity's callbacks.
 */
package com.galsadex.cyclosmart;

import com.galsadex.bluetooth.ibridge.IBridgeManager;

class ActivityBridgeCallback implements BridgeCallback {
	final MainActivity activity;
	
	ActivityBridgeCallback(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void clearBridge() {
		activity.setBridge(null);
	}

	@Override
	public void setBridge(IBridgeManager bridge) {
		activity.setBridge(bridge);
	}
}
