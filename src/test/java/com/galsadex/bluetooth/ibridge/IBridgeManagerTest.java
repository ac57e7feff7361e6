/*
 * Each test builds a fresh IBridgeManager with Bluetooth on, a proxy callback that records events
 * as strings, and a listener that collects received bytes. The tests then drive the link through
 * Robolectric's shadow sockets. They rely on device.createSocket() returning the socket the bridge
 * uses, so a test can read what the app wrote and feed what it reads. waitFor polls each condition
 * while idling the main looper, since events arrive from the bridge's own threads.
 */
package com.galsadex.bluetooth.ibridge;

import static com.galsadex.cyclosmart.CycloRig.serverSocket;
import static com.galsadex.cyclosmart.CycloRig.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import com.galsadex.cyclosmart.CycloRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The bridge against Robolectric's Bluetooth shadows as the remote device. */
@RunWith(RobolectricTestRunner.class)
public class IBridgeManagerTest {
	// Each callback as its name and reason, if any.
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private IBridgeManager manager;
	private BluetoothIBridgeDevice device;

	@Before
	public void startBridge() {
		// Enabled first so the manager's constructor finds the adapter on and starts the
		// connection manager.
		BluetoothAdapter.getDefaultAdapter().enable();
		manager = new IBridgeManager(RuntimeEnvironment.getApplication());
		manager.register((ConnectionCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ConnectionCallback.class }, (proxy, method, args) -> {
					// Only calls with two or more arguments get their second one, the reason,
					// appended: this gives "onDeviceConnectFailed refused" but a plain
					// "onDeviceConnected".
					events.add(method.getName() + (args != null && args.length > 1 ? " " + args[1] : ""));
					return null;
				}));
		// The cast picks the ConnectionListener overload of register.
		manager.register((ConnectionListener) (from, data, length) -> received.write(data, 0, length));
		// A fresh address for each test means a fresh registry object with no link state.
		device = DeviceRegistry.getInstance().getOrCreateDevice(CycloRig.device("Cyclo"));
	}

	@Test
	public void connectedLinkCarriesDataBothWaysUntilLost() throws Exception {
		manager.connect(device);
		waitFor(() -> events.contains("onDeviceConnected"));
		// An outgoing connect marks the link DIRECTION_FORWARD.
		assertEquals(Direction.DIRECTION_FORWARD, device.direction);
		BluetoothSocket socket = device.createSocket();

		// Over 1024 bytes, written while the test reads, arrive intact.
		byte[] big = new byte[1100];
		for(int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		// Sent from another thread, so a write that blocks until it is read cannot stall the test.
		new Thread(() -> manager.send(device, big, big.length)).start();
		byte[] sent = new byte[big.length];
		// readFully waits until all 1100 bytes have arrived.
		new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
		assertArrayEquals(big, sent);

		// Bytes from a thread that then ends: the app reads them, then loses the link.
		Thread last = new Thread(() -> {
			try {
				shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1, 2, 3 });
				shadowOf(socket).getInputStreamFeeder().flush();
			}catch(IOException e) {
				throw new RuntimeException(e);
			}
		});
		last.start();
		// Joined so the writer is dead before the wait; the app's next read after the three bytes
		// then fails and the link is lost.
		last.join();
		// The trailing space requires a reason to have been recorded.
		waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onDeviceDisconnected ")));
		assertArrayEquals(new byte[] { 1, 2, 3 }, received.toByteArray());
		assertFalse(device.isConnected());
	}

	@Test
	public void failedConnectReportsItsReason() throws Exception {
		BluetoothSocket socket = device.createSocket();
		socket.close();
		shadowOf(socket).setConnectException(new IOException("refused"));
		manager.connect(device);
		waitFor(() -> events.contains("onDeviceConnectFailed refused"));
		assertFalse(device.isConnected());
	}

	@Test
	public void laterConnectReplacesPendingOneAndStopCancelsIt() throws Exception {
		connectBlocked();
		// Reset so the second connect gets a new socket with its own block.
		ShadowBluetoothDevice.reset();
		connectBlocked();
		waitFor(() -> events.stream().filter(e -> e.startsWith("onDeviceConnectFailed ")).count() == 1);
		// The cancelled first attempt's failure leaves the second one in place for stop() to cancel.
		manager.stop();
		waitFor(() -> events.stream().filter(e -> e.startsWith("onDeviceConnectFailed ")).count() == 2);
	}

	// The shadow's connect() can still succeed on a socket closed as it starts, so this returns once it waits.
	private void connectBlocked() throws Exception {
		BluetoothSocket socket = device.createSocket();
		shadowOf(socket).blockConnect();
		manager.connect(device);
		waitFor(() -> ((Semaphore) ReflectionHelpers.getField(shadowOf(socket), "connectSemaphore")).hasQueuedThreads());
	}

	@Test
	public void incomingLinkIsAccepted() throws Exception {
		// Simulates an incoming link from the device's address on the bridge's listening socket.
		// The accepted link must resolve to this same wrapper, since the assertions read its
		// fields.
		shadowOf(serverSocket(manager)).deviceConnected(ShadowBluetoothDevice.newInstance(device.getAddress()));
		waitFor(() -> events.contains("onDeviceConnected"));
		// An accepted link is marked DIRECTION_BACKWARD.
		assertEquals(Direction.DIRECTION_BACKWARD, device.direction);
		assertTrue(device.isConnected());
	}
}
