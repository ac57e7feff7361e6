/*
 * Dispatches by message code to MainActivity's audio monitor, its media key and command methods,
 * Toasts, and the bridge. Codes 1, 10 and 16, and any others without a case, are ignored.
 */
package com.galsadex.cyclosmart;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Runs on the main looper what MainActivity and DiscoveryClickListener post: device commands,
 * device info as Toasts and the discovery, re-pair and connect timeouts.
 */
class UiHandler extends Handler {
	// Labels of messages 12 to 15: battery, signal, firmware version and name.
	private static final int[] INFO_LABELS = { R.string.cyclo_battery, R.string.cyclo_signal,
			R.string.cyclo_firmware, R.string.cyclo_name };
	
	final MainActivity activity;
	
	UiHandler(MainActivity activity) {
		// Bound to the main looper, so messages sent from any thread are handled on the UI thread.
		super(Looper.getMainLooper());
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 2:
			activity.audioStateMonitor.adjustVolume(AudioManager.ADJUST_RAISE);
			break;
		case 3:
			activity.audioStateMonitor.adjustVolume(AudioManager.ADJUST_LOWER);
			break;
		case 4:
			// msg.obj must be the Integer key code.
			activity.sendMediaKey((Integer) msg.obj);
			break;
		case 5:
			activity.requestStatus();
			break;
		case 6:
			activity.audioStateMonitor.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			break;
		case 7:
			activity.audioStateMonitor.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
		case 8:
			activity.audioStateMonitor.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;
		case 9:
			activity.sendModeCommand(activity.audioStateMonitor.getRingerMode());
			break;
		case 11:
			Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case 12:
		case 13:
		case 14:
		case 15:
			// Code 14, for example, picks INFO_LABELS[2], the firmware label, with msg.obj as its
			// format argument.
			Toast.makeText(activity, activity.getString(INFO_LABELS[msg.what - 12], msg.obj), Toast.LENGTH_SHORT).show();
			break;
		case 17:
			activity.bridge.stopDiscovery();
			break;
		case 18:
			// Ends the link to the activity's current device.
			activity.bridge.disconnect(activity.device);
			break;
		case 19:
			// The connect timeout clears the connecting flag.
			activity.connectingDevice = false;
			break;
		default:
			break;
		}
	}
}
