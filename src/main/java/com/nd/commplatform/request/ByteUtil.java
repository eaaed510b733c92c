package com.nd.commplatform.request;

/**
 * Little-endian conversions of the packet header numbers.
 */
public class ByteUtil {

	public static byte[] toLittleEndianBytes(short value) {
		// Low byte first: 0x1234 gives {0x34, 0x12}.
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static byte[] toLittleEndianBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static short readLittleEndianShort(byte[] bytes) {
		// & 0xFF stops sign extension of each byte; only the first two bytes are read.
		return (short) ((bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8));
	}

	public static int readLittleEndianInt(byte[] bytes) {
		// {0x78, 0x56, 0x34, 0x12} reads as 0x12345678; only the first four bytes are used.
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
	}
}
