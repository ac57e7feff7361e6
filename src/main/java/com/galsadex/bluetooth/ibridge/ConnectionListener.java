/*
 * Receives bytes read from a connected device, with the count of valid bytes in data.
 */
package com.galsadex.bluetooth.ibridge;

public abstract interface ConnectionListener {
  public abstract void onData(BluetoothIBridgeDevice device, byte[] data, int length);
}
