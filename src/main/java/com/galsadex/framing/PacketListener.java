/*
 * Receives each complete packet: its type byte, the parser's reused payload buffer and the count
 * of valid payload bytes.
 */
package com.galsadex.framing;

public abstract interface PacketListener {
  public abstract void onPacket(int type, byte[] payload, int length);
}
