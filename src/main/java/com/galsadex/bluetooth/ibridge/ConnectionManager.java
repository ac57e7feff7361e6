/*
 * Coordinates Bluetooth connections for one EventHandler. connectTo runs an outgoing
 * ConnectThread, and onSocketAccepted takes sockets accepted through a DiscoveryController; both
 * paths hand the open socket to a ConnectedHandler, which also carries writes, listeners and
 * disconnects. The connectThread field is shared with ConnectThread and guarded by this object's
 * monitor, and start, stop and connectTo cancel any pending attempt before replacing or clearing
 * it.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

final class ConnectionManager implements SocketAcceptor {
  private DiscoveryController discoveryController;
  private boolean             discoveryEnabled = true;
  final BluetoothAdapter      adapter          = BluetoothAdapter
      .getDefaultAdapter();
  /**
   * Pending outgoing attempt or null; written under this object's lock, including from
   * ConnectThread itself when it finishes.
   */
  ConnectThread               connectThread;
  ConnectedHandler            connectedHandler;
  private final EventHandler  handler;

  public ConnectionManager(EventHandler handler) {
    this.handler = handler;
    connectedHandler = new ConnectedHandler(handler);
  }

  /**
   * Called from the connect thread. Marks the device disconnected, posts message 4 with the reason
   * under "exception", then clears connectThread if it is still this attempt.
   */
  final void notifyConnectFailed(BluetoothIBridgeDevice device, String reason) {
    // connection can't be established anymore
    if (device != null) {
      device.setConnected(false);
    }

    Message msg = this.handler.obtainMessage(4);
    msg.obj = device;
    Bundle b = new Bundle();
    b.putString("exception", reason);
    msg.setData(b);
    this.handler.sendMessage(msg);
    // Comparing with the calling thread means an older attempt failing late cannot clear a newer
    // one that connectTo has already installed.
    synchronized (this) {
      if (connectThread == Thread.currentThread()) {
        connectThread = null;
      }
    }
  }

  /**
   * Restarts accepting, drops any pending outgoing attempt and calls stopAll on connectedHandler;
   * the DiscoveryController is only created when none exists, so repeated starts reuse it.
   */
  public synchronized void start() {
    Log.d("BluetoothIBridgeConnManager", "start");

    // Start the listening thread
    if (this.discoveryController == null) {
      // setDiscoveryEnabled only updates discoveryEnabled while a controller exists, so a new
      // controller gets the last value set during an earlier one's life, or true.
      this.discoveryController = new DiscoveryController(this, discoveryEnabled);
    }
    this.discoveryController.start();

    // cancel any thread attempting to make a connection
    if (connectThread != null) {
      connectThread.cancel();
      connectThread = null;
    }

    if (connectedHandler != null) {
      connectedHandler.stopAll();
    }
  }

  @Override
  public void onSocketAccepted(BluetoothSocket socket) {
    // For an incoming connection the device is looked up or registered by its remote
    // BluetoothDevice and marked backward, where ConnectThread marks outgoing ones forward.
    IBridgeManager.log("onConnectionEstablished,socket:" + socket);
    DeviceRegistry registry = DeviceRegistry.getInstance();
    BluetoothDevice remoteDevice = socket.getRemoteDevice();
    BluetoothIBridgeDevice device = registry
        .getOrCreateDevice(remoteDevice);
    if (device != null) {
      IBridgeManager.log("onConnectionEstablished:" + device);
      device.setDirection(Direction.DIRECTION_BACKWARD);
    }
    connectedHandler.onConnected(socket, device);
  }

  /**
   * Only one outgoing attempt runs at a time: the earlier one's socket is closed, which aborts its
   * blocking connect, before the new thread starts.
   */
  synchronized void connectTo(BluetoothIBridgeDevice remoteDevice) {
    Log.d("BluetoothIBridgeConnManager", "connect to: " + remoteDevice);
    // cancel any thread attempting to make a connection
    if (this.connectThread != null) {
      this.connectThread.cancel();
      this.connectThread = null;
    }
    this.connectThread = new ConnectThread(this, remoteDevice);
    this.connectThread.start();
  }

  void sendData(BluetoothIBridgeDevice device, byte[] data, int length) {
    connectedHandler.write(device, data, length);
  }

  public void addListener(ConnectionListener listener) {
    connectedHandler.addListener(listener);
  }

  /**
   * Ignored when no controller exists, as before the first start or after stop.
   */
  void setDiscoveryEnabled(boolean enable) {
    if (this.discoveryController != null) {
      this.discoveryEnabled = enable;
      this.discoveryController.setEnabled(enable);
    }
  }

  /**
   * Unlike start, this leaves connectedHandler's connections alone and drops the controller, so
   * the next start builds a fresh one.
   */
  public synchronized void stop() {
    Log.d("BluetoothIBridgeConnManager", "stop");

    if (this.discoveryController != null) {
      this.discoveryController.stop();
      this.discoveryController = null;
    }
    // cancel any thread attempting to make a connection
    if (this.connectThread != null) {
      this.connectThread.cancel();
      this.connectThread = null;
    }
  }

  synchronized void disconnect(BluetoothIBridgeDevice device) {
    connectedHandler.disconnect(device);
  }

  public void removeListener(ConnectionListener listener) {
    connectedHandler.removeListener(listener);
  }

}
