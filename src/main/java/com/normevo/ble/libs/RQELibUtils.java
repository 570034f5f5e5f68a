/*
 * Holds shared constants, two mutable static flags and a device list, plus byte, int and hex
 * conversion helpers used by the transfer classes.
 */
package com.normevo.ble.libs;

import java.util.List;

public class RQELibUtils {
	public static final String TAG = RQELibUtils.class.getSimpleName();
	public static final boolean isDebug = false;
	public static final String BROADCAST_NAME = "rq_";
	public static final int COUNT_SCAN = 3;
	public static final int COUNT_CONN = 3;
	public static final int COUNT_CONNMAX = 1;
	public static final long TIME_CONN = 8000L;
	public static final long TIME_SENDDELAY = 150L;
	public static final long TIME_SEND_DELAY = 3500L;
	public static final int STATE_OFF = 10;
	public static boolean isWaitForNotify = false;
	public static boolean isDelGatt = true;
	public static List<RQEDevices> mDevicesList = null;

	public static int Byte2Int(byte value) {
		// Masking drops the sign, so byte 0xFF gives 255 rather than -1.
		return value & 0xFF;
	}

	public static int Bytes2Int(byte[] bytes) {
		int i = 0;
		// Reads the bytes big-endian: {0x01, 0x02} gives 0x0102 = 258. With more than four bytes,
		// the earliest bytes are shifted out.
		for (int j = 0; j < bytes.length; j += 1)
			i = i << 8 | bytes[j] & 0xFF;
		return i;
	}

	public static byte[] Int2Bytes(int value) {
		byte[] result = new byte[2];
		for (int j = 0; j < 2; j += 1) {
			// The subtraction binds before >>>, so j=0 shifts by 8 and j=1 by 0. Only the low 16
			// bits are kept, big-endian: 258 gives {0x01, 0x02}.
			result[j] = (byte) (value >>> 8 - j * 8);
		}
		return result;
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuffer hex = new StringBuffer(bytes.length);
		for (int j = 0; j < bytes.length; j += 1) {
			String digits = Integer.toHexString(bytes[j] & 0xFF);
			// A single hex digit is padded with a leading 0, so 0x0A becomes "0A" and every byte
			// takes two characters.
			if (digits.length() < 2)
				hex.append(0);
			hex.append(digits.toUpperCase());
		}
		return hex.toString();
	}

	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		// With an odd length, the last character is ignored.
		int length = hexString.length() / 2;
		byte[] result = new byte[length];

		char[] chars = hexString.toCharArray();
		for (int j = 0; j < length; j++) {
			int high = "0123456789ABCDEF".indexOf(chars[j * 2]) << 4;
			int low = "0123456789ABCDEF".indexOf(chars[j * 2 + 1]);
			result[j] = (byte) (high | low);
		}
		return result;
	}

	public static byte[] longToByteArray(long value) {
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Writes big-endian: i=0 shifts right by 56 for the top byte, and i=7 shifts by 0 for
			// the lowest.
			result[i] = (byte) ((value >> ((8 * (8 - (i + 1)))) & 0xFF));
		}
		return result;
	}
}
