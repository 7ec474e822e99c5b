/*
 * Wraps a raw library return code: the message keeps the number, while getErrorCode gives the
 * mapped constant, which is UNKNOWN_ERROR for unlisted codes.
 */
package com.pelnorel.algorithms.boluscalculator.exceptions;

public class LibraryException extends BolusCalculatorException {
	
	private final LibraryErrorCode errorCode;
	
	public LibraryException(short errorCode) {
		super(String.format("Bolus Calculator Library errorCode code: %d", errorCode));
		this.errorCode = LibraryErrorCode.getEnum(errorCode);
	}
	
	public LibraryErrorCode getErrorCode() {
		return errorCode;
	}
}
