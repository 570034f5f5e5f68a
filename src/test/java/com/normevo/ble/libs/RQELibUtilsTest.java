/*
 * Checks RQELibUtils' byte, int, hex and long conversions against fixed values.
 */
package com.normevo.ble.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RQELibUtilsTest {

	@Test
	public void bytesAndHexConvertAsTheCommentsSay() {
		assertEquals(255, RQELibUtils.Byte2Int((byte) 0xFF));
		assertEquals(258, RQELibUtils.Bytes2Int(new byte[] { 0x01, 0x02 }));
		// Only the last four bytes count, so five bytes give 0x02030405.
		assertEquals(0x02030405, RQELibUtils.Bytes2Int(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05 }));
		// Only the low two bytes are kept: 0xAB1234 gives 12 34.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, RQELibUtils.Int2Bytes(0xAB1234));
		assertEquals("0AFF", RQELibUtils.bytesToHexString(new byte[] { 0x0A, (byte) 0xFF }));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, RQELibUtils.hexStringToBytes("0aFf"));
		// An odd-length string loses its last digit: 123 gives the single byte 0x12.
		assertArrayEquals(new byte[] { 0x12 }, RQELibUtils.hexStringToBytes("123"));
		assertNull(RQELibUtils.hexStringToBytes(""));
		assertNull(RQELibUtils.hexStringToBytes(null));
		assertArrayEquals(new byte[] { 0x01, 0, 0, 0, 0, 0, 0x02, (byte) 0x80 },
				RQELibUtils.longToByteArray(0x0100000000000280L));
	}
}
