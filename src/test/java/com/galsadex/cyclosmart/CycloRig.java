/*
 * launch and idle run MainActivity's startup and whatever it posts to the main looper. Devices
 * come with fresh addresses, found() broadcasts one, and connect() waits for the app to link up.
 * frame() builds the wire format that read() parses back from the app's output, and feed() pushes
 * frames into the app's input.
 */
package com.galsadex.cyclosmart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * The steps the app's tests share: launch MainActivity with the real BleService bound, play a
 * Cyclo with Robolectric's Bluetooth shadows, feed it frames and read the frames the app sent.
 */
public class CycloRig {
	// Each test's devices get new addresses: the app's device registry outlives a test.
	private static int count = 0;

	public static BluetoothDevice device(String name) {
		count++;
		// A count of 1 gives 00:11:22:33:00:01, and a count of 300, 0x12C, gives
		// 00:11:22:33:01:2C; addresses stay unique up to 65535 devices.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:%02X:%02X", count >> 8, count & 0xFF));
		shadowOf(device).setName(name);
		return device;
	}

	static MainActivity launch(boolean bluetoothOn) {
		if(bluetoothOn) {
			// Enabled before the activity is built so its startup sees the adapter on.
			BluetoothAdapter.getDefaultAdapter().enable();
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		// Runs everything queued on the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void broadcast(Intent intent) {
		// Receivers run on the main looper, so idle() delivers the broadcast before this returns.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	static void found(BluetoothDevice device) {
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** The socket the app's outgoing connect uses. */
	static BluetoothSocket socket() throws IOException {
		// Any device and UUID will do, as the app's socket is the one the shadow hands out; the
		// call still uses up an address.
		return device("any").createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** Has the app find and connect a Cyclo; returns the socket of the link. */
	static BluetoothSocket connect(MainActivity activity) throws Exception {
		found(device("Cyclo"));
		// The found broadcast makes the app connect on its own; this waits up to 5 s for that.
		waitFor(() -> activity.device != null && activity.device.isConnected());
		return socket();
	}

	/** The socket the bridge listens on. */
	public static BluetoothServerSocket serverSocket(Object bridge) {
		Object field = bridge;
		// Walks from IBridgeManager to its connection manager, discovery controller, accept thread
		// and server socket; a null at any step gives null.
		for(String name : new String[] { "connectionManager", "discoveryController", "acceptThread", "serverSocket" }) {
			field = field == null ? null : ReflectionHelpers.getField(field, name);
		}
		return (BluetoothServerSocket) field;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// The condition is checked before any idle, and each 10 ms sleep is followed by an idle so
		// that posted callbacks can run.
		while(!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	static byte[] frame(int type, byte... payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = (byte) 0xAF;
		frame[1] = (byte) 0xFA;
		// Frame layout: 0xAF 0xFA, the type, the payload length as low byte then high byte, then
		// the payload; frame(3, 1, 2) gives AF FA 03 02 00 01 02.
		frame[2] = (byte) type;
		frame[3] = (byte) payload.length;
		frame[4] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, frame, 5, payload.length);
		return frame;
	}

	/** Bytes and strings, a byte for each number. */
	static byte[] payload(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object part : parts) {
			if(part instanceof String) {
				// Strings use the platform's default charset.
				out.writeBytes(((String) part).getBytes());
			}else {
				// write keeps only the low 8 bits, so 300 becomes 44.
				out.write((Integer) part);
			}
		}
		return out.toByteArray();
	}

	static String shown(Window window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	static void feed(BluetoothSocket socket, byte[]... frames) throws IOException {
		for(byte[] frame : frames) {
			shadowOf(socket).getInputStreamFeeder().write(frame);
			// Flushed after each frame so the app can read it at once.
			shadowOf(socket).getInputStreamFeeder().flush();
		}
	}

	static int pending(BluetoothSocket socket) throws IOException {
		// Bytes the app has written that no test has read yet.
		return shadowOf(socket).getOutputStreamSink().available();
	}

	/** The next frame the app sent on the socket, waiting up to 5 s for its header. */
	static byte[] read(BluetoothSocket socket) throws Exception {
		waitFor(() -> pending(socket) >= 5);
		DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		byte[] frame = new byte[5];
		in.readFully(frame);
		// Length bytes 0x02 0x01 give 2 + 256 = 258, so the frame is 263 bytes long; & 0xFF stops
		// bytes above 0x7F from reading as negative.
		frame = Arrays.copyOf(frame, 5 + (frame[3] & 0xFF) + ((frame[4] & 0xFF) << 8));
		in.readFully(frame, 5, frame.length - 5);
		return frame;
	}
}
