/*
 * Enables the default adapter, then dismisses the dialog through the parent.
 */
package com.galsadex.cyclosmart;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

/**
 * Yes on dialog 1 turns Bluetooth on and closes the dialog.
 */
class YesButtonListener extends CannotDetectListener {
	YesButtonListener(MainActivity activity, Dialog dialog) {
		super(activity, dialog);
	}
	
	@Override
	public void onClick(View v) {
		// enable() returns before the adapter is on; BluetoothStateReceiver acts on the later
		// STATE_ON.
		BluetoothAdapter.getDefaultAdapter().enable();
		super.onClick(v);
	}
}
