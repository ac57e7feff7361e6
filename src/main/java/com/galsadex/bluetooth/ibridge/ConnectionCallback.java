package com.galsadex.bluetooth.ibridge;

/**
 * Connection lifecycle callbacks; the failure and loss variants carry a reason string.
 */
public abstract interface ConnectionCallback {
  public abstract void onReset();

  public abstract void onError(BluetoothIBridgeDevice device, String message);

  public abstract void onConnected(BluetoothIBridgeDevice device);

  public abstract void onConnectionLost(BluetoothIBridgeDevice device, String reason);

  public abstract void onConnectFailed(BluetoothIBridgeDevice device, String reason);

  public abstract void onDisconnected(BluetoothIBridgeDevice device);
}
