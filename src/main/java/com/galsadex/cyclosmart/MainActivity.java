/*
 * Runs the phone side of a link to a Bluetooth device named "Cyclo" through an IBridgeManager.
 * Received bytes pass from onData to packetParser, and typed packets handled in onPacket become
 * numbered uiHandler messages, media key presses, track info for mediaInfoMonitor, or audio
 * recorded by audioStreamer and played as an alert. Outgoing music info, track info, text, mode
 * and status packets are built in PacketWriter's shared buffer and sent right away. The flags
 * discovering, connectingDevice and connected, together with the saved device address, decide
 * which screen updateConnectionUi shows.
 */
package com.galsadex.cyclosmart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.galsadex.bluetooth.ibridge.ConnectionCallback;
import com.galsadex.bluetooth.ibridge.ConnectionListener;
import com.galsadex.bluetooth.ibridge.IBridgeManager;
import com.galsadex.cyclosmart.media.AudioStateMonitor;
import com.galsadex.cyclosmart.media.MediaButtonController;
import com.galsadex.cyclosmart.media.MediaInfoMonitor;
import com.galsadex.cyclosmart.media.MusicInfo;
import com.galsadex.cyclosmart.media.MusicInfoListener;
import com.galsadex.cyclosmart.media.PacketReceivedListener;
import com.galsadex.cyclosmart.media.PhoneStateMonitor;
import com.galsadex.cyclosmart.media.PlaybackControlListener;
import com.galsadex.cyclosmart.media.TextEncoder;
import com.galsadex.cyclosmart.media.TrackInfo;
import com.galsadex.cyclosmart.util.DevicePreferences;
import com.galsadex.cyclosmart.util.Logger;
import com.galsadex.cyclosmart.util.RecordFileWriter;
import com.galsadex.framing.PacketListener;
import com.galsadex.framing.PacketParser;
import com.galsadex.framing.PacketWriter;

