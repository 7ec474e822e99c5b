/*
 * Checks how LibraryErrorCode.getEnum turns the library's short return codes into enum values,
 * including both fallbacks.
 */
package com.pelnorel.algorithms.boluscalculator.exceptions;

import static org.junit.Assert.assertEquals;

import com.pelnorel.algorithms.boluscalculator.exceptions.BolusCalculatorException.LibraryErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryErrorCodeTest {

	@Test
	public void getEnumMapsKnownCodesAndFallsBackToUnknown() {
		assertEquals(LibraryErrorCode.BC_NO_ERRORS, LibraryErrorCode.getEnum((short) 0));
		assertEquals(LibraryErrorCode.BC_INVALID_REC_TYPE_TOTAL_BOLUS, LibraryErrorCode.getEnum((short) 7));
		assertEquals(LibraryErrorCode.BC_CARB_SUGGESTION_EXECUTION, LibraryErrorCode.getEnum((short) 25));
		// −1 maps to JNI_ERROR. Codes with no entry, such as 26 and 99, map to UNKNOWN_ERROR, and
		// so does a LibraryException built from a raw code.
		assertEquals(LibraryErrorCode.JNI_ERROR, LibraryErrorCode.getEnum((short) -1));
		assertEquals(LibraryErrorCode.UNKNOWN_ERROR, LibraryErrorCode.getEnum((short) 26));
		assertEquals(LibraryErrorCode.UNKNOWN_ERROR, new LibraryException((short) 99).getErrorCode());
	}
}
