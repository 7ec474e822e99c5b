/*
 * Drives BolusCalculator through its public calls against the native libraries. It checks advice
 * numbers, error codes, listener order and the cross-check between the two library instances.
 * Records come from three helpers: record seals a record with fixed targets and ratios, history
 * adds a confirmed correction with its timing, and hypo flags a low reading; each regenerates the
 * CRC after its last change. The native records outlive any one BolusCalculator object, as the
 * fresh BolusCalculatorJNI1 in the disagreeing-instances test shows, so setUp resets them first.
 */
package com.pelnorel.algorithms.boluscalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pelnorel.algorithms.boluscalculator.exceptions.BolusCalculatorException.LibraryErrorCode;
import com.pelnorel.algorithms.boluscalculator.exceptions.LibraryException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyOutputException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyReturnCodeException;
import com.quanoto.reusable.application.AdvRec_OUT;
import com.quanoto.reusable.application.AdvRec_Or_HistoryRec_IN;
import com.quanoto.reusable.application.BolusCalculatorJNI1;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class BolusCalculatorTest {

	private BolusCalculator calculator;

	@Before
	public void setUp() {
		calculator = new BolusCalculator();
		// Clears records left in the native instances by an earlier test; the history-order and
		// current-after-history checks would otherwise see them.
		calculator.reset();
	}

	/** 2013-11-05 at the given time, targets 90 to 130, 1 U per 40 mg/dL and per 10 g. */
	static AdvRec_Or_HistoryRec_IN record(int hours, int minutes, int contents, float bG, float carbs) {
		AdvRec_Or_HistoryRec_IN rec = new AdvRec_Or_HistoryRec_IN();
		rec.setStartYear((byte) 13);
		rec.setStartMonth((byte) 10);
		rec.setStartDay((byte) 5);
		rec.setStartHours((byte) hours);
		rec.setStartMinutes((byte) minutes);
		rec.setRecordContents((short) contents);
		rec.setConcentration(bG);
		rec.setCarbAmount(carbs);
		rec.setbGLowerTarget(90f);
		rec.setbGUpperTarget(130f);
		rec.setInsulinSensitivityInsulin(1f);
		rec.setInsulinSensitivitybG(40f);
		rec.setCarbRatioInsulin(1f);
		rec.setCarbRatioCarb(10f);
		rec.setSnackLimit(20f);
		rec.setMealRise(50f);
		rec.generateCRC();
		return rec;
	}

	/** A meal of 60 g and a confirmed correction of 2 U, acting 30 + 120 minutes. */
	static AdvRec_Or_HistoryRec_IN history(int hours, int minutes) {
		// With a 30-minute offset and 120 minutes acting, the record stops acting 150 minutes
		// after its start; the tests pick current times inside or past that window.
		AdvRec_Or_HistoryRec_IN rec = record(hours, minutes,
				AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CARB_AMOUNT | AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CORRECTION_BOLUS_VALID, 0f, 60f);
		rec.setConfirmedCorrectionBolus(2f);
		rec.setOffsetTime((short) 30);
		rec.setActingTime((short) 120);
		// Regenerated because the correction and timing were set after record sealed it.
		rec.generateCRC();
		return rec;
	}

	static AdvRec_Or_HistoryRec_IN hypo(float bG) {
		AdvRec_Or_HistoryRec_IN rec = record(8, 32, AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CONCENTRATION, bG, 0f);
		rec.setTestFlags(AdvRec_Or_HistoryRec_IN.TEST_FLAG_HYPO_RANGE);
		// Resealed because the flag was set after record generated the CRC.
		rec.generateCRC();
		return rec;
	}

	private static LibraryErrorCode errorOf(ThrowingRunnable call) {
		// Returns the error code of the expected LibraryException; assertThrows fails the test if
		// nothing is thrown or another type is.
		return assertThrows(LibraryException.class, call).getErrorCode();
	}

	@Test
	public void regressionSelfTestPassesAndVersionIsFixed() throws Exception {
		calculator.performRegressionTest();
		assertEquals("v01.00", calculator.getVersionName());
		assertEquals(1, calculator.getVersionCode());
	}

	@Test
	public void recommendedBolusCountsActiveHistory() throws Exception {
		// One hour after the history record: 30 minutes past its offset, 3/4 of it still acts.
		calculator.setBolusAdviceHistoryRecords(history(7, 32));
		calculator.setBolusAdviceCurrentRecord(record(8, 32, 3, 250f, 30f));
		AdvRec_OUT out = new AdvRec_OUT();
		calculator.computeRecommendedTotalBolus(out);

		// The asserted numbers fit this arithmetic. The target 110 is the midpoint of 90 and 130.
		// Three quarters of the meal rise 50 is 37.5, and three quarters of 2 U at 40 mg/dL per U
		// is 60. Then 110 + 37.5 + 60 = 207.5, and adding the meal rise 50 gives 257.5. Next, 250
		// − 207.5 = 42.5 mg/dL, which is 1.0625 U at 40 mg/dL per U. Finally, 30 g at 10 g per U
		// is 3 U.
		assertEquals(110f, out.getCurrentTarget(), 0f);
		assertEquals(37.5f, out.getCorrectionMealIncrease(), 0f);
		assertEquals(60f, out.getCorrectionDeltabG(), 0f);
		assertEquals(207.5f, out.getCurrentlyAllowedbG(), 0f);
		assertEquals(257.5f, out.getMaxAllowedbG(), 0f);
		assertEquals(42.5f, out.getCurrentDeltabG(), 0f);
		assertEquals(1.0625f, out.getRecommendedCorrectionBolus(), 0f);
		assertEquals(3f, out.getRecommendedMealBolus(), 0f);
		assertEquals(4.0625f, out.getRecommendedTotalBolus(), 0f);
		assertEquals(0x3F7, out.getRecordContents());
		// Regenerating the CRC over the received fields must give the CRC passed back with them.
		out.generateCRC();
		assertEquals(out.getHexFormattedCalculatedCrc(), out.getHexFormattedPassedCrc());
	}

	@Test
	public void hypoRecordGetsCarbSuggestion() throws Exception {
		calculator.setBolusAdviceCurrentRecord(hypo(50f));
		AdvRec_OUT out = new AdvRec_OUT();
		calculator.computeCarbohydrateSuggestion(out);

		// (110 - 50) / 40 U, times 10 g per U
		assertEquals(15f, out.getCarbSuggestion(), 0f);
		// −60 is the reading 50 minus the target 110, and no bolus comes with a carbohydrate
		// suggestion.
		assertEquals(-60f, out.getCurrentDeltabG(), 0f);
		assertEquals(0, out.getRecommendedTotalBolus(), 0f);
		assertEquals(0x3F8, out.getRecordContents());
	}

	@Test
	public void resetDropsCurrentAndHistoryRecords() throws Exception {
		calculator.setBolusAdviceHistoryRecords(history(8, 0));
		calculator.setBolusAdviceCurrentRecord(hypo(50f));
		// Drops both records in both instances; the lines below show each one is gone.
		calculator.reset();

		// The history record at 8:00 is gone, so one at 7:00 is no longer out of order.
		calculator.setBolusAdviceHistoryRecords(history(7, 0));
		calculator.reset();
		// With no current record left, asking for a suggestion fails with an invalid-record-type
		// code.
		assertEquals(LibraryErrorCode.BC_INVALID_REC_TYPE_CARB_SUG, errorOf(() -> calculator.computeCarbohydrateSuggestion(new AdvRec_OUT())));
	}

	@Test
	public void listenersHearEachInstanceInTurnUntilRemoved() throws Exception {
		final List<String> events = new ArrayList<>();
		RuntimeListener listener = new RuntimeListener() {
			public void recommendedTotalBolusComputed(int instance) { events.add("total" + instance); }
			public void carbohydrateSuggestionComputed(int instance) { events.add("carbs" + instance); }
			public void bolusAdviceCurrentRecordSet(int instance) { events.add("current" + instance); }
			public void bolusAdviceHistoryRecordSet(int instance) { events.add("history" + instance); }
			public void bolusAdviceHistoryRecordReset(int instance) { events.add("historyReset" + instance); }
			public void bolusAdviceCurrentRecordReset(int instance) { events.add("currentReset" + instance); }
		};
		calculator.addRuntimeListener(listener);
		calculator.setBolusAdviceHistoryRecords(history(8, 0));
		calculator.setBolusAdviceCurrentRecord(hypo(50f));
		calculator.computeCarbohydrateSuggestion(new AdvRec_OUT());
		// This request fails, yet total1 and total2 still appear below, so events fire even when
		// the call ends in a LibraryException.
		errorOf(() -> calculator.computeRecommendedTotalBolus(new AdvRec_OUT()));
		calculator.reset();
		calculator.removeRuntimeListener(listener);
		calculator.reset();

		// Each call reaches instance 1 then instance 2. A reset reports the current record before
		// the history for each instance, and the second reset, after the listener is removed, adds
		// nothing.
		assertEquals(List.of("history1", "history2", "current1", "current2", "carbs1", "carbs2", "total1", "total2",
				"currentReset1", "historyReset1", "currentReset2", "historyReset2"), events);
	}

	@Test
	public void libraryErrorsRaiseLibraryException() throws Exception {
		AdvRec_Or_HistoryRec_IN stale = record(8, 32, 3, 250f, 30f);
		// The carbs change after generateCRC, so the stored CRC is stale and the record is refused
		// as corrupt.
		stale.setCarbAmount(31f);
		assertEquals(LibraryErrorCode.BC_CORRUPT_INPUT_REC_SET_ADV_REC, errorOf(() -> calculator.setBolusAdviceCurrentRecord(stale)));

		calculator.setBolusAdviceCurrentRecord(hypo(50f));
		// A hypo-flagged current record cannot yield a total bolus.
		assertEquals(LibraryErrorCode.BC_INVALID_REC_TYPE_TOTAL_BOLUS, errorOf(() -> calculator.computeRecommendedTotalBolus(new AdvRec_OUT())));

		calculator.setBolusAdviceHistoryRecords(history(8, 0));
		// History records must arrive in time order, so 7:00 after 8:00 is refused.
		assertEquals(LibraryErrorCode.BC_HISTORY_REC_OUT_OF_ORDER, errorOf(() -> calculator.setBolusAdviceHistoryRecords(history(7, 0))));
		// A current record at 7:59 is older than the 8:00 history record.
		assertEquals(LibraryErrorCode.BC_CURRENT_REC_OLDER_THAN_HIST_REC, errorOf(() -> calculator.setBolusAdviceCurrentRecord(record(7, 59, 1, 100f, 0f))));
	}

	@Test
	public void disagreeingInstancesRaiseRedundancyExceptions() throws Exception {
		calculator.setBolusAdviceCurrentRecord(record(8, 32, 3, 250f, 30f));
		// A history record that reaches instance 1 only.
		new BolusCalculatorJNI1().SetBolusAdviceHistoryRecords(history(7, 32));
		// Only instance 1 holds the history, so the two outputs differ and the calculator throws
		// RedundancyOutputException instead of returning either.
		assertThrows(RedundancyOutputException.class, () -> calculator.computeRecommendedTotalBolus(new AdvRec_OUT()));

		// The reset reaches instance 1 too, so the next case starts with both instances equal
		// again.
		calculator.reset();
		calculator.setBolusAdviceCurrentRecord(record(8, 32, 3, 250f, 30f));
		new BolusCalculatorJNI1().SetBolusAdviceHistoryRecords(history(5, 0)); // no longer active
		// A history starting at 5:00 stopped acting at 7:30, before the 8:32 current record.
		// Instance 1 reports an error for it while instance 2, without it, reports none, and the
		// exception carries both codes.
		RedundancyReturnCodeException e = assertThrows(RedundancyReturnCodeException.class, () -> calculator.computeRecommendedTotalBolus(new AdvRec_OUT()));
		assertEquals(LibraryErrorCode.BC_DEACTIVE_HIST_REC_CORR_DELTA_BG, e.getReturnCode1());
		assertEquals(LibraryErrorCode.BC_NO_ERRORS, e.getReturnCode2());
	}

	@Test
	public void verifyCodeSpaceCrcChecksTheLibraryFile() throws Exception {
		CRC32 crc = new CRC32();
		// The library file's CRC-32 is computed in Java and passed to the native check; the cast
		// keeps the low 32 bits of the long value.
		crc.update(Files.readAllBytes(Paths.get("target/native/libBCC1.so")));
		BolusCalculatorJNI1 jni = new BolusCalculatorJNI1();

		// A matching CRC returns 0; a wrong CRC and null each return a different nonzero code.
		assertEquals(0, jni.VerifyCodeSpaceCrc((int) crc.getValue()));
		assertEquals(18, jni.VerifyCodeSpaceCrc((int) crc.getValue() + 1));
		assertEquals(1, jni.VerifyCodeSpaceCrc(null));
	}
}
