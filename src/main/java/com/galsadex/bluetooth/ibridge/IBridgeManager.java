/*
 * Builds the connection manager with an EventHandler tied to this object, and registers a
 * DiscoveryReceiver for device-found, discovery-finished and adapter-state broadcasts. If the
 * adapter is already on, it starts the connection manager at once. The public methods delegate to
 * the connection manager or its adapter. Events are codes that are powers of two, and handleEvent
 * turns each one into the matching method call on every registered ConnectionCallback. stop() must
 * be called to unregister the receiver from the context.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

/**
 * The bridge's front: adapter discovery, the connection manager and the registered callbacks.
 * Events from the receiver and the handler reach every callback through handleEvent.
 */
public class IBridgeManager {
  private final Context           context;
  ConnectionManager               connectionManager;
  /**
   * Set true here when the adapter is already on; otherwise it starts out false.
   */
  boolean                         bluetoothOn;
  private final DiscoveryReceiver receiver;
  private final ArrayList<ConnectionCallback> callbacks = new ArrayList<ConnectionCallback>();

  public IBridgeManager(Context context) {
    this.context = context;
    connectionManager = new ConnectionManager(new EventHandler(this));
    receiver = new DiscoveryReceiver(this);
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    context.registerReceiver(receiver, filter);
    // With Bluetooth off, the connection manager is not started here.
    if (isEnabled()) {
      bluetoothOn = true;
      connectionManager.start();
    }
  }

  public static void log(String msg) {
    Log.d("IBridgeManager", msg);
  }

  /**
   * Unknown codes keep their number, so 3 gives "MESSAGE_3".
   */
  static String getMessageName(int what) {
    switch (what) {
    case 1:
      return "MESSAGE_DEVICE_CONNECTED";
    case 2:
      return "MESSAGE_DEVICE_DISCONNECTED";
    case 4:
      return "MESSAGE_DEVICE_CONNECT_FAILED";
    case 8:
      return "MESSAGE_DEVICE_FOUND";
    case 16:
      return "MESSAGE_DISCOVERY_FINISHED";
    case 32:
      return "MESSAGE_WRITE_FAILED";
    default:
      return "MESSAGE_" + what;
    }
  }

  /**
   * Sends an event to every callback's method for it.
   */
  static void handleEvent(IBridgeManager manager, int what,
      BluetoothIBridgeDevice device, String extra) {
    // Iterates a copy, so a callback that adds or removes callbacks during dispatch does not
    // change who receives this event.
    ArrayList<ConnectionCallback> callbacks = new ArrayList<ConnectionCallback>(manager.callbacks);
    for (int i = 0; i < callbacks.size(); i++) {
      ConnectionCallback cb = callbacks.get(i);
      switch (what) {
      case 1:
        cb.onDeviceConnected(device);
        break;
      case 2:
        cb.onDeviceDisconnected(device, extra);
        break;
      case 4:
        cb.onDeviceConnectFailed(device, extra);
        break;
      case 8:
        cb.onDeviceFound(device);
        break;
      case 16:
        cb.onDiscoveryFinished();
        break;
      case 32:
        cb.onWriteFailed(device, extra);
        break;
      // Codes without a case, such as 64, reach no callback.
      default:
        break;
      }
    }
  }

  public void addCallback(ConnectionCallback callback) {
    // A callback already present, by equals, is not added twice, so it never receives an event
    // twice.
    if (!callbacks.contains(callback)) {
      callbacks.add(callback);
    }
  }

  public void register(ConnectionCallback callback) {
    addCallback(callback);
  }

  public void removeCallback(ConnectionCallback callback) {
    callbacks.remove(callback);
  }

  public void unregister(ConnectionCallback callback) {
    removeCallback(callback);
  }

  /**
   * The overload is chosen by static type, so an object that is both kinds needs a cast to pick
   * one.
   */
  public void register(ConnectionListener listener) {
    connectionManager.addListener(listener);
  }

  public void unregister(ConnectionListener listener) {
    connectionManager.removeListener(listener);
  }

  public boolean isEnabled() {
    return connectionManager.adapter.isEnabled();
  }

  public void startDiscovery() {
    connectionManager.adapter.startDiscovery();
  }

  public void stopDiscovery() {
    connectionManager.adapter.cancelDiscovery();
  }

  public void connect(BluetoothIBridgeDevice device) {
    connectionManager.connectTo(device);
  }

  public void disconnect(BluetoothIBridgeDevice device) {
    connectionManager.disconnect(device);
  }

  public void send(BluetoothIBridgeDevice device, byte[] data, int length) {
    connectionManager.sendData(device, data, length);
  }

  public void setDiscoveryEnabled(boolean enable) {
    connectionManager.setDiscoveryEnabled(enable);
  }

  public void stop() {
    // Calling stop() twice makes unregisterReceiver throw, as the receiver is no longer
    // registered.
    context.unregisterReceiver(receiver);
    connectionManager.stop();
  }
}
