/*
 * Extracts frames from a byte stream that arrives in chunks of any size: 0xAF 0xFA, a type byte, a
 * little-endian 16-bit length and that many payload bytes. Each read method hands on to the next
 * while bytes remain, and state records where feed resumes on the next chunk. A finished packet
 * goes to the listener in the shared payload buffer, and bytes after it are copied and fed again.
 */
package com.galsadex.framing;

public class PacketParser {
  /**
   * Skips bytes until the first 0xAF; if the chunk ends first, all scanned bytes are discarded,
   * and an empty remainder does nothing at all.
   */
  private void scanSyncWord(byte[] data, int position, int len) {
    int pos = position;
    if (pos < len) {
      int tempByte = (data[pos++]) & 0xff;
      while ((tempByte & 0xff) != 0xAF) {
        if (pos >= len) {
          reset();
          return;
        }
        tempByte = (data[pos++]) & 0xff;
      }
      state = ParseState.STATE_SYNC_WORD2;
      checkSyncWord2(data, pos, len);
    }
  }

  private void checkSyncWord2(byte[] data, int position, int len) {
    int pos = position;
    if (pos >= len) {
      reset();
      return;
    }
    int byte2 = (data[pos]) & 0xff;
    if (byte2 != 0xFA) {
      // not a sync word pair: start over and search again from this byte
      reset();
      // For AF AF FA, the second AF fails this check and is then rescanned as the start of the
      // pair.
      scanSyncWord(data, position, len);
      return;
    }
    state = ParseState.STATE_TYPE;
    pos++;
    readType(data, pos, len);
  }

  private void readType(byte[] data, int position, int len) {
    int pos = position;
    if (pos >= len) {
      reset();
      return;
    }
    // length is cleared here because readLengthHigh adds the high byte to it.
    type = (data[pos]) & 0xff;
    length = 0;
    state = ParseState.STATE_LENGTH;
    pos++;
    readLengthLow(data, pos, len);
  }

  private void readLengthLow(byte[] data, int position, int len) {
    int pos = position;
    if (pos >= len) {
      reset();
      return;
    }
    length = (data[pos]) & 0xff;
    state = ParseState.STATE_LENGTH2;
    pos++;
    readLengthHigh(data, pos, len);
  }

  private void readLengthHigh(byte[] data, int position, int len) {
    int pos = position;
    if (pos >= len) {
      reset();
      return;
    }
    // Low byte 0x34 then high byte 0x12 give 0x1234, or 4660; the maximum 65535 fits the
    // 65536-byte payload array.
    length += (data[pos] & 0xff) << 8;
    payloadPos = 0;
    state = ParseState.STATE_DATA;
    pos++;
    readPayload(data, pos, len);
  }

  private void readPayload(byte[] data, int position, int len) {
    int pos = position;
    // Copies as many bytes as the chunk holds and the packet still needs; if the chunk runs out
    // first, state stays STATE_DATA and the next feed continues at payloadPos.
    int remaining = Math.min(len - pos, length - payloadPos);
    if (remaining > 0) {
      System.arraycopy(data, pos, payload, payloadPos, remaining);
      payloadPos += remaining;
      pos += remaining;
    }
    // A length of 0 delivers an empty packet at once.
    if (payloadPos >= length) {
      state = ParseState.STATE_SYNC_WORD1;
      payloadPos = 0;
      if (listener != null) {
        // payload is overwritten by the next packet, so the listener must copy anything it keeps.
        listener.onPacket(type, payload, length);
      }
      reset();
    }
    if (pos < len) {
      // parse the bytes left after this packet
      byte[] newBuffer = new byte[65536];
      // Example: AF FA 01 02 00 11 22 33 delivers type 1 with 11 22, then 33 is fed again as a
      // fresh chunk.
      int newLen = len - pos;
      System.arraycopy(data, pos, newBuffer, 0, newLen);
      feed(newBuffer, newLen);
    }
  }

  /**
   * Drops any partial packet and returns to searching for 0xAF; runs after each packet and
   * whenever a header reader reaches the end of a chunk.
   */
  public void reset() {
    state = ParseState.STATE_SYNC_WORD1;
    type = 0;
    length = 0;
    payloadPos = 0;
  }

  public PacketParser(PacketListener listener) {
    this.listener = listener;
    state = ParseState.STATE_SYNC_WORD1;
    type = 0;
    length = 0;
    payload = new byte[65536];
    payloadPos = 0;
  }

  /**
   * Reads only the first len bytes of data, continuing from the state the previous call left.
   */
  public void feed(byte[] data, int len) {
    switch (state) {
    case STATE_SYNC_WORD1:
      scanSyncWord(data, 0, len);
      break;
    case STATE_SYNC_WORD2:
      checkSyncWord2(data, 0, len);
      break;
    case STATE_TYPE:
      readType(data, 0, len);
      break;
    case STATE_LENGTH:
      readLengthLow(data, 0, len);
      break;
    case STATE_LENGTH2:
      readLengthHigh(data, 0, len);
      break;
    case STATE_DATA:
      readPayload(data, 0, len);
      break;
    default:
      break;
    }
  }

  private PacketListener listener;
  private ParseState     state;
  private int            type;
  private int            length;
  private byte[]         payload;
  private int            payloadPos;
}
