/*
 * Records which side opened a connection: forward for outgoing attempts, backward for accepted
 * sockets.
 */
package com.galsadex.bluetooth.ibridge;

enum Direction {
  DIRECTION_NONE, DIRECTION_FORWARD, DIRECTION_BACKWARD
}
