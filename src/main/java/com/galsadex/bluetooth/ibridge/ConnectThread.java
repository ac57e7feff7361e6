package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * One outgoing attempt. The socket is created in the constructor so that cancel() can close it
 * from another thread.
 */
class ConnectThread extends Thread {
  private final BluetoothIBridgeDevice device;
  private final BluetoothSocket        socket;
  private final String                 deviceName;
  final ConnectionManager              manager;

  public ConnectThread(ConnectionManager manager, BluetoothIBridgeDevice device) {
    this.manager = manager;
    this.device = device;
    this.socket = device.createSocket();
    this.deviceName = device.getDeviceName();
  }

  private boolean isServiceDiscoveryFailure(String message) {
    if (message == null) {
      return false;
    } else {
      return message.equals("Service discovery failed");
    }
  }

  public void cancel() {
    try {
      this.socket.close();
    } catch (IOException e) {
      Log.e("BluetoothIBridgeConnManager", "close() of connect "
          + this.deviceName + " socket failed", e);
    }
  }

  public void run() {
    setName("ConnectThread" + this.deviceName);
    String errorReason = null;

    // Cancel discovery because it will slow down a connection
    if (this.manager.adapter.isDiscovering()) {
      this.manager.adapter.cancelDiscovery();
    }
    boolean fail = true;
    // At most two connect() calls. Only a "Service discovery failed" error gets a second try,
    // after 300 ms.
    int tryNum = 2; // TWO times
    boolean needRetry;
    do {
      needRetry = false;
      try {
        // Connect the device through the socket. This will block
        // until it succeeds or throws an exception
        this.socket.connect();
        fail = false;
      } catch (IOException e) {
        // connection can't be established anymore
        errorReason = e.getMessage();
        // sometimes the connect fails on the service discovery,
        needRetry = isServiceDiscoveryFailure(e.getMessage());
        // The error is logged only when no retry follows.
        if (!needRetry || tryNum == 1) {
          Log.e("BluetoothIBridgeConnManager", "unable to connect() "
              + this.deviceName, e);

        }
        // wait before retrying
        if (needRetry && tryNum == 2) {
          try {
            sleep(300);
          } catch (InterruptedException ie) {
            e.printStackTrace();
          }
        }
      }
      if (!needRetry)
        break;
    } while (--tryNum > 0);
    // On failure it waits 300 ms, closes the socket and reports the last error message;
    // notifyConnectFailed clears connectThread if it is still this attempt.
    if (fail) {
      try {
        try {
          sleep(300);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
        this.socket.close();
      } catch (IOException e) {
        Log.e("BluetoothIBridgeConnManager",
            "unable to close() " + this.deviceName
                + " socket during connection failure", e);
      }
      this.manager.notifyConnectFailed(device, errorReason);
      return;
    }

    // Reset the ConnectThread because we're done
    synchronized (this.manager) {
      if (this.manager.connectThread == this) {
        this.manager.connectThread = null;
      }
    }

    // Start the connected thread
    if (device != null) {
      device.setDirection(Direction.DIRECTION_FORWARD);
    }
    this.manager.connectedHandler.onConnected(socket, device);
  }
}
