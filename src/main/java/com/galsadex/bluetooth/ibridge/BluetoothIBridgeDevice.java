/*
 * Wraps a platform BluetoothDevice with the link state that the package's connection code sets:
 * the connected flag, and the direction, which stays DIRECTION_NONE until a link is made. Equality
 * and hashing both use only the address, so they agree with each other and ignore link state.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * A remote device and the state of its link. Equal by address; unparcelling returns the
 * DeviceRegistry's object, so a device passed through an Intent still finds its link.
 */
public class BluetoothIBridgeDevice implements Parcelable {
  static final UUID SERVICE_UUID = UUID
      .fromString("00001101-0000-1000-8000-00805F9B34FB");

  private final BluetoothDevice device;
  private boolean               connected;
  Direction                     direction = Direction.DIRECTION_NONE;
  byte[]                        buffer;
  int                           length;

  BluetoothIBridgeDevice(BluetoothDevice device) {
    this.device = device;
  }

  /**
   * Makes a new, unconnected socket for the shared service UUID on each call; it returns null on
   * failure, so callers must check it.
   */
  BluetoothSocket createSocket() {
    try {
      return device.createRfcommSocketToServiceRecord(SERVICE_UUID);
    } catch (IOException e) {
      Log.e("BluetoothIBridgeDevice", "create socket failed", e);
      return null;
    }
  }

  public String getDeviceName() {
    return device.getName();
  }

  /**
   * Same as getDeviceName; both pass on the platform name, which can be null when the name is not
   * yet known.
   */
  public String getName() {
    return getDeviceName();
  }

  public String getDeviceAddress() {
    return device.getAddress();
  }

  public String getAddress() {
    return getDeviceAddress();
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }

  public boolean isConnected() {
    return connected;
  }

  void setDirection(Direction direction) {
    this.direction = direction;
  }

  /**
   * Compares a raw platform device by the same address rule that equals uses.
   */
  boolean matches(BluetoothDevice other) {
    return getDeviceAddress().equals(other.getAddress());
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof BluetoothIBridgeDevice)
        && getDeviceAddress().equals(((BluetoothIBridgeDevice) o).getDeviceAddress());
  }

  @Override
  public int hashCode() {
    return getDeviceAddress().hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the platform device is written; the link state comes back with the registry's object
    // when CREATOR reads it.
    dest.writeParcelable(device, flags);
  }

  public static final Parcelable.Creator<BluetoothIBridgeDevice> CREATOR = new Parcelable.Creator<BluetoothIBridgeDevice>() {
    @Override
    public BluetoothIBridgeDevice createFromParcel(Parcel in) {
      BluetoothDevice remote = in.readParcelable(BluetoothDevice.class.getClassLoader());
      return DeviceRegistry.getInstance().getOrCreateDevice(remote);
    }

    @Override
    public BluetoothIBridgeDevice[] newArray(int size) {
      return new BluetoothIBridgeDevice[size];
    }
  };
}
