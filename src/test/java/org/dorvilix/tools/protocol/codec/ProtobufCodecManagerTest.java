/*
 * Checks that the two ProtobufCodecManager classes, the one in this package and the one in the
 * common protobuf package, produce the same frame. A frame is a varint length prefix followed by
 * the protobuf body. Each decoder must read the other's frames and must return null, not throw,
 * when the frame is missing bytes.
 */
package org.dorvilix.tools.protocol.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.google.protobuf.StringValue;

public class ProtobufCodecManagerTest {

	@Test
	public void bothCodecsWriteVarintPrefixAndReadWholeFramesOnly() throws Exception {
		StringValue message = StringValue.of(new String(new char[200]).replace('\0', 'x'));
		// A 200-character string encodes to 203 bytes: one tag byte, a two-byte length of 200, and
		// the 200 characters.
		byte[] body = message.toByteArray();
		// 203 bytes of body need a 2-byte varint prefix: 0xCB 0x01.
		byte[] frame = ProtobufCodecManager.encoder(message);
		assertEquals(body.length + 2, frame.length);
		assertEquals((byte) (0x80 | (body.length & 0x7F)), frame[0]);
		assertEquals((byte) (body.length >> 7), frame[1]);
		assertArrayEquals(body, Arrays.copyOfRange(frame, 2, frame.length));
		assertArrayEquals(frame, com.yuntongxun.common.protobuf.ProtobufCodecManager.encoder(message));

		assertEquals(message, ProtobufCodecManager.decoder(StringValue.getDefaultInstance(), frame));
		assertEquals(message, com.yuntongxun.common.protobuf.ProtobufCodecManager.decoder(StringValue.getDefaultInstance(), frame));

		// Dropping the last byte leaves the prefix claiming 203 bytes while only 202 follow.
		byte[] cut = Arrays.copyOf(frame, frame.length - 1);
		assertNull(ProtobufCodecManager.decoder(StringValue.getDefaultInstance(), cut));
		assertNull(com.yuntongxun.common.protobuf.ProtobufCodecManager.decoder(StringValue.getDefaultInstance(), cut));
	}
}
