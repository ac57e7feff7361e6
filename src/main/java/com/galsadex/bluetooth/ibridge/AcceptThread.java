/*
 * Listens for incoming RFCOMM links on a server socket opened once in the constructor, and hands
 * each accepted socket to the controller's manager. The constructor uses an insecure socket,
 * reached by reflection, when the controller's enabled flag is false on API 10 or later, and a
 * secure one otherwise. If either kind fails, the socket stays null. run() then loops on accept()
 * on its own thread until accept() throws, which cancel() causes by closing the socket from
 * another thread.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

class AcceptThread
  extends Thread
{
  final DiscoveryController host;
  private volatile boolean running = true;
  
  private final BluetoothServerSocket serverSocket;
  
  public AcceptThread(DiscoveryController controller)
  {
    // Set before the socket is made, because createInsecureServerSocket reads host.adapter.
    this.host = controller;
    BluetoothServerSocket socket = null;
    try
    {
      // Insecure RFCOMM is only available from API 10 on and is reached by reflection
      socket = !controller.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1
          ? createInsecureServerSocket("IVT-IBridge", BluetoothIBridgeDevice.SERVICE_UUID)
          : controller.adapter.listenUsingRfcommWithServiceRecord("IVT-IBridge", BluetoothIBridgeDevice.SERVICE_UUID);
    }
    catch (IOException e)
    {
      Log.e("ConnectionListener", "Connection listen() failed", e);
    }
    // Null when creation failed: run() then returns at once and cancel() has nothing to close.
    this.serverSocket = socket;
  }
  
  private BluetoothServerSocket createInsecureServerSocket(String name, UUID uuid)
  {
    BluetoothServerSocket autoConnectSocket = null;
    try
    {
      Method m = BluetoothAdapter.class.getMethod("listenUsingInsecureRfcommWithServiceRecord", String.class, UUID.class);
      // Any reflection failure is printed and gives null, so the thread never listens.
      autoConnectSocket = (BluetoothServerSocket) m.invoke(this.host.adapter, name, uuid);
    }
    catch (NoSuchMethodException e1)
    {
      e1.printStackTrace();
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
    return autoConnectSocket;
  }
  
  public void cancel()
  {
    Log.d("ConnectionListener", "cancel " + this);
    try
    {
      if (this.serverSocket != null) {
        this.serverSocket.close();
      }
    }
    catch (IOException e)
    {
      Log.e("ConnectionListener", "close() of server failed", e);
    }
  }
  
  @Override
  public void run()
  {
    Log.d("ConnectionListener", "BEGIN mAcceptThread" + this);
    setName("AcceptThread");
    while (this.running)
    {
      BluetoothSocket clientSocket;
      try
      {
        if (this.serverSocket == null) {
          return;
        }
        // Blocks until a remote device links up or the socket is closed.
        clientSocket = this.serverSocket.accept();
      }
      catch (IOException e)
      {
        Log.e("ConnectionListener", "accept() failed", e);
        break;
      }
      // Without a manager, the accepted socket is not passed on.
      if ((clientSocket != null) && (this.host.manager != null)) {
        this.host.manager.onSocketAccepted(clientSocket);
      }
    }
    Log.i("ConnectionListener", "END mAcceptThread");
  }
}
