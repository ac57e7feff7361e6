/*
 * Runs a blocking read loop for one connected Bluetooth socket, handing each chunk to the
 * registered listeners and reporting lost links or failed writes to an event handler as messages.
 * The constructor takes the socket's streams once, and run reads until an IOException, when
 * onConnectionLost marks the device disconnected and posts the reason. cancel sets a flag and then
 * closes the socket, which makes the pending read fail, so the loop ends through that same path
 * without closing twice.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class ConnectedThread
  extends Thread
{
  private boolean cancelled = false;
  private final BluetoothIBridgeDevice device;
  private final EventHandler handler;
  private final InputStream inputStream;
  /**
   * The list is shared with the caller, and run copies it before each dispatch so that listeners
   * added or removed meanwhile don't disturb the iteration.
   */
  private ArrayList<ConnectionListener> listeners;
  private final OutputStream outputStream;
  private final BluetoothSocket socket;

  
  public ConnectedThread(BluetoothSocket socket, BluetoothIBridgeDevice device, EventHandler handler, ArrayList<ConnectionListener> listeners)
  {
    Log.d("IBridgeConnectedThread", "create ConnectedThread: " + device.getDeviceName());
    this.socket = socket;
    this.device = device;
    this.handler = handler;
    this.listeners = listeners;
    InputStream tmpIn = null;
    OutputStream tmpOut = null;
    try
    {
      tmpIn = socket.getInputStream();
      tmpOut = socket.getOutputStream();
    }
    catch (IOException e)
    {
      Log.e("IBridgeConnectedThread", "temp sockets not created", e);
    }
    this.inputStream = tmpIn;
    this.outputStream = tmpOut;
    this.cancelled  = false;
        
  }

  
  static void closeSocket(BluetoothSocket socket)
  {
    if (socket != null)
    {
      // Each stream and the socket are closed in separate try blocks, so a failure on one still
      // lets the rest close; a null socket is ignored.
      try
      {
        InputStream is = socket.getInputStream();
        if (is != null) {
          is.close();
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
      try
      {
        OutputStream os = socket.getOutputStream();
        if (os != null) {
          os.close();
        }
      }
      catch (IOException e2)
      {
        e2.printStackTrace();
      }
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  private void onConnectionLost(String reason)
  {
    if (this.device != null)
    {
      this.device.setConnected(false);
    }
    Message msg = this.handler.obtainMessage(2);
    msg.obj = this.device;
    Bundle data = new Bundle();
    data.putString("exception", reason);
    msg.setData(data);
    this.handler.sendMessage(msg);
    // After cancel the socket is already closed, so it is only closed here when the loss came from
    // the link itself.
    if (!this.cancelled) {
      closeSocket(this.socket);
    }
  }
  
  public void cancel()
  {
    this.cancelled = true;
    closeSocket(this.socket);
  }
  
  public void write(byte[] buffer,int length)
  {
    try
    {
      IBridgeManager.log("write data in Connections's ConnectionThread:" + length);
      this.outputStream.write(buffer, 0, length);
      this.outputStream.flush();
    }
    catch (IOException e)
    {
      // The failure is posted with the exception text instead of being thrown, so callers of write
      // never see it.
      Message msg = this.handler.obtainMessage(32);
      msg.obj = this.device;
      Bundle data = new Bundle();
      data.putString("exception", e.getMessage());
      msg.setData(data);
      this.handler.sendMessage(msg);
      IBridgeManager.log("Exception during write");
      Log.e("IBridgeConnectedThread", "Exception during write", e);
    }
  }
  
  public BluetoothIBridgeDevice getDevice()
  {
    return this.device;
  }
  
  @Override
  public boolean equals(Object other)
  {
    // Two threads are equal when they serve equal devices, which lets a list remove match by
    // device.
    return (other instanceof ConnectedThread) && ((ConnectedThread) other).device.equals(this.device);
  }
  
  @Override
  public void run()
  {
    Log.i("IBridgeConnectedThread", "BEGIN mConnectedThread");
    // One 1024-byte buffer is reused for every read and stored on the device, so listeners must
    // use it before the next read overwrites it; after a 300-byte read, length is 300 and bytes
    // past index 299 are left over from earlier reads.
    byte[] readBuffer = new byte[1024];
    int bytes;
    
    for (;;)
    {
        try
        {
          bytes = this.inputStream.read(readBuffer);
          
          this.device.buffer = readBuffer;
          this.device.length = bytes;
          if (this.listeners != null)
          {
            ArrayList<ConnectionListener> listenersCopy = new ArrayList<ConnectionListener>(this.listeners);
            int i = 0;
            int count = listenersCopy.size();
            while (i < count)
            {
              ConnectionListener cl = listenersCopy.get(i);
              // This is checked for each listener, so once the device is marked disconnected the
              // remaining listeners are skipped.
              if (this.device.isConnected()) {
                cl.onData(this.device, this.device.buffer, this.device.length);
              }
              i++;
            }
          }
        }
        catch (IOException e)
        {
          Log.e("IBridgeConnectedThread", "disconnected", e);
          onConnectionLost(e.getMessage());
          return;
        }
      }
    
  }
}
