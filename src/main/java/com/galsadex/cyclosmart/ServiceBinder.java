/*
 * Binder that lets a bound client read the bridge currently held by the BleService it wraps.
 */
package com.galsadex.cyclosmart;

import android.os.Binder;

import com.galsadex.bluetooth.ibridge.IBridgeManager;

public class ServiceBinder extends Binder {
	final BleService service;
	
	public ServiceBinder(BleService service) {
		this.service = service;
	}
	
	IBridgeManager getBridge() {
		return service.bridge;
	}
}
