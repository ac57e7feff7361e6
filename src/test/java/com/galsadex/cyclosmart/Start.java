/*
 * Launches MainActivity with a launcher intent, lets the main looper settle and prints the state
 * line, button text and any open dialog, so a run shows the first screen as text.
 */
package com.galsadex.cyclosmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches MainActivity under Robolectric, the host, as Android launches it (BleService
 * starts and binds through BridgeConnector), runs the main looper and prints what the main screen
 * shows. Bluetooth is on, as on most phones; -Dbluetooth=off starts with it off.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		// Bluetooth is enabled unless the property is exactly "off"; an unset or other value keeps
		// it on.
		if(!"off".equals(System.getProperty("bluetooth"))) {
			BluetoothAdapter.getDefaultAdapter().enable();
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Running the queued main-looper work first makes the printed text reflect what the app
		// posts after setup.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("connect_info:  " + ((TextView) activity.findViewById(R.id.connect_info)).getText());
		TextView state = (TextView) activity.findViewById(R.id.connect_state);
		// A hidden state line still holds text, so its visibility decides whether the text or
		// "(hidden)" is printed.
		System.out.println("connect_state: " + (state.getVisibility() == View.VISIBLE ? state.getText() : "(hidden)"));
		System.out.println("button:        " + activity.discoveryButton.getText());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so it is printed only while it shows.
		if(dialog != null && dialog.isShowing()) {
			System.out.println("dialog:        " + ((TextView) dialog.findViewById(R.id.alertText)).getText());
		}
	}
}
