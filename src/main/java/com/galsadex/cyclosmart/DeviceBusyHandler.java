/*
 * Handles message 0, whose object is a BluetoothIBridgeDevice, by sending packet type 0xD3 with
 * one zero byte through the service's bridge; other message codes are ignored.
 */
package com.galsadex.cyclosmart;

import android.os.Handler;
import android.os.Message;

import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.galsadex.cyclosmart.util.Logger;
import com.galsadex.framing.PacketWriter;

class DeviceBusyHandler extends Handler {
	final BleService service;
	
	DeviceBusyHandler(BleService service) {
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 0: {
			BluetoothIBridgeDevice device = (BluetoothIBridgeDevice) msg.obj;
			byte[] data = new byte[1];
			data[0] = 0;
			PacketWriter.writePacket(0xD3, data, data.length);
			// The packet is already built in PacketWriter's shared buffer, so a null bridge, null
			// device or disconnected device only skips the send.
			if(service.bridge != null && device != null) {
				if(device.isConnected()) {
					Logger.log("Bridge+++++MSG_DEVICE_BUSY", "MSG_DEVICE_BUSY");
					service.bridge.send(device, PacketWriter.buffer, PacketWriter.length);
				}
			}
			break;
		}
		default:
			break;
		}
	}
}
