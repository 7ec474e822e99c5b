/*
 * Runs the bolus calculator from start to finish, as an app would. It registers a listener that
 * prints each per-instance event and runs the regression self-test. It then loads a history record
 * and a current record, prints the recommended meal, correction and total bolus, and swaps in a
 * hypo-range reading to print a carbohydrate suggestion. Last, it passes a record edited after its
 * CRC was generated and prints the LibraryException that follows. Every record comes from the
 * helper, which seals it with a CRC, so any later setter call needs a fresh generateCRC before the
 * record is handed over.
 */
import com.pelnorel.algorithms.boluscalculator.BolusCalculator;
import com.pelnorel.algorithms.boluscalculator.RuntimeListener;
import com.pelnorel.algorithms.boluscalculator.exceptions.LibraryException;
import com.quanoto.reusable.application.AdvRec_OUT;
import com.quanoto.reusable.application.AdvRec_Or_HistoryRec_IN;

/**
 * Example of the library as an app calls it. Run after the build, from the project folder:
 * java -Djava.library.path=target/native -cp target/classes example/BolusAdvice.java
 */
public class BolusAdvice {

	public static void main(String[] args) throws Exception {
		BolusCalculator calculator = new BolusCalculator();
		// Each callback carries the number of the library instance that raised it, so one
		// calculator call can print more than one line.
		calculator.addRuntimeListener(new RuntimeListener() {
			public void recommendedTotalBolusComputed(int instance) { event("recommended total bolus computed", instance); }
			public void carbohydrateSuggestionComputed(int instance) { event("carbohydrate suggestion computed", instance); }
			public void bolusAdviceCurrentRecordSet(int instance) { event("current record set", instance); }
			public void bolusAdviceHistoryRecordSet(int instance) { event("history record set", instance); }
			public void bolusAdviceHistoryRecordReset(int instance) { event("history records reset", instance); }
			public void bolusAdviceCurrentRecordReset(int instance) { event("current record reset", instance); }
		});

		// Runs before any record is set; main declares throws Exception, so a failure here ends
		// the run before any advice is printed.
		calculator.performRegressionTest();
		System.out.println("Regression self-test passed, library " + calculator.getVersionName());

		// 45 minutes ago: 50 g eaten and a 2 U correction confirmed
		AdvRec_Or_HistoryRec_IN history = record(7, 47, AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CARB_AMOUNT
				| AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CORRECTION_BOLUS_VALID, 0f, 50f);
		history.setConfirmedCorrectionBolus(2f);
		history.setOffsetTime((short) 30);
		// From 7:47 to 8:32 is 45 minutes, which is 15 minutes past the 30-minute offset and well
		// inside the 180-minute acting time.
		history.setActingTime((short) 180);
		// Needed again because the three setters above changed the record after the helper sealed
		// it; without this, the record would fail like the edited one at the end.
		history.generateCRC();
		// History goes in first, because a current record older than the latest history record is
		// refused.
		calculator.setBolusAdviceHistoryRecords(history);

		// now: bG 250 mg/dL and 40 g to eat
		calculator.setBolusAdviceCurrentRecord(record(8, 32, AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CONCENTRATION
				| AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CARB_AMOUNT, 250f, 40f));
		// One output record serves both computations; each compute call writes its results into
		// it.
		AdvRec_OUT out = new AdvRec_OUT();
		calculator.computeRecommendedTotalBolus(out);
		System.out.printf("Meal bolus %.2f U, correction bolus %.2f U, total bolus %.2f U%n",
				out.getRecommendedMealBolus(), out.getRecommendedCorrectionBolus(), out.getRecommendedTotalBolus());

		// a hypo reading of 55 mg/dL
		AdvRec_Or_HistoryRec_IN hypo = record(8, 40, AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CONCENTRATION, 55f, 0f);
		// A record with this flag is refused by computeRecommendedTotalBolus, so the carbohydrate
		// suggestion is asked for instead.
		hypo.setTestFlags(AdvRec_Or_HistoryRec_IN.TEST_FLAG_HYPO_RANGE);
		hypo.generateCRC();
		calculator.setBolusAdviceCurrentRecord(hypo);
		calculator.computeCarbohydrateSuggestion(out);
		System.out.printf("Carbohydrate suggestion %.1f g%n", out.getCarbSuggestion());

		// a record changed after its CRC was generated
		AdvRec_Or_HistoryRec_IN changed = record(8, 45, AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CARB_AMOUNT, 0f, 30f);
		// The helper already generated the CRC, so after this change the stored CRC no longer
		// matches the fields and the next call throws instead of storing the record.
		changed.setCarbAmount(60f);
		try {
			calculator.setBolusAdviceCurrentRecord(changed);
		} catch (LibraryException e) {
			// getErrorCode maps the library's numeric return code to an enum, and its description
			// is printed next to it.
			System.out.println("LibraryException " + e.getErrorCode() + ": " + e.getErrorCode().getDescription());
		}
	}

	private static void event(String what, int instance) {
		System.out.println("  [instance " + instance + "] " + what);
	}

	/** 2013-11-05 at the given time, targets 80 to 140 mg/dL, 1.5 U per 45 mg/dL, 1 U per 12 g. */
	private static AdvRec_Or_HistoryRec_IN record(int hours, int minutes, int contents, float bG, float carbs) {
		// Every record shares these targets, ratios, snack limit and meal rise; only time,
		// contents flags, bG and carbs vary. generateCRC runs last so the CRC covers all fields.
		AdvRec_Or_HistoryRec_IN rec = new AdvRec_Or_HistoryRec_IN();
		rec.setStartYear((byte) 13);
		rec.setStartMonth((byte) 10);
		rec.setStartDay((byte) 5);
		rec.setStartHours((byte) hours);
		rec.setStartMinutes((byte) minutes);
		rec.setRecordContents((short) contents);
		rec.setConcentration(bG);
		rec.setCarbAmount(carbs);
		rec.setbGLowerTarget(80f);
		rec.setbGUpperTarget(140f);
		rec.setInsulinSensitivityInsulin(1.5f);
		rec.setInsulinSensitivitybG(45f);
		rec.setCarbRatioInsulin(1f);
		rec.setCarbRatioCarb(12f);
		rec.setSnackLimit(20f);
		rec.setMealRise(60f);
		rec.generateCRC();
		return rec;
	}
}
