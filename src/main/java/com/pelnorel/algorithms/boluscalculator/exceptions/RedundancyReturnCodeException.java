/*
 * Carries the two differing return codes from a redundancy check, each mapped to a
 * LibraryErrorCode.
 */
package com.pelnorel.algorithms.boluscalculator.exceptions;

public class RedundancyReturnCodeException extends BolusCalculatorException {
	
	private final LibraryErrorCode returnCode1;
	private final LibraryErrorCode returnCode2;
	
	/**
	 * The message keeps the raw numbers because two different unlisted codes, such as 30 and 40,
	 * both map to UNKNOWN_ERROR.
	 */
	public RedundancyReturnCodeException(short returnCode1, short returnCode2) {
		super(String.format("Bolus Calculator Library redundancy return code mismatch: %d vs %d", returnCode1, returnCode2));
		this.returnCode1 = LibraryErrorCode.getEnum(returnCode1);
		this.returnCode2 = LibraryErrorCode.getEnum(returnCode2);
	}
	
	public LibraryErrorCode getReturnCode1() {
		return returnCode1;
	}

	public LibraryErrorCode getReturnCode2() {
		return returnCode2;
	}
	

}
