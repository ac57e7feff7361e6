/*
 * Toggles discovery from the pairing button: a running discovery is stopped and its pending
 * message 17 removed, otherwise a new one starts, after first sending packet 0xD4 to a connected
 * device.
 */
package com.galsadex.cyclosmart;

import android.view.View;

import com.galsadex.framing.PacketWriter;

class DiscoveryClickListener implements View.OnClickListener {
	final MainActivity activity;
	
	DiscoveryClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		if (activity.discovering) {
			activity.bridge.stopDiscovery();
			activity.uiHandler.removeMessages(17);
			activity.discoveryButton.setBackgroundResource(R.drawable.b_cancel_d);
			activity.discovering = false;
		}else {
			if (activity.device != null && activity.device.isConnected() && activity.bridge != null) {
				byte[] data = new byte[1];
				data[0] = 0;
				PacketWriter.writePacket(0xD4, data, data.length);
				if(activity.bridge != null && activity.device != null) {
					activity.bridge.send(activity.device, PacketWriter.buffer, PacketWriter.length);
				}
				// Message 18 is posted one second later, only on the path that sent 0xD4.
				activity.uiHandler.sendEmptyMessageDelayed(18, 1000L);
			}
			activity.startDiscovery();
		}
		activity.updateConnectionUi();
	}
}
