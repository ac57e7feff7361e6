/*
 * Builds one frame in the shared static buffer in the format PacketParser reads: 0xAF 0xFA, type,
 * little-endian length, then payload. Afterwards length holds the frame's byte count.
 */
package com.galsadex.framing;

public class PacketWriter {
  public static byte[] buffer = new byte[65536 + 5];
  public static int length    = 0;

  /**
   * Payloads over 65535 bytes are cut to 65535; a null or empty payload leaves length at 0 and
   * writes nothing.
   */
  public static synchronized void writePacket(int type, byte[] payload,
      int payloadLength) {
    int payloadLen = 0;
    length = 0;
    if ((payload != null) && (payloadLength > 0)) {
      payloadLen = Math.min(payloadLength, 65535);
      buffer[0] = (byte) 0xAF;
      buffer[1] = (byte) 0xFA;
      buffer[2] = (byte) (type & 0xFF);
      buffer[3] = (byte) (payloadLen & 0xFF);// low byte
      buffer[4] = (byte) ((payloadLen & 0xFF00) >> 8);// high byte
      System.arraycopy(payload, 0, buffer, 5, payloadLen);
      length = payloadLen + 5;
    }
  }
}
