/*
 * Runs messages posted to this handler on its thread and forwards them to
 * IBridgeManager.handleEvent with the message code, the device taken from obj and any "exception"
 * string from the data bundle.
 */
package com.galsadex.bluetooth.ibridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class EventHandler extends Handler {
  /**
   * Weak, so pending messages do not keep the manager alive; once it is collected, messages are
   * only logged.
   */
  private final WeakReference<IBridgeManager> managerRef;

  public EventHandler(IBridgeManager manager) {
    managerRef = new WeakReference<IBridgeManager>(manager);
  }

  @Override
  public void handleMessage(Message msg) {
    String extraData = null;
    Bundle b = msg.getData();
    if (b != null) {
      extraData = b.getString("exception");
    }
    IBridgeManager manager = managerRef.get();
    IBridgeManager.log("receive message:" + IBridgeManager.getMessageName(msg.what));

    BluetoothIBridgeDevice device = (BluetoothIBridgeDevice) msg.obj;
    if (manager != null) {
      IBridgeManager.handleEvent(manager, msg.what, device, extraData);
    }
    super.handleMessage(msg);
  }
}
