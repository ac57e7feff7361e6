/*
 * Checks how MainActivity reacts to Bluetooth state, discovery, pairing, re-pairing, a lost link
 * and incoming connections. Each test starts the app through the CycloRig helpers and plays the
 * Cyclo side with fake devices and sockets. It then advances the paused main looper's clock
 * instead of sleeping, so delays of 1 s, 2 s, 10 s and 15 s pass at once. The shared adapter field
 * lets a test read what the app did to Bluetooth, and helpers such as waitFor cover work that
 * finishes off the main thread.
 */
package com.galsadex.cyclosmart;

import static com.galsadex.cyclosmart.CycloRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.galsadex.cyclosmart.util.DevicePreferences;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start, Bluetooth state, pairing and the link's life, through MainActivity and BleService. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * The tests read back adapter state the app changes (enabled, discovering), so this has to be
	 * the same default adapter the app gets.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Moves the main looper's clock forward by ms and runs every message due in that span, so the
	 * app's timeouts fire without real waiting.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Builds the system broadcast the app listens for, carrying only the new state; sent through
	 * broadcast, it lets a test switch Bluetooth on or off at any point.
	 */
	private static Intent stateChanged(int state) {
		return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
	}

	@Test
	public void startShowsUnpairedOrPairedScreen() {
		// With no saved address, the button offers pairing, the state line stays hidden and no
		// dialog opens.
		MainActivity activity = launch(true);
		assertEquals(activity.getString(R.string.pair_with_cyclo), activity.discoveryButton.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.connect_state).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());

		// Saving an address before the second launch makes the app start connecting at once, so
		// the state line shows connecting, the button offers re-pairing and the animation runs.
		DevicePreferences.saveDeviceAddress(activity, "00:11:22:33:44:55");
		MainActivity paired = launch(true);
		assertEquals(paired.getString(R.string.connecting), shown(paired.getWindow(), R.id.connect_state));
		assertEquals(paired.getString(R.string.repair_with_cyclo), paired.discoveryButton.getText().toString());
		assertTrue(((AnimationDrawable) ((ImageView) paired.findViewById(R.id.animation)).getDrawable()).isRunning());
	}

	@Test
	public void bluetoothOffDialogTurnsBluetoothOnOrClosesApp() {
		// Launching with false brings up the Bluetooth dialog, and no server socket is open while
		// Bluetooth is off.
		MainActivity activity = launch(false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(serverSocket(activity.bridge));

		// The yes button enables the adapter and closes the dialog, but the server socket opens
		// only when the STATE_ON broadcast arrives.
		dialog.findViewById(R.id.yes_button).performClick();
		assertTrue(adapter.isEnabled());
		assertFalse(dialog.isShowing());
		broadcast(stateChanged(BluetoothAdapter.STATE_ON));
		assertNotNull(serverSocket(activity.bridge));

		// Turning Bluetooth off again reopens the same dialog object and closes the server socket,
		// and a later STATE_ON hides the dialog without a click.
		broadcast(stateChanged(BluetoothAdapter.STATE_OFF));
		assertTrue(dialog.isShowing());
		assertNull(serverSocket(activity.bridge));
		broadcast(stateChanged(BluetoothAdapter.STATE_ON));
		assertFalse(dialog.isShowing());

		broadcast(stateChanged(BluetoothAdapter.STATE_OFF));
		// The no button closes the dialog and finishes the activity.
		dialog.findViewById(R.id.no_button).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pairingConnectsTheCycloItFinds() throws Exception {
		MainActivity activity = launch(true);
		// A click starts discovery and shows pairing; nothing is saved yet, so the stored address
		// reads "no device".
		activity.discoveryButton.performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(activity.getString(R.string.pairing), shown(activity.getWindow(), R.id.connect_state));
		assertEquals("no device", DevicePreferences.getDeviceAddress(activity));

		// A device not named Cyclo is ignored: no connect starts.
		found(device("Speaker"));
		assertFalse(activity.connectingDevice);
		// A connect that hangs holds off others for 10 s only.
		shadowOf(socket()).blockConnect();
		// Finding a Cyclo starts a connect and cancels discovery, even though that connect is held
		// blocked.
		found(device("Cyclo"));
		assertTrue(activity.connectingDevice);
		assertFalse(adapter.isDiscovering());
		idleFor(10000);
		assertFalse(activity.connectingDevice);
		// Once unblocked, the held connect still completes; device is set after that, so the test
		// waits for it.
		shadowOf(socket()).unblockConnect();
		waitFor(() -> activity.device != null);

		assertEquals(activity.getString(R.string.connected), shown(activity.getWindow(), R.id.connect_state));
		// A completed pairing saves the connected device's address.
		assertEquals(activity.device.getAddress(), DevicePreferences.getDeviceAddress(activity));
		// The back key keeps the app and its link.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertTrue(socket().isConnected());
	}

	@Test
	public void discoveryCancelsOrTimesOutAndReportsNoCyclo() {
		MainActivity activity = launch(true);
		activity.discoveryButton.performClick();
		// A second click while discovering cancels it and clears the app's discovering flag.
		activity.discoveryButton.performClick();
		assertFalse(adapter.isDiscovering());
		assertFalse(activity.discovering);

		activity.discoveryButton.performClick();
		// After 15 s the app has stopped discovery, but the "cannot detect" dialog appears only
		// once ACTION_DISCOVERY_FINISHED arrives, so the test sends it.
		idleFor(15000);
		assertFalse(adapter.isDiscovering());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.cannot_detect_cyclo), shown(dialog.getWindow(), R.id.alertText));
		dialog.findViewById(R.id.ok_button).performClick();
		assertFalse(dialog.isShowing());
		// Dismissing the dialog leaves the button offering pairing again.
		assertEquals(activity.getString(R.string.pair_with_cyclo), activity.discoveryButton.getText().toString());
	}

	@Test
	public void failedConnectWhilePairingReportsIt() throws Exception {
		MainActivity activity = launch(true);
		BluetoothSocket socket = socket();
		// The socket is closed before the Cyclo is found, so the connect the find starts fails and
		// the app reports fail_to_pair.
		socket.close();
		activity.discoveryButton.performClick();
		found(device("Cyclo"));
		waitFor(() -> !activity.connectingDevice);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.fail_to_pair_cyclo), shown(dialog.getWindow(), R.id.alertText));
		dialog.findViewById(R.id.ok_button).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.discovering);
	}

	@Test
	public void repairTellsTheCycloThenDisconnectsIt() throws Exception {
		MainActivity activity = launch(true);
		// connect gives the Cyclo's end of a live link.
		BluetoothSocket socket = connect(activity);
		activity.discoveryButton.performClick();
		// Re-pairing first sends the Cyclo a 0xD4 frame with one zero byte, then starts discovery.
		assertArrayEquals(frame(0xD4, (byte) 0), read(socket));
		assertTrue(adapter.isDiscovering());
		assertTrue(socket.isConnected());
		// The link stays open right after the click and is gone after 1000 ms on the clock.
		idleFor(1000);
		assertFalse(socket.isConnected());
	}

	@Test
	public void lostLinkLeavesConnectedStateAndNotification() throws Exception {
		MainActivity activity = launch(true);
		BluetoothSocket socket = connect(activity);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A live link has a notification under this id; losing the link removes it.
		assertNotNull(shadowOf(notifications).getNotification(928064563));

		// The last bytes come from a thread that ends, so the app's next read fails as on a device.
		Thread last = new Thread(() -> {
			try {
				feed(socket, new byte[] { 0 });
			}catch(IOException e) {
				throw new RuntimeException(e);
			}
		});
		last.start();
		// Joining makes sure the feeding thread has ended before the test starts waiting for the
		// app to notice the loss.
		last.join();
		waitFor(() -> activity.getString(R.string.connecting).equals(shown(activity.getWindow(), R.id.connect_state)));
		assertNull(shadowOf(notifications).getNotification(928064563));
	}

	@Test
	public void incomingLinksAreAcceptedDroppedOrToldBusy() throws Exception {
		MainActivity activity = launch(true);
		// The server socket on the app's bridge takes incoming links; a device not named Cyclo is
		// dropped, which the test sees as its socket closing.
		BluetoothServerSocket server = serverSocket(activity.bridge);
		BluetoothSocket speaker = shadowOf(server).deviceConnected(device("Speaker"));
		waitFor(() -> !speaker.isConnected());

		BluetoothDevice cyclo = device("Cyclo");
		shadowOf(server).deviceConnected(cyclo);
		// A one-slot array lets the polling lambda keep the intent it finds, since a lambda cannot
		// assign a local.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// Writing the intent to a Parcel and reading it back makes its extras go through
		// marshalling as they would between processes, so the device extra must survive parceling.
		Parcel parcel = Parcel.obtain();
		started[0].writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		// The activity started for the incoming Cyclo holds that device, still connected, and
		// shows connected.
		assertEquals(cyclo.getAddress(), shown.device.getAddress());
		assertTrue(shown.device.isConnected());
		assertEquals(shown.getString(R.string.connected), shown(shown.getWindow(), R.id.connect_state));

		// A second Cyclo arriving while one is linked is not taken.
		BluetoothSocket second = shadowOf(server).deviceConnected(device("Cyclo"));
		long start = SystemClock.uptimeMillis();
		// Each poll idles 100 ms so the clock moves; the elapsed-time check then shows the reply
		// came only after at least 2000 ms.
		waitFor(() -> {
			idleFor(100);
			return pending(second) > 0;
		});
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);
		// The busy device gets a 0xD3 frame with one zero byte.
		assertArrayEquals(frame(0xD3, (byte) 0), read(second));
	}
}
