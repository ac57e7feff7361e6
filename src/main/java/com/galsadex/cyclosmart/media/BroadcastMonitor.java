/*
 * Subclasses give their actions to the constructor and read the listener list in onReceive.
 */
package com.galsadex.cyclosmart.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * A receiver for a few system broadcasts, registered between start() and stop(), that hands what
 * it hears to its registered listeners.
 */
public abstract class BroadcastMonitor<L> extends BroadcastReceiver {
	final Context context;
	/**
	 * No duplicate check; listeners are called in order of registration.
	 */
	final ArrayList<L> listeners = new ArrayList<L>();
	private final String[] actions;
	
	BroadcastMonitor(Context context, String... actions) {
		this.context = context;
		this.actions = actions;
	}
	
	public void register(L listener) {
		listeners.add(listener);
	}
	
	public void unregister(L listener) {
		listeners.remove(listener);
	}
	
	public void start() {
		IntentFilter filter = new IntentFilter();
		for(String action : actions) {
			filter.addAction(action);
		}
		// start() and stop() must alternate: unregistering a receiver that is not registered makes
		// the context throw.
		context.registerReceiver(this, filter);
	}
	
	public void stop() {
		context.unregisterReceiver(this);
	}
}
