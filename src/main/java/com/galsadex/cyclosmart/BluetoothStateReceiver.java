/*
 * Shows or dismisses MainActivity's Bluetooth dialog as adapter state broadcasts arrive.
 */
package com.galsadex.cyclosmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsadex.cyclosmart.util.Logger;

/**
 * Bluetooth turning on closes dialog 1 and turning off shows it; an ACL link is only logged.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
	final MainActivity activity;
	
	BluetoothStateReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			// The default of -1 matches neither state, so a missing extra is ignored, and so are
			// the TURNING_ON and TURNING_OFF states.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if(state == BluetoothAdapter.STATE_ON) {
				activity.dismissDialog();
			}else if(state == BluetoothAdapter.STATE_OFF) {
				// Dialog 1 is the one whose Yes button turns Bluetooth on; the deprecated
				// showDialog call is why warnings are suppressed.
				activity.showDialog(1);
			}
		}else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
			Logger.log("onAclConnected", "onAclConnected");
		}
	}
}
