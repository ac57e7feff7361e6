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
  
  public AcceptThread(DiscoveryController paramDiscoveryController)
  {
    this.host = paramDiscoveryController;
    BluetoothServerSocket localObject1 = null;
    try
    {
      // Insecure RFCOMM is only available from API 10 on and is reached by reflection
      localObject1 = !paramDiscoveryController.enabled && Build.VERSION.SDK_INT >= 10
          ? createInsecureServerSocket("IVT-IBridge", BluetoothIBridgeDevice.SERVICE_UUID)
          : paramDiscoveryController.adapter.listenUsingRfcommWithServiceRecord("IVT-IBridge", BluetoothIBridgeDevice.SERVICE_UUID);
    }
    catch (IOException localIOException1)
    {
      Log.e("ConnectionListener", "Connection listen() failed", localIOException1);
    }
    this.serverSocket = localObject1;
  }
  
  private BluetoothServerSocket createInsecureServerSocket(String name, UUID uuid)
  {
    BluetoothServerSocket autoConnectSocket = null;
    try
    {
      Method m = BluetoothAdapter.class.getMethod("listenUsingInsecureRfcommWithServiceRecord", new Class[] { String.class, UUID.class });
      Object retobj = m.invoke(this.host.adapter, new Object[] { name, uuid });
      autoConnectSocket = (BluetoothServerSocket)retobj;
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
      return;
    }
    catch (IOException localIOException)
    {
      Log.e("ConnectionListener", "close() of server failed", localIOException);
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
        clientSocket = this.serverSocket.accept();
      }
      catch (IOException localIOException)
      {
        Log.e("ConnectionListener", "accept() failed", localIOException);
        break;
      }
      if ((clientSocket != null) && (this.host.manager != null)) {
        this.host.manager.onSocketAccepted(clientSocket);
      }
    }
    Log.i("ConnectionListener", "END mAcceptThread");
  }
}
