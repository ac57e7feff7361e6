/*
 * Android service that owns an IBridgeManager and follows a single connected device named Cyclo.
 * onCreate builds the manager and registers this service as its callback, and connection events
 * then decide whether to adopt, defer or drop each device. Adopting a device opens MainActivity
 * with the device as an extra and keeps the service in the foreground until that device
 * disconnects. onDestroy unregisters before stopping the manager, and START_STICKY asks the system
 * to recreate the service if it is killed.
 */
package com.galsadex.cyclosmart;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.galsadex.bluetooth.ibridge.ConnectionCallback;
import com.galsadex.bluetooth.ibridge.IBridgeManager;

public class BleService extends Service implements ConnectionCallback
{
	private IBinder binder = new ServiceBinder(this);
	IBridgeManager bridge;
	/**
	 * The currently adopted device; null means none, and only then can the next Cyclo be adopted.
	 */
	private BluetoothIBridgeDevice device;

	@SuppressLint("HandlerLeak")
	private Handler handler = new DeviceBusyHandler(this);


	private void showForegroundNotification()
	{
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT reuses any matching pending intent and updates its extras instead of
		// creating a second one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.i_icon).setTicker(getString(R.string.app_name))
				.setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.connected)).setContentIntent(pendingIntent).build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// The same notification id is cancelled in onDeviceDisconnected.
		startForeground(928064563,notification);
	}

	@Override
	public void onDeviceFound(BluetoothIBridgeDevice device) {
	}

	@Override
	public void onDeviceDisconnected(BluetoothIBridgeDevice device, String error) {
		// Devices are matched by address, so a disconnect of any other device leaves the
		// foreground state untouched.
		if(this.device != null && device.getDeviceAddress().equals(this.device.getDeviceAddress()))
		{
			stopForeground(true);
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);  
			nm.cancel(928064563);  
			this.device = null;
		}
	}

	@Override
	public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exception) {
		
	}

	@Override
	public void onDeviceConnected(BluetoothIBridgeDevice device) {
		// The null check covers devices that report no name; those fall through to the disconnect
		// branch.
		if (device.getDeviceName() != null && device.getDeviceName().equals("Cyclo") && this.device == null){
			this.device = device;
			ComponentName comp = new ComponentName(getPackageName(), MainActivity.class.getName());
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.galsadex.bleSpp.device", device);
			startActivity(intent);

			showForegroundNotification();
		}
		else if(device.getDeviceName() != null && device.getDeviceName().equals("Cyclo") && this.device != null)
		{
			// Another device is already tracked: retry later through the handler
			Message msg = new Message();  
			msg.what = 0;   
			msg.obj = device;  
			handler.sendMessageDelayed(msg, 2000); 
		} else {
			// Any connected device not named Cyclo is disconnected at once.
			bridge.disconnect(device);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		bridge = new IBridgeManager(this);
		bridge.addCallback(this);
		bridge.setDiscoveryEnabled(false);
		Log.i("BleService", "onCreate");
	}

	@Override
	public void onDestroy()
	{
		Log.i("BleService", "onDestroy");
		bridge.removeCallback(this);
		bridge.stop();
		this.device = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("BleService", "Received start id " + startId + ": " + intent);
		return START_STICKY;
	}

	@Override
	public void onWriteFailed(BluetoothIBridgeDevice device, String error)
	{
	}

	@Override
	public void onDiscoveryFinished()
	{
	}
}
