package com.quanoto.boluscalculator.helper;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor. The
 * native libraries compute the same CRC over the same record bytes.
 */
public class CRC16 {

	/**
	 * @return the CRC of data in the low 16 bits; "123456789" gives 0x29B1
	 */
	public static int calculateCRC16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}
