package com.pelnorel.algorithms.boluscalculator.exceptions;

/**
 * A failed regression or integrity self-test of the bolus calculator library.
 */
public class SelfTestException extends BolusCalculatorException {

	public SelfTestException(String message) {
		super(message);
	}

	public SelfTestException(String message, Throwable cause) {
		super(message, cause);
	}
}
