package com.galsadex.framing;

/**
 * Order follows the layout PacketWriter produces: two sync bytes, type, length low, length high,
 * payload.
 */
enum ParseState {
  /*
   * States of the state machine that extracts the payload from incoming data.
   */
  STATE_SYNC_WORD1, // Searching for sync word 1, which is 175 (dec) or 0xAF
                    // (hex)
  STATE_SYNC_WORD2, // Found sync word 1, waiting for sync word 2, which is 250
                    // (dec) or 0xFA (hex)
  STATE_TYPE, // Found sync word 2, next byte is type of data
  STATE_LENGTH, // Next byte is the low byte of data length
  STATE_LENGTH2, // Next byte is the high byte of data length
  STATE_DATA
  // All data hereafter until the byte count reached the length is assumed to be
  // payload
}
