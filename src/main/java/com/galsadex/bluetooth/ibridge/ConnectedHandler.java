/*
 * Takes each established socket, starts a ConnectedThread for it, keeps the thread in a
 * ConnectionRegistry and posts message 1 to the EventHandler; getMessageName calls message 1
 * MESSAGE_DEVICE_CONNECTED. Writes, disconnects and stopAll all go to the registry.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.util.ArrayList;

final class ConnectedHandler
{
  private EventHandler handler;
  private ArrayList<ConnectionListener> listeners;
  private ConnectionRegistry registry;
  
  public ConnectedHandler(EventHandler handler)
  {
    this.handler = handler;
    this.registry = new ConnectionRegistry(this);
    this.registry.clear();
  }
  
  void stopAll()
  {
    this.registry.cancelAll();
  }
  
  void onConnected(BluetoothSocket socket, BluetoothIBridgeDevice device)
  {
    if (device != null) {
      device.setConnected(true);
    }
    IBridgeManager.log("connected:" + device + "socket:" + socket);
    // The thread gets the listener list object as it is at this point, which is null until the
    // first addListener.
    ConnectedThread connectedThread = new ConnectedThread(socket,device,this.handler,this.listeners);
    connectedThread.start();
    // Registered before the message goes out, so a callback reacting to the connection can already
    // write to the device.
    this.registry.addConnection(connectedThread);
    
    Message msg = this.handler.obtainMessage(1);
    msg.obj = device;
    this.handler.sendMessage(msg);
    IBridgeManager.log("connected, after send message.");
    
  }
  
  void disconnect(BluetoothIBridgeDevice device)
  {
    ConnectedThread ctd = this.registry.findConnection(device);
    IBridgeManager.log("try to release connection:" + ctd);
    // No registered thread for the device means there is nothing to cancel.
    if (ctd == null)
    {
      IBridgeManager.log("The device[" + device + "] may has been closed.");
      return;
    }
    ctd.cancel();
  }
  
  void write(BluetoothIBridgeDevice device, byte[] buffer,int length)
  {
    this.registry.write(device, buffer, length);
  }
  
  void addListener(ConnectionListener listener)
  {
    if (this.listeners == null) {
      this.listeners = new ArrayList<ConnectionListener>();
    }
    if (!this.listeners.contains(listener)) {
      this.listeners.add(listener);
    }
  }
  
  void removeListener(ConnectionListener listener)
  {
    if (this.listeners != null) {
      this.listeners.remove(listener);
    }
  }
}
