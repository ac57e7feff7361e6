/*
 * Keeps at most one ConnectedThread per device under a private lock, routes writes to the matching
 * thread, and cancels every thread on shutdown.
 */
package com.galsadex.bluetooth.ibridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ConnectionRegistry
{
  final ConnectedHandler owner;
  private List<ConnectedThread> connections;
  /**
   * A zero-length array used only as the monitor for every access to connections.
   */
  private byte[] lock;
  
  ConnectionRegistry(ConnectedHandler owner)
  {
    this.owner = owner;
    this.connections = new ArrayList<ConnectedThread>();
    lock = new byte[0];
  }
  
  ConnectedThread findConnection(BluetoothIBridgeDevice device)
  {
    synchronized (this.lock)
    {
      Iterator<ConnectedThread> i = this.connections.iterator();
      while (i.hasNext())
      {
        ConnectedThread connection = i.next();
        if (device.equals(connection.getDevice())) {
          return connection;
        }
      }
      return null;
    }
  }
  
  public void clear()
  {
    synchronized (this.lock)
    {
      this.connections.clear();
    }
  }
  
  public void write(BluetoothIBridgeDevice device, byte[] buffer,int length)
  {
    IBridgeManager.log("write data in Connections:" + length);
    // A null device or buffer and non-positive lengths are dropped silently, as is a device with
    // no live connection.
    if ((device == null) || (buffer == null) || (length <= 0)) {
      return;
    }
    ConnectedThread ctd = findConnection(device);
    if (ctd != null) {
      ctd.write(buffer, length);
    }
  }
  
  public void addConnection(ConnectedThread connectionThread)
  {
    // An existing entry for the same device is only removed from the list, not cancelled; the
    // lookup and the removal take the lock separately.
    ConnectedThread oldConn = this.findConnection(connectionThread.getDevice());
    if (oldConn != null)
    {
      synchronized (lock)
      {
        this.connections.remove(oldConn);
      }
    }
    synchronized (this.lock)
    {
      this.connections.add(connectionThread);
    }
  }
  
  public void cancelAll()
  {
    synchronized (this.lock)
    {
      Iterator<ConnectedThread> i = this.connections.iterator();
      while (i.hasNext())
      {
        ConnectedThread t = i.next();
        if (t != null) {
          // cancel closes each socket, so each thread's pending read fails and its loop ends.
          t.cancel();
        }
      }
      this.connections.clear();
    }
  }
}
