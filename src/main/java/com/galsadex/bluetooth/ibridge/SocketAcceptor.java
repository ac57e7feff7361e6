/*
 * Callback interface for receiving a newly accepted Bluetooth socket.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;

public interface SocketAcceptor
{
  public abstract void onSocketAccepted(BluetoothSocket socket);
}
