/*
 * Carries the two output records named in a redundancy data mismatch, keeping both for a handler
 * to inspect.
 */
package com.pelnorel.algorithms.boluscalculator.exceptions;

import com.quanoto.reusable.application.AdvRec_OUT;

public class RedundancyOutputException extends BolusCalculatorException {

	private final AdvRec_OUT output1;
	private final AdvRec_OUT output2;

	/**
	 * Neither record may be null, as toString is called on each for the message.
	 */
	public RedundancyOutputException(AdvRec_OUT out1, AdvRec_OUT out2) {
		super(String.format("Bolus Calculator Library redundancy data mismatch: %s vs %s", out1.toString(), out2.toString()));
		this.output1 = out1;
		this.output2 = out2;
	}
	
	public AdvRec_OUT getOutput1() {
		return output1;
	}
	
	public AdvRec_OUT getOutput2() { return output2; }
	

}
