/*
 * Turns Bluetooth system broadcasts into library events. A found device is registered in
 * DeviceRegistry and reported as event 8, the end of discovery as event 16, and adapter on or off
 * sets manager.bluetoothOn and starts or stops its ConnectionManager. Any "exception" string in
 * the intent's extras is passed along with events 8 and 16.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DiscoveryReceiver extends BroadcastReceiver {
  final IBridgeManager manager;

  DiscoveryReceiver(IBridgeManager manager) {
    this.manager = manager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    String extraData = null;
    if (intent.getExtras() != null) {
      extraData = intent.getExtras().getString("exception");
    }
    // The three action checks are separate ifs; an intent carries one action, so at most one
    // branch runs.
    if (action
        .equals(BluetoothDevice.ACTION_FOUND)) {
      // Get the BluetoothDevice object from the Intent
      BluetoothDevice device = intent
          .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

      DeviceRegistry registry = DeviceRegistry.getInstance();
      BluetoothIBridgeDevice deviceFound = registry
          .getOrCreateDevice(device);
      // An intent without a device makes getOrCreateDevice return null, so event 8 then carries a
      // null device.
      IBridgeManager.handleEvent(manager, 8, deviceFound, extraData);
    }

    if (action
        .equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
      // notify that discovery has finished
      IBridgeManager.handleEvent(manager, 16, null, extraData);
    }
    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
      // A missing state extra reads as -1, which is neither on nor off, so the intent changes
      // nothing.
      if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
        manager.bluetoothOn = true;
        manager.connectionManager.start();
      }
      if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
        manager.bluetoothOn = false;
        if (manager.connectionManager != null) {
          manager.connectionManager.stop();
        }
      }
    }
  }
};
