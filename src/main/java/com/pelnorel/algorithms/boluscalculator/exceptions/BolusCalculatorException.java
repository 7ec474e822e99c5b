/*
 * Declares the checked base exception for the bolus calculator wrapper, together with a lookup
 * table from the library's numeric return codes to named constants with readable text. Subclasses
 * in this package receive raw short codes and call getEnum to store the matching constant, while
 * keeping the raw number in their message. Any code not in the table maps to UNKNOWN_ERROR, so the
 * conversion never fails.
 */
package com.pelnorel.algorithms.boluscalculator.exceptions;

/**
 * As a checked exception, each subclass thrown by the calculator calls must be caught or declared;
 * ValuesTest catches the subclasses and wraps them in SelfTestException.
 */
public class BolusCalculatorException extends Exception {

	/**
	 * Each constant pairs a description with a code; the codes 0 to 25 and -1 each appear exactly
	 * once, and UNKNOWN_ERROR is the only constant whose code is null.
	 */
	public enum LibraryErrorCode {
		/**
		 * Code 0 means success and carries an empty description.
		 */
		BC_NO_ERRORS("", (short) 0),
		BC_SW_ERROR("A data pointer passed in to any of the functions that accept a pointer has been found to be NULL and not correctly set. ",(short) 1),
		BC_DIV_BY_ZERO_CARB_SUG("The insulin_sensitivity_bG or the carb_ratio_insulin values used in compute_carbohydrate_suggestion() are 0 and have not been properly set in the current advice input record.",(short) 2),
		BC_DIV_BY_ZERO_CORR_BOLUS("The insulin_sensitivity_bG value used in compute_correction_bolus_with_health_adj() is 0 and has not been properly set in the current advice input record.",(short) 3),
		BC_DIV_BY_ZERO_MEAL_BOLUS("The carb_ratio_carb value used in compute_meal_bolus_with_health_adj() is 0 and has not been properly set in the current advice input record.",(short) 4),
		BC_DIV_BY_ZERO_CARB_HISTORY("The insulin_sensitivity_insulin or the carb_ratio_carb values used in compute_carb_history_record_delta_bG() are 0 and have not been properly set in the advice history input record.",(short) 5),
		BC_DIV_BY_ZERO_INS_HISTORY("The insulin_sensitivity_insulin value used in compute_insulin_history_record_delta_bG() is 0 and has not been properly set in the advice history input record.",(short) 6),
		BC_INVALID_REC_TYPE_TOTAL_BOLUS("A LO or HYPO bG record is attempting to get a bolus recommendation via compute_recommended_total_bolus()",(short) 7),
		BC_INVALID_REC_TYPE_CARB_SUG("A non-HYPO bG record is attempting to get a carbohydrate suggestion via compute_carbohydrate_suggestion()",(short) 8),
		BC_INVALID_REC_TYPE_CORR_BOLUS("A non-bG record is attempting to get a recommended correction bolus via compute_correction_bolus_with_health_adj()",(short) 9),
		BC_CORRUPT_INPUT_REC_SET_ADV_REC("The CRC of the record passed into set_bolus_advice_current_record() is corrupt.",(short) 10),
		BC_NEGATIVE_CARB_SUG("A negative carb suggestion was detected in the compute_carbohydrate_suggestion() function",(short) 11),
		BC_CORRUPT_INPUT_REC_TOTAL_BOLUS("The CRC of the current advice input record used by compute_recommended_total_bolus() is corrupt.",(short) 12),
		BC_CORRUPT_INPUT_REC_CARB_SUG("The CRC of the current advice input record used by compute_carbohydrate_suggestion() is corrupt.",(short) 13),
		BC_CORRUPT_HIST_REC_SET_HIST_REC("The CRC of the record passed into set_bolus_advice_history_records() is corrupt.",(short) 14),
		BC_CORRUPT_HIST_REC_CORR_DELTA_BG("The CRC of one of the advice history input records used by compute_correction_delta_bG() is corrupt.",(short) 15),
		BC_HISTORY_REC_OVERFLOW("More than MaxAllowedActiveHistoryRecords history records are attempting to be passed to set_bolus_advice_history_records(). The interface should not rely on this error code as a way to detect that too many records are available as memory corruption could occur.",(short) 16),
		BC_HISTORY_REC_OUT_OF_ORDER("The history records being passed to set_bolus_advice_history_records() are not in order from oldest to newest.",(short) 17),
		BC_DLL_CRC_ERROR("The calculated CRC of the RAM image of the Bolus Calculator component file does not match the CRC stored in the file. ",(short) 18),
		BC_INVALID_INPUT_DATA("The passed in history record or the passed in current advice input record were found to contain invalid settings when passed to either the set_bolus_advice_history_records() or the set_bolus_advice_current_record() functions respectively.",(short) 19),
		BC_DEACTIVE_HIST_REC_CORR_DELTA_BG("The compute_correction_delta_bG() detected that the history record it is processing is older than the offset time and the acting time.  This type of record should not have been sent because it is no longer active.",(short) 20),
		BC_DEACTIVE_HIST_REC_MEAL_INCR("The compute_meal_increase() detected that the history record it is processing is older than the offset time and the acting time.  This type of record should not have been sent because it is no longer active.",(short) 21),
		BC_CORRUPT_REC_COMPARE_DT_OF_RECS("As part of checking the validity of the newest history records date and time, the newest history record was found to be corrupt when accessing it in the compare_dt_of_current_record_and_newest_history_record().",(short) 22),
		BC_CURRENT_REC_OLDER_THAN_HIST_REC("The newest history record was found to be newer than the current advice input record by more than the allowed amount.",(short) 23),
		BC_REC_TOTAL_BOLUS_EXECUTION("The safety check performed at the end of the compute_recommended_total_bolus() calculation has failed.  The check verifies the execution of the calculation by comparing the value of the advice record output flags for the specific advice record input.",(short) 24),
		BC_CARB_SUGGESTION_EXECUTION("The safety check performed at the end of the compute_carbohydrate_suggestion() calculation failed.  The check verifies the execution of the calculation by comparing the value of the advice record output flags for the specific advice record input.",(short) 25),
		/**
		 * The only negative code, so getEnum((short) -1) returns this constant.
		 */
		JNI_ERROR("the Android library has an additional error code, JNI_Error, which can be returned from calls to ComputeCarbohydrateSuggestion, ComputerRecommendedTotalBolus, SetBolusAdviceCurrentRecord, and SetBolusAdviceHistoryRecords. This error should never occur unless something is wrong with the java machine.", (short) -1),
		/**
		 * Fallback returned by getEnum for unlisted codes; its getErrorCode() returns null, so
		 * unboxing that into a short throws NullPointerException.
		 */
		UNKNOWN_ERROR("Unknown Error",null);

