/*
 * Maps each phone state broadcast to a TelephonyManager CALL_STATE code and passes it, with the
 * incoming number, to the listeners.
 */
package com.galsadex.cyclosmart.media;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Passes each phone state change to the listeners as the call state and the incoming number.
 */
public class PhoneStateMonitor extends BroadcastMonitor<PacketReceivedListener> {
	public PhoneStateMonitor(Context context) {
		super(context, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// The idle state and a missing or unknown state all give CALL_STATE_IDLE.
		int callState = TelephonyManager.CALL_STATE_IDLE;
		if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			callState = TelephonyManager.CALL_STATE_RINGING;
		}else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			callState = TelephonyManager.CALL_STATE_OFFHOOK;
		}
		// Null when the broadcast carries no number, and passed on as null.
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		// Every broadcast is sent on, even one that repeats the last state.
		for(PacketReceivedListener listener : listeners) {
			listener.sendText(callState, number);
		}
	}
}
