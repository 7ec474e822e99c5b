package com.quanoto.boluscalculator.helper;

/**
 * Byte forms of the record fields, little-endian as the native records lie in memory.
 */
public class ByteConverter {

	public static byte[] getBytes(byte value) {
		return new byte[] { value };
	}

	public static byte[] getBytes(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/**
	 * A float is given as the bytes of its IEEE-754 bits.
	 */
	public static byte[] getBytes(float value) {
		int bits = Float.floatToRawIntBits(value);
		return new byte[] { (byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24) };
	}

	/**
	 * Callers mask CRCs to 16 bits first, so 0xBEEF gives "0xBEEF".
	 */
	public static String getFormattedString(int value) {
		return String.format("0x%04X", value);
	}
}
