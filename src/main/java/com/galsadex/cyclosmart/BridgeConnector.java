/*
 * Callbacks must be registered before the service connects, as only those present at that moment
 * receive the bridge.
 */
package com.galsadex.cyclosmart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Starts BleService and binds to it; the bound service's bridge goes to every registered
 * callback, and clearBridge follows when the service goes away.
 */
class BridgeConnector implements ServiceConnection {
	final Context context;
	private ArrayList<BridgeCallback> callbacks = new ArrayList<BridgeCallback>();
	
	BridgeConnector(Context context) {
		this.context = context;
	}
	
	void register(BridgeCallback callback) {
		// No duplicate check: a callback registered twice gets each call twice.
		callbacks.add(callback);
	}
	
	void unregister(BridgeCallback callback) {
		callbacks.remove(callback);
	}
	
	void start() {
		Intent intent = new Intent(context, BleService.class);
		// Started as well as bound, so the service keeps running after unbindService.
		context.startService(intent);
		context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}
	
	void stop() {
		context.unbindService(this);
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		for(BridgeCallback callback : callbacks) {
			callback.setBridge(((ServiceBinder)binder).getBridge());
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		for(BridgeCallback callback : callbacks) {
			callback.clearBridge();
		}
	}
}