public class MainActivity extends Activity implements PacketListener,
												   ConnectionListener,
												   ConnectionCallback,
												   PlaybackControlListener,
												   MusicInfoListener,
												   PacketReceivedListener {
	
	/**
	 * Sends packet type 0x84 holding only the low byte of mode, e.g. 0x1A3 goes out as 0xA3;
	 * nothing is sent unless a bridge and a connected device are both set.
	 */
	@Override
	public void sendModeCommand(int mode) {
		if(device != null && bridge != null) {
			if(device.isConnected()) {
				byte[] data = new byte[1];
				data[0] = (byte)(mode&0xFF);
				PacketWriter.writePacket(0x84, data, data.length);
				bridge.send(device, PacketWriter.buffer, PacketWriter.length);
			}
		}
	}
	
	// Writes a little-endian 16-bit value if it fits in the buffer
	private static void writeShort(int value, byte[] buf, int pos, int length) {
		// A null buffer, or one with fewer than two bytes left, skips the write and leaves those
		// bytes zero. Values above 16 bits lose their high bits, e.g. 70000 (0x11170) is written
		// as 0x70, 0x11.
		if(pos + 2 > length || buf == null) {
			return;
		}
		buf[pos + 0] = (byte) ((value >> 0)&0xFF);
		buf[pos + 1] = (byte) ((value >>> 8)&0xFF);
	}

	/**
	 * The payload is the type byte, a little-endian length and the message bytes, then a second
	 * length and the bytes of TextEncoder's output. For a 2-byte message whose encoding is 4
	 * bytes, size is 1+2+2+2+4 = 11; a null message gives 5 bytes with both lengths zero.
	 */
	@Override
	public void sendText(int type, String message) {
		if(device != null && bridge != null) {
			if(device.isConnected()) {
				byte[] data1 = null;
				int size1 = 0;
				int size2 = 0;
				byte[] data2 = null;
				if(message != null) {
					// getBytes uses the platform default charset, so the length prefix counts
					// bytes, not characters.
					byte[] src1 = message.getBytes();
					if(src1 != null) {
						data1 = src1;
						size1 = data1.length;
					}
					String encoding = TextEncoder.encode(context, message);
					if(encoding != null) {
						byte[] src2 = encoding.getBytes();
						if(src2 != null) {
							data2 = src2;
							size2 = data2.length;
						}
					}
				}
				
				int size = 1 + 2 + size1 + 2 + size2;
				byte[] temp = new byte[size];
				int pos = 0;
				temp[pos++] = (byte)(type&0xFF);
				writeShort(size1, temp, pos, size);
				pos += 2;
				if(data1 != null) {
					System.arraycopy(data1, 0, temp, pos, size1);
					pos += size1;
				}
				writeShort(size2, temp, pos, size);
				pos += 2;
				if(data2 != null) {
					System.arraycopy(data2, 0, temp, pos, size2);
					pos += size2;
				}
				PacketWriter.writePacket(0x82, temp, temp.length);
				bridge.send(device, PacketWriter.buffer, PacketWriter.length);
			}
		}
	}
	
	@Override
	public void onPacket(int packetType, byte packet[], int length) {
		Logger.logCaller("onPacketReceived,type="+packetType);
		// media key code to forward, -1 for none
		int keyCode = -1;
		switch(packetType) {
		// Type 0x81 holds a one-byte title length, the title, a two-byte little-endian artist
		// length and the artist. E.g. bytes 3,'a','b','c',2,0,'x','y' with length 8 give title
		// "abc" and artist "xy".
		case 0x81: {
			byte[] titleBuffer = new byte[1024];
			byte[] artistBuffer = new byte[1024];
			
			// Parsing never reads past the smaller of the declared length and the array size.
			int end = Math.min(length, packet.length);
			int pos = 0;
			if(end < 1) {
				break;
			}
			int titleLen = packet[pos++]&0xFF;
			// The +2 makes sure both artist-length bytes exist before they are read; a one-byte
			// title length can never exceed the 1024-byte buffer.
			if(titleLen > titleBuffer.length || pos + titleLen + 2 > end) {
				break;
			}
			System.arraycopy(packet, pos, titleBuffer, 0, titleLen);
			pos += titleLen;
			String title = new String(titleBuffer, 0, titleLen);
			
			// The mask drops the sign bits of the high byte, so 0xFF,0xFF reads as 65535, which
			// the next check rejects as larger than the buffer.
			int artistLen = (packet[pos++]&0xFF) + (packet[pos++]<<8&0xFF00);
			if(artistLen > artistBuffer.length || pos + artistLen > end) {
				break;
			}
			System.arraycopy(packet, pos, artistBuffer, 0, artistLen);
			pos += artistLen;
			String artist = new String(artistBuffer, 0, artistLen);
			
			mediaInfoMonitor.onMediaInfo(title, artist);
			break;
		}
		case 0x82: {
			// Bytes decode with the platform default charset and are posted as message 11.
			String text = new String(packet, 0, length);
			uiHandler.obtainMessage(11, text).sendToTarget();
			break;
		}
		// These types are accepted and have no effect.
		case 0x90:
		case 0x96:
			break;
		case 0xC1: {
			uiHandler.sendEmptyMessage(2);
			break;
		}
		case 0xC2: {
			uiHandler.sendEmptyMessage(3);
			break;
		}
		case 0xC3:
		case 0xC7: {
			// Media-control types only choose a key code here; the key is posted after the switch.
			keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
			break;
		}
		case 0xC4: {
			keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
			break;
		}
		case 0xC6: {
			keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
			break;
		}
		case 0xC5: {
			keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
			break;
		}
		case 0xC8: {
			uiHandler.sendEmptyMessage(6);
			break;
		}
		case 0xC9: {
			uiHandler.sendEmptyMessage(7);
			break;
		}
		case 0xCA: {
			uiHandler.sendEmptyMessage(8);
			break;
		}
		case 0xCB: {
			uiHandler.sendEmptyMessage(9);
			break;
		}
		case 0xCC: {
			if(length < 1 || packet.length < 1) {
				break;
			}
			// A single unsigned byte, 0 to 255, is posted as message 12.
			int percent = packet[0] & 0xFF;
			uiHandler.obtainMessage(12, percent).sendToTarget();
			break;
		}
		case 0xCD: {
			if(length < 1 || packet.length < 1) {
				break;
			}
			int rssi = packet[0]&0xFF;
			uiHandler.obtainMessage(13, rssi).sendToTarget();
			break;
		}
		case 0xCE: {
			if(length < 2 || packet.length < 2) {
				break;
			}
			// Little-endian: bytes 0x05, 0x01 give 0x0105 = 261, which is posted as message 14.
			int version = (packet[0]&0xFF) + ((packet[1]&0xFF)<<8);
			uiHandler.obtainMessage(14, version).sendToTarget();
			break;
		}
		case 0xCF: {
			// Surrounding whitespace is trimmed before the name is posted as message 15.
			String name = new String(packet, 0, length).trim();
			uiHandler.obtainMessage(15, name).sendToTarget();
			break;
		}
		case 0xD1: {
			// The first 0xD1 chunk after a close opens audioStreamer; every chunk, the first
			// included, is then written to it.
			if( ! streaming ) {
				audioStreamer.open();
				streaming = true;
			}
			audioStreamer.write(packet, 0, length);
			break;
		}
		case 0xD2: {
			// 0xD2 closes the stream and plays the file at RecordFileWriter.getDirectionFilePath()
			// through playAlertSound.
			audioStreamer.close(false);
			streaming = false;
			playAlertSound();
			break;
		}
		}
		// The key goes out as message 4. For every key except previous, message 5 follows 1.5 s
		// later, and sendMusicInfo removes that message if it sends info first.
		if(keyCode != -1) {
			uiHandler.obtainMessage(4, keyCode).sendToTarget();
			if(keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				uiHandler.sendEmptyMessageDelayed(5, 1500L);
			}
		}
	}

	/**
	 * Only devices named exactly "Cyclo" are acted on. connectingDevice blocks a second connect
	 * while one is pending. Message 19 fires after 10 s unless onDeviceConnected or
	 * onDeviceConnectFailed removes it.
	 */
	@Override
	public void onDeviceFound(BluetoothIBridgeDevice device) {
		Logger.log("onDeviceFound", "onDeviceFound" + device.getAddress());
		if(device.getName() != null && device.getName().equals("Cyclo")) {
			// Setting deviceFound keeps onDiscoveryFinished from showing dialog 2.
			deviceFound = true;
			if(bridge != null) {
				bridge.stopDiscovery();
			}
			if(device.isConnected() == false && connectingDevice == false) {
				bridge.connect(device);
				connectingDevice = true;
				uiHandler.sendEmptyMessageDelayed(19, 10000L);
			}
		}
	}

	@Override
	public void onDeviceDisconnected(BluetoothIBridgeDevice device, String reason) {
		if(this.device != null) {
			// Only a disconnect of the adopted device clears connected. The device field is kept,
			// so while an address is saved the screen moves to the connecting view.
			if(device.getAddress().equals(this.device.getAddress())) {
				this.connected = false;
				updateConnectionUi();
			}
		}
		Logger.log("onDeviceDisconnected", "onDeviceDisconnected" + device.getAddress());
	}
	
	@Override
	public void onData(BluetoothIBridgeDevice device, byte[] data, int length) {
		packetParser.feed(data, length);
		Logger.log("Bridge++onDataReceived=", "onDataReceived=" + length);
	}

	private BridgeConnector bridgeConnector;
	/**
	 * Null until bridgeConnector delivers one through ActivityBridgeCallback; send paths check it
	 * first.
	 */
	IBridgeManager bridge;
	/**
	 * Set only by onDeviceConnected and never cleared, so it can refer to a disconnected device;
	 * senders check isConnected before sending.
	 */
	BluetoothIBridgeDevice device;
	/**
	 * Receives the numbered messages posted throughout this class, some of them delayed and later
	 * removed by number.
	 */
	UiHandler uiHandler;
	private PacketParser packetParser;
	private MediaInfoMonitor mediaInfoMonitor;
	AudioStateMonitor audioStateMonitor;
	private PhoneStateMonitor phoneStateMonitor;
	MediaButtonController mediaButtonController;
	Context context;
	
	private MediaPlayer player;
	private RecordFileWriter audioStreamer;
	Button discoveryButton;
	private TextView connectInfoView;
	private TextView connectStateView;
	private ImageView imageView;
	private ImageView animationView;
	private AnimationDrawable animation;
	
	private boolean connected = false;
	/**
	 * True from startDiscovery until a cancel click, a discovery end with no find, a connect, or a
	 * failed connect during discovery.
	 */
	boolean discovering = false;
	private boolean deviceFound = false;
	private boolean playing = false;
	private boolean streaming = false;
	/**
	 * Blocks a second connect attempt; onDeviceConnected and onDeviceConnectFailed clear it.
	 */
	boolean connectingDevice = false;
	
	/**
	 * A non-null bridge is adopted and this activity is registered for both callback types, with
	 * dialog 1 shown if Bluetooth is off; null unregisters from the current bridge and drops it.
	 */
	public void setBridge(IBridgeManager bridge) {
		if(bridge != null) {
			this.bridge = bridge;
			this.bridge.register((ConnectionCallback)this);
			this.bridge.register((ConnectionListener)this);
			if(this.bridge.isEnabled() == false) {
				showDialog(1);
			}
		}else {
			if(this.bridge != null) {
				this.bridge.unregister((ConnectionCallback)this);
				this.bridge.unregister((ConnectionListener)this);
				this.bridge = null;
			}
		}
	}
	
	/**
	 * Passed to bridgeConnector in onCreate and unregistered in onDestroy.
	 */
	private BridgeCallback listener = new ActivityBridgeCallback(this);
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_main);
        
        context = this;
        bridgeConnector = new BridgeConnector(this);
        bridgeConnector.register(listener);
        bridgeConnector.start();
        
        uiHandler = new UiHandler(this);
        // packetParser and each monitor are given this activity, so incoming data and media events
        // come back into its listener methods.
        packetParser = new PacketParser(this);
        mediaInfoMonitor = new MediaInfoMonitor(context);
        mediaInfoMonitor.register(this);
        mediaInfoMonitor.start();
        audioStateMonitor = new AudioStateMonitor(context);
        audioStateMonitor.register(this);
        audioStateMonitor.start();
        phoneStateMonitor = new PhoneStateMonitor(context);
        phoneStateMonitor.register(this);
        phoneStateMonitor.start();
        
        mediaButtonController = new MediaButtonController(context);
        audioStreamer = new RecordFileWriter();
        
        imageView = (ImageView) findViewById(R.id.image_view);
        animationView = (ImageView) findViewById(R.id.animation);
        animationView.setImageResource(R.drawable.animation_connect);
        animation = (AnimationDrawable) animationView.getDrawable();
        
        connectInfoView = (TextView) findViewById(R.id.connect_info);
        connectStateView = (TextView) findViewById(R.id.connect_state);
        discoveryButton = (Button) findViewById(R.id.discovery);
        discoveryButton.setOnClickListener(new DiscoveryClickListener(this));
        
        // The receiver gets adapter state changes and ACL connections and is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(receiver, filter);
        
        updateConnectionUi();
        // Must run last: onDeviceConnected uses uiHandler and the views that updateConnectionUi
        // touches.
        handleDeviceIntent();
    } 
	
	/**
	 * Requires a non-null bridge. Saving "no device" forgets the paired address, so
	 * updateConnectionUi shows the unpaired view once discovery stops; message 17 fires after 15 s
	 * unless a cancel click removes it.
	 */
	final void startDiscovery() {
		deviceFound = false;
		bridge.startDiscovery();
		discovering = true;
		
		DevicePreferences.saveDeviceAddress(context, "no device");
		uiHandler.sendEmptyMessageDelayed(17, 15000L);
		discoveryButton.setBackgroundResource(R.drawable.b_start_to_pair_d);
	}
	
	/**
	 * Each key becomes a down event followed by an up event. Above API 15 both go through
	 * mediaButtonController; older versions send them as ordered ACTION_MEDIA_BUTTON broadcasts.
	 */
	void sendMediaKey(int keyCode) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
			mediaButtonController.sendKeyEvent(keyDown);
			mediaButtonController.sendKeyEvent(keyUp);
		}else {
			Intent keyDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			keyDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			context.sendOrderedBroadcast(keyDown, null);
			
			Intent keyUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			keyUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			context.sendOrderedBroadcast(keyUp, null);
		}
	}
	
	/**
	 * Picks one of four screens in priority order: discovering, connected, paired but not
	 * connected (saved address other than "no device"), and unpaired.
	 */
	final void updateConnectionUi() {
		if (discovering) {
			animationView.setVisibility(View.VISIBLE);
			// Stopping first makes start replay the animation from its first frame even when it is
			// already running.
			animation.stop();
			animation.start();
			imageView.setImageResource(R.drawable.bg_main_screen);
			connectInfoView.setText(R.string.enable_connect);
			connectStateView.setVisibility(View.VISIBLE);
			connectStateView.setText(R.string.pairing);
			discoveryButton.setBackgroundResource(R.drawable.b_cancel);
			discoveryButton.setText(R.string.cancel);
		}else {
			if(connected) {
				animationView.setVisibility(View.GONE);
				connectStateView.setVisibility(View.VISIBLE);
				connectStateView.setText(R.string.connected);
				
				SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.available_service));
				// Colors the string black from character 22 to its end; the string must be at
				// least 22 characters long or setSpan throws.
				ssb.setSpan(new ForegroundColorSpan(Color.BLACK),22, getString(R.string.available_service).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				connectInfoView.setText(ssb);
				imageView.setImageResource(R.drawable.bg_connected);
				discoveryButton.setBackgroundResource(R.drawable.b_normal);
				discoveryButton.setText(R.string.repair_with_cyclo);
			}else if(DevicePreferences.getDeviceAddress(context).equals("no device") == false){
				animationView.setVisibility(View.VISIBLE);
				animation.stop();
				animation.start();
				connectInfoView.setText(R.string.cyclo_enable);
				connectStateView.setVisibility(View.VISIBLE);
				connectStateView.setText(R.string.connecting);
				imageView.setImageResource(R.drawable.bg_paired);
				discoveryButton.setBackgroundResource(R.drawable.b_normal);
				discoveryButton.setText(R.string.repair_with_cyclo);
			}else {
				animationView.setVisibility(View.GONE);
				connectStateView.setVisibility(View.GONE);
				connectInfoView.setText(R.string.enable_connect);
				imageView.setImageResource(R.drawable.bg_main_screen);
				discoveryButton.setBackgroundResource(R.drawable.b_start_to_pair);
				discoveryButton.setText(R.string.pair_with_cyclo);
			}
		}
	}
	
	/**
	 * A device passed in the launch extras is adopted as connected through onDeviceConnected.
	 */
	private void handleDeviceIntent() {
		Intent i = getIntent();
        Bundle bundle = i.getExtras();
        if(bundle != null) {
        	// The extra is read as a Parcelable, so the launching intent must carry a
        	// BluetoothIBridgeDevice under this key.
        	BluetoothIBridgeDevice target = bundle.getParcelable("com.galsadex.bleSpp.device");
            if(target != null) {
            	onDeviceConnected(target);
            }
        }
	}
	
	
	/**
	 * Sends packet type 0x83 with a single zero byte, the same type sendMusicInfo uses with a full
	 * payload.
	 */
	final void requestStatus() {
		if(device != null && bridge != null) {
			if(device.isConnected()) {
				byte[] data = new byte[1];
				data[0] = 0;
				PacketWriter.writePacket(0x83, data, data.length);
				bridge.send(device, PacketWriter.buffer, PacketWriter.length);
			}
		}
	}
	
	private void playAlertSound() {
		// MediaPlayer.create returns null if the file cannot be played; then no focus is requested
		// and nothing plays. Otherwise focus is held until MediaCompletionListener abandons it.
		Uri uri = Uri.parse(RecordFileWriter.getDirectionFilePath());
		player = MediaPlayer.create(context, uri);
		if(player != null) {
			player.setOnCompletionListener(new MediaCompletionListener(this));
			mediaButtonController.requestFocus(audioFocusListener);
			player.start();
		}
	}
	
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);
	
	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint("CutPasteId") 
    protected Dialog onCreateDialog(int id) { 
        Dialog dialog = new Dialog(this, R.style.fullScreenDialog); 
        dialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        switch (id) { 
	        case 1: { 
	            view = inflater.inflate(R.layout.bt_alert, null);
	    		dialog.setContentView(view);
	    		Button yesButton = (Button)view.findViewById(R.id.yes_button);
	    		Button noButton = (Button)view.findViewById(R.id.no_button);
	    		this.dialog = dialog;
	    		yesButton.setOnClickListener(new YesButtonListener(this, dialog));
	    		noButton.setOnClickListener(new NoButtonListener(this, dialog));
	            break; 
	        }
	        case 2: {
	        	view = inflater.inflate(R.layout.alert, null);
	        	dialog.setContentView(view);
	        	TextView content = (TextView) view.findViewById(R.id.alertText);
	        	content.setText(R.string.cannot_detect_cyclo);
	        	view.findViewById(R.id.ok_button).setOnClickListener(new CannotDetectListener(this, dialog));
	        	break;
	        }
	        case 3: {
	        	view = inflater.inflate(R.layout.alert, null);
	        	dialog.setContentView(view);
	        	TextView content = (TextView) view.findViewById(R.id.alertText);
	        	content.setText(R.string.fail_to_pair_cyclo);
	        	view.findViewById(R.id.ok_button).setOnClickListener(new FailPairListener(this, dialog));
	        	break;
	        }
	        default: {
	        	dialog = null;
	        }
        }
        return dialog; 
    } 
	
	/**
	 * Holds the current dialog 1 instance, set at creation and again in onPrepareDialog because
	 * showDialog reuses the dialog already created for an id.
	 */
	Dialog dialog;
	final void dismissDialog() {
		if(dialog != null) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registrations made in onCreate and setBridge; bridge may still be null if
		// none was ever delivered.
		bridgeConnector.stop();
		bridgeConnector.unregister(listener);
		unregisterReceiver(receiver);
		if(bridge != null) {
			bridge.unregister((ConnectionCallback)this);
			bridge.unregister((ConnectionListener)this);
		}
		if(mediaInfoMonitor != null) {
			mediaInfoMonitor.unregister(this);
			mediaInfoMonitor.stop();
		}
		if(audioStateMonitor != null) {
			audioStateMonitor.unregister(this);
			audioStateMonitor.stop();
		}
		if(phoneStateMonitor != null) {
			phoneStateMonitor.unregister(this);
			phoneStateMonitor.stop();
		}
		super.onDestroy();
	}
	
	private BroadcastReceiver receiver = new BluetoothStateReceiver(this);
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the task to the background instead of finishing, so onDestroy does not run
		// and every registration stays in place.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case 1: {
			this.dialog = dialog;
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDiscoveryFinished() {
		Logger.log("onDiscoveryFinished", "onDiscoveryFinished");
		// Dialog 2 appears only when a discovery started from this screen ended without finding a
		// Cyclo device.
		if(deviceFound == false) {
			if(discovering) {
				showDialog(2);
				discovering = false;
				updateConnectionUi();
			}
		}
	}

	@Override
	public void onDeviceConnected(BluetoothIBridgeDevice device) {
		// Only the first Cyclo connection is adopted while connected is false; later calls do
		// nothing until a disconnect. Adopting one cancels timeout 19 and saves the address, so
		// the screen shows the paired view afterwards.
		if(device.getName() != null && device.getName().equals("Cyclo")) {
			if(connected == false) {
				this.device = device;
				discovering = false;
				connected = true;
				connectingDevice = false;
				uiHandler.removeMessages(19);
				if(bridge != null) {
					bridge.stopDiscovery();
				}
				DevicePreferences.saveDeviceAddress(context, device.getAddress());
				updateConnectionUi();
				Logger.log("onDeviceConnected", "onDeviceConnected" + device.getAddress());
			}
		}
	}

	@Override
	public void onWriteFailed(BluetoothIBridgeDevice device, String reason) {
	}

	@Override
	public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String reason) {
		// Dialog 3 is shown only for a failure during discovery with no connection yet; the
		// pending flag and timeout 19 are cleared for every failure.
		if(discovering) {
			if(connected == false) {
				showDialog(3);
				discovering = false;
				updateConnectionUi();
			}
		}
		connectingDevice = false;
		uiHandler.removeMessages(19);
		Logger.log("onDeviceConnectFailed", "onDeviceConnectFailed" + device.getAddress());
	}

	@Override
	public void sendMusicInfo(MusicInfo info) {
		if(info == null) {
			return;
		}
		playing = info.playing;
		if(device == null) {
			return;
		}
		if(bridge == null) {
			return;
		}
		if(device.isConnected()) {
			Logger.log("onMusicInfoReceiver", "message="+info.title+","+info.artist+","+info.album);
			byte[] titleBuffer = null, artistBuffer = null, albumBuffer = null;
			if(info.title != null) {
				titleBuffer = info.title.getBytes();
			}
			if(info.artist != null) {
				artistBuffer = info.artist.getBytes();
			}
			if(info.album != null) {
				albumBuffer = info.album.getBytes();
			}
			int playbackStatus = 1;
			if(playing) {
				playbackStatus = 0;
			}else {
				playbackStatus = 1;
			}
			int titleLength = 0;
			if(titleBuffer != null) {
				titleLength = titleBuffer.length;
			}
			
			int artistLength = 0;
			if(artistBuffer != null) {
				artistLength = artistBuffer.length;
			}
			
			int albumLength = 0;
			if(albumBuffer != null) {
				albumLength = albumBuffer.length;
			}
			
			int length = 1 + 2 + titleLength + 2 + artistLength + 2 + albumLength;
			byte[] data = new byte[length];
			int pos = 0;
			data[pos++] = (byte) playbackStatus;
			writeShort(titleLength, data, pos, length);
			pos += 2;
			// A zero length writes only its two length bytes, so null and empty strings encode the
			// same way.
			if(titleLength>0) {
				System.arraycopy(titleBuffer, 0, data, pos, titleLength);
				pos += titleLength;
			}
			writeShort(artistLength, data, pos, length);
			pos += 2;
			if(artistLength>0) {
				System.arraycopy(artistBuffer, 0, data, pos, artistLength);
				pos += artistLength;
			}
			writeShort(albumLength, data, pos, length);
			pos += 2;
			if(albumLength>0) {
				System.arraycopy(albumBuffer, 0, data, pos, albumLength);
				pos += albumLength;
			}
			// Removing message 5 cancels the delayed follow-up that onPacket scheduled after a
			// media key.
			uiHandler.removeMessages(5);
			PacketWriter.writePacket(0x83, data, length);
			bridge.send(device, PacketWriter.buffer, PacketWriter.length);
		}
	}

	@Override
	public void sendTrackInfo(TrackInfo trackInfo) {
		if(trackInfo == null) {
			return;
		}
		if(device == null) {
			return;
		}
		if(bridge == null) {
			return;
		}
		if(device.isConnected()) {
			byte[] titleBuffer = null, artistBuffer = null, albumBuffer = null;
			if(trackInfo.title != null) {
				titleBuffer = trackInfo.title.getBytes();
			}
			if(trackInfo.artist != null) {
				artistBuffer = trackInfo.artist.getBytes();
			}
			if(trackInfo.album != null) {
				albumBuffer = trackInfo.album.getBytes();
			}
			
			int titleLength = 0;
			if(titleBuffer != null) {
				titleLength = titleBuffer.length;
			}
			
			int artistLength = 0;
			if(artistBuffer != null) {
				artistLength = artistBuffer.length;
			}
			
			int albumLength = 0;
			if(albumBuffer != null) {
				albumLength = albumBuffer.length;
			}
			
			int length = 2 + titleLength + 2 + artistLength + 2 + albumLength;
			byte[] data = new byte[length];
			int pos = 0;
			writeShort(titleLength, data, pos, length);
			pos += 2;
			if(titleLength>0) {
				System.arraycopy(titleBuffer, 0, data, pos, titleLength);
				pos += titleLength;
			}
			writeShort(artistLength, data, pos, length);
			pos += 2;
			if(artistLength>0) {
				System.arraycopy(artistBuffer, 0, data, pos, artistLength);
				pos += artistLength;
			}
			writeShort(albumLength, data, pos, length);
			pos += 2;
			if(albumLength>0) {
				System.arraycopy(albumBuffer, 0, data, pos, albumLength);
				pos += albumLength;
			}
			PacketWriter.writePacket(0x81, data, length);
			bridge.send(device, PacketWriter.buffer, PacketWriter.length);
		}
	}
	
}
