/*
 * Checks the Java record classes on their own: externalizing an input record, when its CRC
 * changes, the compareTo order and the hex form of CRCs.
 */
package com.quanoto.reusable.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	private static AdvRec_Or_HistoryRec_IN record(int year, int month, int day, int hours, int minutes) {
		// Only date, time, carbs and acting time are set, and generateCRC comes last so each test
		// starts from a sealed record.
		AdvRec_Or_HistoryRec_IN rec = new AdvRec_Or_HistoryRec_IN();
		rec.setStartYear((byte) year);
		rec.setStartMonth((byte) month);
		rec.setStartDay((byte) day);
		rec.setStartHours((byte) hours);
		rec.setStartMinutes((byte) minutes);
		rec.setCarbAmount(40f);
		rec.setActingTime((short) 240);
		rec.generateCRC();
		return rec;
	}

	@Test
	public void inputRecordSurvivesExternalizationWithMonthOffsetAndRegeneratedCrc() throws Exception {
		AdvRec_Or_HistoryRec_IN rec = record(13, 4, 5, 8, 32);
		short crc = rec.getCrc();
		rec.setCrc((short) 1); // not in the stream: the reader regenerates it

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			rec.writeExternal(out);
		}
		AdvRec_Or_HistoryRec_IN read = new AdvRec_Or_HistoryRec_IN();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read.readExternal(in);
		}

		// The month written comes back unchanged. The CRC is regenerated from the read fields, so
		// it equals the original rather than the 1 set before writing.
		assertEquals(4, read.getStartMonth());
		assertEquals(crc, read.getCrc());
		// Restores the original CRC on the source so equals compares two records that agree in
		// every field.
		rec.setCrc(crc);
		assertEquals(rec, read);
	}

	@Test
	public void crcCoversEveryChangeOnlyOnceRegenerated() {
		AdvRec_Or_HistoryRec_IN rec = record(13, 4, 5, 8, 32);
		short crc = rec.getCrc();

		rec.setCarbAmount(41f);
		// Setters leave the CRC as it was; only generateCRC brings it up to date.
		assertEquals(crc, rec.getCrc());
		rec.generateCRC();
		assertNotEquals(crc, rec.getCrc());
	}

	@Test
	public void compareToOrdersByDateAndTime() {
		AdvRec_Or_HistoryRec_IN rec = record(13, 4, 5, 8, 32);

		// Year, month, day, hour and minute are compared in that order, a later field counting
		// only when all earlier ones are equal; so year 14 sorts later even with month 0 and day
		// 1.
		assertTrue(rec.compareTo(record(14, 0, 1, 0, 0)) < 0);
		assertTrue(rec.compareTo(record(13, 3, 30, 23, 59)) > 0);
		assertTrue(rec.compareTo(record(13, 4, 6, 0, 0)) < 0);
		assertTrue(rec.compareTo(record(13, 4, 5, 7, 59)) > 0);
		assertTrue(rec.compareTo(record(13, 4, 5, 8, 33)) < 0);
		AdvRec_Or_HistoryRec_IN sameMinute = record(13, 4, 5, 8, 32);
		sameMinute.setCarbAmount(10f);
		// Fields other than date and time, such as carbs, do not affect compareTo.
		assertEquals(0, rec.compareTo(sameMinute));
	}

	@Test
	public void hexCrcStringsMaskTheSign() {
		AdvRec_OUT out = new AdvRec_OUT();
		out.setCrc((short) 0xBEEF);
		// As Java shorts these values are negative; 0xBEEF and 0x8001 wrap below zero too. The
		// strings show them masked to 16 bits, so −1 prints as 0xFFFF.
		out.setCalculated_crc((short) -1);
		AdvRec_Or_HistoryRec_IN in = new AdvRec_Or_HistoryRec_IN();
		in.setCrc((short) 0x8001);

		assertEquals("0xBEEF", out.getHexFormattedPassedCrc());
		assertEquals("0xFFFF", out.getHexFormattedCalculatedCrc());
		assertEquals("0x8001", in.getHexFormattedCrc());
	}
}
