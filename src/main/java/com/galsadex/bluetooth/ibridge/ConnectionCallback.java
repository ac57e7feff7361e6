/*
 * Declares the callbacks for discovery results, connection outcomes, disconnects and failed
 * writes; each names the affected device, and the failure callbacks also carry a reason string.
 */
package com.galsadex.bluetooth.ibridge;

public abstract interface ConnectionCallback {
  public abstract void onDiscoveryFinished();

  public abstract void onWriteFailed(BluetoothIBridgeDevice device, String message);

  public abstract void onDeviceFound(BluetoothIBridgeDevice device);

  public abstract void onDeviceConnectFailed(BluetoothIBridgeDevice device, String reason);

  public abstract void onDeviceDisconnected(BluetoothIBridgeDevice device, String reason);

  public abstract void onDeviceConnected(BluetoothIBridgeDevice device);
}
