package com.pelnorel.algorithms.boluscalculator;

import com.pelnorel.algorithms.boluscalculator.exceptions.LibraryException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyInputException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyOutputException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyReturnCodeException;
import com.pelnorel.algorithms.boluscalculator.exceptions.SelfTestException;
import com.quanoto.reusable.application.AdvRec_OUT;
import com.quanoto.reusable.application.AdvRec_Or_HistoryRec_IN;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * This class contains a self test for verifying the functionality of
 * {@link BolusCalculator#computeCarbohydrateSuggestion(AdvRec_OUT)} and 
 * {@link BolusCalculator#computeRecommendedTotalBolus(AdvRec_OUT)}.
 * <p>
 * To use this class set the context of the test at first.
 * <p>
 * To run the test call {@link SelfTest#execute(BolusCalculator)}. This method will try to
 * execute the tests.
 */
class ValuesTest extends SelfTest {
	
	// Delta for tolerated difference, in resolution of the value.
	private static final Float PRECISION_DELTA = 0.001f;
	/**
	 * Raw resource holding the XML test cases; it is opened and parsed again on every execute
	 * call.
	 */
	private final int testResourceId;

	/**
	 * Create a new instance of {@link ValuesTest}.
	 * 
	 * @param testResourceId - resource id of the test file 
	 *  see {@link R.raw}
	 */
	public ValuesTest(int testResourceId) {
		this.testResourceId = testResourceId;
	}

	@Override
	void execute(final BolusCalculator bolusCalculator) throws SelfTestException {
		// Checked before parsing because getTestObject reads the resources through the context.
		if(getContext() == null) {
			throw new NullPointerException("Context of test not set!");
		}

		BCA_IO bcaio = getTestObject();
		runTest(bcaio, bolusCalculator);
	}

	/**
	 * Executes the self test.
	 * 
	 * @param bca_IO - BCA_IO object which contains all test definitions.
	 * @throws SelfTestException - Exception, if self test failed.
	 */
	private void runTest(BCA_IO bca_IO, final BolusCalculator bolusCalculator) throws SelfTestException {
		if(bca_IO == null) {
			throw new NullPointerException("Test data not set!");
		}

		// An empty test file throws instead of letting the self test pass without checking
		// anything.
		if(bca_IO.getTests().size() == 0) {
			throw new IllegalStateException("Test data size = 0");
		}

		/*
		 * New advice output record for reuse in computeRecommendedTotalBolus
		 * and computeCarbohydrateSuggestion.
		 */
		AdvRec_OUT recOut = new AdvRec_OUT(); // shared
		/*
		 * Go over all test cases in BCA object
		 */
		for(ithTest ithtest : bca_IO.getTests()) {
			
			// One output record serves every test case, so it is reset here to keep values from
			// the previous case out of the comparison.
			recOut.init(); // clean for reuse
			
			// Clears state from the previous case so each case sees only its own history records.
			bolusCalculator.reset();

			/*
			 * Store history records
			 */
			for(AdvRec_Or_HistoryRec_IN histrec : ithtest.getRecords()) {
				// Records are passed in list order, and the library rejects history that is not
				// ordered from oldest to newest.
				try {
					bolusCalculator.setBolusAdviceHistoryRecords(histrec);
				} catch (RedundancyInputException | RedundancyReturnCodeException
						| LibraryException e) {
					throw new SelfTestException("Error at setBolusAdviceHistoryRecords", e);
				}
			}

			/*
			 * Store current record
			 */
			try {
				// The current record must not be older than the newest history record loaded
				// above, or the library reports an error.
				bolusCalculator.setBolusAdviceCurrentRecord(ithtest.getAdvRec_IN());
			} catch (RedundancyInputException | RedundancyReturnCodeException
					| LibraryException e) {
				throw new SelfTestException("Error at setBolusAdviceCurrentRecord", e);
			}

			/*
			 * Call test case function.
			 */
			try {				
				switch(ithtest.getFunctionCall()) {
					case compute_recommended_total_bolus:
						bolusCalculator.computeRecommendedTotalBolus(recOut);
						break;
					case compute_carbohydrate_suggestion:
						bolusCalculator.computeCarbohydrateSuggestion(recOut);
						break;
				}
			} catch (RedundancyOutputException | RedundancyReturnCodeException
					| LibraryException e) {
				throw new SelfTestException("Error at computeRecommendedTotalBolus", e);
			}

			/*
			 * Check test result
			 */
			recOut.generateCRC();
			// The CRC was generated just above because areSame requires the actual record's passed
			// and calculated CRC to agree.
			if(!areSame(ithtest.getAdvRec_OUT(), recOut)) {
				// The first failing case ends the run, and later cases are not executed.
				throw new SelfTestException("Failed a test (Test number "
						+ ithtest.getTestRunNumber().toString() + ")");
			}
		}
	}

	/**
	 * Verifies, if the CRC of the actual record is consistent and the two
	 * given output records are more or less equal.
	 * 
	 * @param expected - The expected {@link AdvRec_OUT} {@link Object}.
	 * @param actual - The computed {@link AdvRec_OUT} {@link Object}.
	 *
	 * @return {@link Boolean#FALSE} if records are not equal.
	 *         {@link Boolean#TRUE} else
	 */
	private boolean areSame(AdvRec_OUT expected, AdvRec_OUT actual) {
		// Every field must match. The carb suggestion uses a relative tolerance, so an expected 50
		// allows a difference of 0.05; the other values use the fixed 0.001.
		return actual.getHexFormattedPassedCrc().equals(actual.getHexFormattedCalculatedCrc()) &&
			expected.getRecordContents() == actual.getRecordContents() &&
			areSame(expected.getCarbSuggestion(), actual.getCarbSuggestion(), expected.getCarbSuggestion() * PRECISION_DELTA) &&
			areSame(expected.getCorrectionDeltabG(), actual.getCorrectionDeltabG(), PRECISION_DELTA) &&
			areSame(expected.getCorrectionMealIncrease(), actual.getCorrectionMealIncrease(), PRECISION_DELTA) &&
			areSame(expected.getCurrentDeltabG(), actual.getCurrentDeltabG(), PRECISION_DELTA) &&
			areSame(expected.getCurrentlyAllowedbG(), actual.getCurrentlyAllowedbG(), PRECISION_DELTA) &&
			areSame(expected.getCurrentTarget(), actual.getCurrentTarget(), PRECISION_DELTA) &&
			areSame(expected.getMaxAllowedbG(), actual.getMaxAllowedbG(), PRECISION_DELTA) &&
			areSame(expected.getRecommendedCorrectionBolus(), actual.getRecommendedCorrectionBolus(), PRECISION_DELTA) &&
			areSame(expected.getRecommendedMealBolus(), actual.getRecommendedMealBolus(), PRECISION_DELTA) &&
			areSame(expected.getRecommendedTotalBolus(), actual.getRecommendedTotalBolus(), PRECISION_DELTA);
	}

	/**
	 * Verifies, if the two given float values are more or less equal.
	 * 
	 * @param expected - A first value.
	 * @param actual - A second value.
	 * @param delta - The tolerated difference.
	 * 
	 * @return {@link Boolean#FALSE} if the two given values are not more or
	 *         less equal. {@link Boolean#TRUE} else
	 */
	private boolean areSame(float expected, float actual, float delta) {
		// if infinity return true only if in both cases have the same result
		if(Float.isInfinite(expected)) {
			// An infinite expected value matches only the same infinity, because the difference
			// would be NaN or infinite.
			if(expected != actual) {
				return false;
			}
		} else if(!(Math.abs(expected - actual) <= delta)) {
			// The negated test also fails NaN differences, so a NaN on either side never matches.
			return false;
		}
		return true;
	}

	/**
	 * Opens the raw test resource and parses its XML data into the returned
	 * object.
	 * 
	 * @return A new XML test structure.
	 */
	private BCA_IO getTestObject() {

		/* Get input stream to the test file */
		InputStream is = this.getContext().getResources().openRawResource(testResourceId);

		/* Create parser for the given test file */
		TestValueParser parser = new TestValueParser();
		try (is) {
			/* Parse this test file */
			return parser.parse(is);

		} catch (IOException | SAXException e) {
			// Parse failures surface as an unchecked exception, not as SelfTestException.
			throw new IllegalStateException("Error while parsing test values", e);
		}
	}
	
}
