/*
 * Tests PacketParser, which cuts raw reads into frames of 0xAF 0xFA, a type byte, a 16-bit
 * little-endian length and the payload, calling back once per frame, and PacketWriter, whose
 * static buffer and length hold the last frame it built. The parser and the list are instance
 * fields, so packets collect across the feed calls of one test only.
 */
package com.galsadex.framing;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FramingTest {
	private final List<String> packets = new ArrayList<>();
	/**
	 * Keeps only the first length bytes, as only those belong to the packet.
	 */
	private final PacketParser parser = new PacketParser(
			(type, payload, length) -> packets.add(Integer.toHexString(type) + Arrays.toString(Arrays.copyOf(payload, length))));

	/**
	 * Turns ints into bytes so values such as 0xAF can be written without casts.
	 */
	private void feed(int... bytes) {
		byte[] data = new byte[bytes.length];
		for(int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		parser.feed(data, data.length);
	}

	@Test
	public void parserJoinsSplitPayloadsAndSplitsJoinedFrames() {
		// The length 3, 0 reads as 3, so the payload 1 of this read and 2, 3 of the next make one
		// packet, and the rest of that read is a second frame.
		feed(0xAF, 0xFA, 0x81, 3, 0, 1);
		feed(2, 3, 0xAF, 0xFA, 0x82, 1, 0, 9);
		assertEquals(Arrays.asList("81[1, 2, 3]", "82[9]"), packets);
	}

	@Test
	public void parserSkipsNoiseAndDropsCutHeaders() {
		// The 0 and the 0xAF followed by 0x11 are skipped until a full 0xAF 0xFA header.
		feed(0, 0xAF, 0x11, 0xAF, 0xFA, 0x83, 1, 0, 7);
		// Only the payload may span reads: a header cut at the end of a read is dropped.
		feed(0xAF, 0xFA, 0x84);
		// With the cut header dropped, these bytes are skipped as noise.
		feed(1, 0, 5);
		// A zero length still yields a packet, with an empty payload.
		feed(0xAF, 0xFA, 0x85, 0, 0);
		assertEquals(Arrays.asList("83[7]", "85[]"), packets);
	}

	@Test
	public void writerFramesPayloadWithLittleEndianLength() {
		PacketWriter.writePacket(0x90, new byte[300], 300);
		// 5 header bytes plus the 300-byte payload give 305; 300 is 0x012C, written low byte 0x2C
		// first, then 0x01.
		assertEquals(305, PacketWriter.length);
		assertArrayEquals(new byte[] { (byte) 0xAF, (byte) 0xFA, (byte) 0x90, 0x2C, 0x01 }, Arrays.copyOf(PacketWriter.buffer, 5));
		// The length field holds what is written, up to its 16 bits.
		PacketWriter.writePacket(0x90, new byte[65536], 65536);
		assertEquals(PacketWriter.length - 5, (PacketWriter.buffer[3] & 0xFF) | (PacketWriter.buffer[4] & 0xFF) << 8);
		// A null payload leaves length at 0: no frame at all, not an empty one.
		PacketWriter.writePacket(0x90, null, 0);
		assertEquals(0, PacketWriter.length);
	}
}
