/*
 * Keeps one process-wide list of BluetoothIBridgeDevice wrappers so that a remote device found by
 * discovery and the same device accepted as a connection map to the same wrapper. getInstance
 * creates the single instance lazily under a private lock.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DeviceRegistry {
  private List<BluetoothIBridgeDevice> devices;
  private static DeviceRegistry      instance              = null;
  private static byte[]              lock                  = new byte[0];

  private DeviceRegistry() {
    devices = new ArrayList<BluetoothIBridgeDevice>();
  }

  public static DeviceRegistry getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new DeviceRegistry();
      }
    }
    return instance;
  }

  /**
   * Linear search using matches; on a miss a new wrapper is appended and returned, while a null
   * argument returns null without touching the list.
   */
  public BluetoothIBridgeDevice getOrCreateDevice(BluetoothDevice deviceToFind) {
    BluetoothIBridgeDevice device = null;
    if (deviceToFind != null) {
      Iterator<BluetoothIBridgeDevice> i = devices.iterator();
      while (i.hasNext()) {
        device = i.next();
        if ((device != null) && (device.matches(deviceToFind))) {
          return device;
        }
      }
      device = new BluetoothIBridgeDevice(deviceToFind);
      devices.add(device);
    }
    return device;
  }
}
