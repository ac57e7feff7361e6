/*
 * Owns one AcceptThread, built with this controller so it can reach the SocketAcceptor and the
 * enabled flag. start and stop cancel the current thread, and start always replaces it with a new
 * one.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;

final class DiscoveryController {
  BluetoothAdapter     adapter    = BluetoothAdapter.getDefaultAdapter();
  SocketAcceptor       manager;
  private AcceptThread acceptThread;
  boolean              enabled;

  public DiscoveryController(SocketAcceptor manager, boolean enable) {
    this.manager = manager;
    this.enabled = enable;
  }

  /**
   * Cancels any running accept thread and always creates a new one.
   */
  public void start() {
    if (acceptThread != null)
      acceptThread.cancel();
    acceptThread = new AcceptThread(this);
    acceptThread.start();
  }

  /**
   * An unchanged value does nothing; a change cancels the thread, pauses 50 ms on the caller's
   * thread, then starts a new one that sees the new flag.
   */
  void setEnabled(boolean enable) {
    // restart the thread when the setting changes
    if (enabled != enable) {
      enabled = enable;
      stop();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      start();
    }
  }

  /**
   * acceptThread stays set, so a later start cancels it again before replacing it.
   */
  public void stop() {
    if (acceptThread != null) {
      acceptThread.cancel();
    }
  }
}
