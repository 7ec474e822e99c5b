/*
 * Carries the two input records named in a redundancy data mismatch, keeping both for a handler to
 * inspect.
 */
package com.pelnorel.algorithms.boluscalculator.exceptions;

import com.quanoto.reusable.application.AdvRec_Or_HistoryRec_IN;

public class RedundancyInputException extends BolusCalculatorException {

	private final AdvRec_Or_HistoryRec_IN input1;
	private final AdvRec_Or_HistoryRec_IN input2;

	/**
	 * Both arguments must be non-null, since toString is called on each while building the
	 * message.
	 */
	public RedundancyInputException(AdvRec_Or_HistoryRec_IN in1, AdvRec_Or_HistoryRec_IN in2) {
		super(String.format("Bolus Calculator Library redundancy data mismatch: %s vs %s", in1.toString(), in2.toString()));
		this.input1 = in1;
		this.input2 = in2;
	}

	public AdvRec_Or_HistoryRec_IN getInput1() { return input1; }
	public AdvRec_Or_HistoryRec_IN getInput2() {
		return input2;
	}

}
