/*
 * Checks the packets a connected Cyclo and the app exchange. The Before method runs first in every
 * test: it launches the app, links a Cyclo through the rig and keeps its socket and the
 * AudioManager in fields. Each test then either feeds frames as the device would and waits for the
 * Android effect (media keys, volume, ringer mode, toasts, audio focus, a recorded file), or sends
 * system broadcasts and reads the frames the app writes back. waitFor covers frames the app
 * handles off the main thread, and idleFor moves the looper clock past the app's delays.
 */
package com.galsadex.cyclosmart;

import static com.galsadex.cyclosmart.CycloRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.galsadex.cyclosmart.util.RecordFileWriter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Packets between a connected Cyclo and the app, both ways. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {
	private MainActivity activity;
	private BluetoothSocket socket;
	private AudioManager audio;

	@Before
	public void connectCyclo() throws Exception {
		activity = launch(true);
		socket = connect(activity);
		audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void deviceKeysReachThePlayerThenAskForStatus() throws Exception {
		// Each of the five key frames becomes a down and up pair, ten events in all; i / 2 maps a
		// pair to its frame, e.g. events 6 and 7 come from 0xC6 and carry NEXT.
		feed(socket, frame(0xC3), frame(0xC4), frame(0xC5), frame(0xC6), frame(0xC7));
		waitFor(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 10);
		List<KeyEvent> events = shadowOf(audio).getDispatchedMediaKeyEvents();
		int[] codes = { KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
				KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE };
		for(int i = 0; i < 10; i++) {
			assertEquals(codes[i / 2], events.get(i).getKeyCode());
			assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, events.get(i).getAction());
		}
		// No status request goes out right away; one follows only after 1500 ms, as a 0x83 frame
		// with one zero byte.
		assertEquals(0, pending(socket));
		idleFor(1500);
		assertArrayEquals(frame(0x83, (byte) 0), read(socket));
	}

	@Test
	public void deviceAudioCommandsSetVolumeAndRinger() throws Exception {
		// Starting at 5, 0xC1 raises music volume by one step to 6 and 0xC2 lowers it back to 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		feed(socket, frame(0xC1));
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
		feed(socket, frame(0xC2));
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
		int[][] commands = { { 0xC9, AudioManager.RINGER_MODE_VIBRATE }, { 0xCA, AudioManager.RINGER_MODE_SILENT },
				{ 0xC8, AudioManager.RINGER_MODE_NORMAL } };
		for(int[] command : commands) {
			feed(socket, frame(command[0]));
			// Copied into a local so the polling lambda can capture it.
			int mode = command[1];
			waitFor(() -> audio.getRingerMode() == mode);
		}
		// The loop leaves the ringer on normal, so the 0xCB query is answered with 0x84 and that
		// mode.
		feed(socket, frame(0xCB));
		assertArrayEquals(frame(0x84, (byte) AudioManager.RINGER_MODE_NORMAL), read(socket));
	}

	@Test
	public void deviceInfoIsShown() throws Exception {
		// The firmware payload bytes 2 and 1 show as 258, that is 2 × 256 + 1, and the name's
		// trailing spaces are trimmed.
		Object[][] shown = { { frame(0x82, payload("Turn left")), "Turn left" }, { frame(0xCC, payload(80)), "Cyclo battery: 80%" },
				{ frame(0xCD, payload(200)), "Cyclo signal: 200" }, { frame(0xCE, payload(2, 1)), "Cyclo firmware version: 258" },
				{ frame(0xCF, payload("Cyclo  ")), "Cyclo name: Cyclo" } };
		for(Object[] info : shown) {
			feed(socket, (byte[]) info[0]);
			// Each frame is handled off the test thread, so the test waits until the latest toast
			// holds the expected text.
			waitFor(() -> info[1].equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void directionAudioIsRecordedAndPlayedWithFocus() throws Exception {
		File file = new File(RecordFileWriter.getDirectionFilePath());
		DataSource source = DataSource.toDataSource(activity, Uri.parse(file.getPath()));
		// Registers the direction file as 1000 ms of media so the player can play it; the first
		// 0xD1 chunk adds 3 bytes, the second adds 2, and 0xD2 ends the recording.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
		feed(socket, frame(0xD1, payload(1, 2, 3)), frame(0xD1, payload(4, 5)), frame(0xD2));
		ShadowAudioManager shadowAudio = shadowOf(audio);
		waitFor(() -> shadowAudio.getLastAudioFocusRequest() != null);
		// Playback asks for transient focus with the activity's own listener.
		assertSame(activity.audioFocusListener, shadowAudio.getLastAudioFocusRequest().listener);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowAudio.getLastAudioFocusRequest().durationHint);
		waitFor(() -> file.length() == 5);
		assertArrayEquals(payload(1, 2, 3, 4, 5), Files.readAllBytes(file.toPath()));
		// Focus is kept while the 1000 ms clip plays and given back with that listener only after
		// the clock passes its end.
		assertNull(shadowAudio.getLastAbandonedAudioFocusListener());
		idleFor(1000);
		assertSame(activity.audioFocusListener, shadowAudio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void musicInfoGoesOutAndTheDeviceGetsTheCurrentTrack() throws Exception {
		// A next-track key makes the app schedule a status request.
		feed(socket, frame(0xC6));
		waitFor(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 2);
		broadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song").putExtra("artist", "Ann")
				.putExtra("album", "Al").putExtra("playing", true));
		// Each text goes out after its length as two little-endian bytes, e.g. 4, 0 before the
		// four-letter title.
		assertArrayEquals(frame(0x83, payload(0, 4, 0, "Song", 3, 0, "Ann", 2, 0, "Al")), read(socket));
		// The music info stands in for the status request the key scheduled.
		idleFor(1500);

		feed(socket, frame(0x81, payload(5, "Other", 3, 0, "Bob")));
		// A device frame naming another track gets the current track back in a 0x81 frame.
		assertArrayEquals(frame(0x81, payload(4, 0, "Song", 3, 0, "Ann", 2, 0, "Al")), read(socket));
		// Naming the current track gets no answer: the ringer mode reply comes next.
		feed(socket, frame(0x81, payload(4, "Song", 3, 0, "Ann")), frame(0xCB));
		assertArrayEquals(frame(0x84, (byte) audio.getRingerMode()), read(socket));
	}

	@Test
	public void callStateAndRingerModeGoToDevice() throws Exception {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+12"));
		// A ringing call sends 1, the number with its length, then the number as four hex digits
		// per char: '+', '1' and '2' give 002B, 0031 and 0032, 12 chars.
		assertArrayEquals(frame(0x82, payload(1, 3, 0, "+12", 12, 0, "002B00310032")), read(socket));
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_IDLE));
		// Going idle sends five zeros, clearing the call fields.
		assertArrayEquals(frame(0x82, payload(0, 0, 0, 0, 0)), read(socket));

		broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE,
				AudioManager.RINGER_MODE_VIBRATE));
		// A ringer mode change reaches the device as a 0x84 frame with the new mode.
		assertArrayEquals(frame(0x84, (byte) AudioManager.RINGER_MODE_VIBRATE), read(socket));
	}
}