		/**
		 * Boxed Short so that UNKNOWN_ERROR can hold null instead of a real code.
		 */
		private final Short errorCode;
		private final String description;

		public Short getErrorCode() {
			return errorCode;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Arguments come description first, code second, matching the order used by every constant
		 * above.
		 */
		LibraryErrorCode(String description, Short errorCode) {
			this.description = description;
			this.errorCode = errorCode;
		}

		/**
		 * Scans values() in declaration order and returns the constant with the given code; for
		 * example, 7 gives BC_INVALID_REC_TYPE_TOTAL_BOLUS and 26 gives UNKNOWN_ERROR. The null
		 * check must come first, because comparing a null Short with a short unboxes it and would
		 * throw.
		 */
		public static LibraryErrorCode getEnum(short errorCode) {
			LibraryErrorCode ret = LibraryErrorCode.UNKNOWN_ERROR;
			// UNKNOWN_ERROR has no code and is skipped
			for (LibraryErrorCode v : values())
				if (v.getErrorCode() != null && v.getErrorCode() == errorCode) {
					ret = v;
					// Codes are unique, so stopping at the first match loses nothing.
					break;
				}

			// Still UNKNOWN_ERROR here when no constant matched.
			return ret;
		}
	}
	
	/**
	 * Package-private, so code outside the exceptions package can only throw the public
	 * subclasses.
	 */
	BolusCalculatorException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying throwable as the cause so its stack trace is chained.
	 */
	BolusCalculatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
