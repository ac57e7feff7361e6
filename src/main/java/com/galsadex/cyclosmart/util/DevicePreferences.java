/*
 * Saves and reads one device address in the app's default shared preferences under a single key.
 */
package com.galsadex.cyclosmart.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DevicePreferences {
	public static String getDeviceAddress(Context context){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "no device" when no address was ever saved.
		return prefs.getString("device address", "no device");
	}
	
	public static void saveDeviceAddress(Context context, String address){
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// A null address leaves the stored value unchanged.
		if(address!=null){
			editor.putString("device address", address);
		}
		editor.commit();
	}
}
