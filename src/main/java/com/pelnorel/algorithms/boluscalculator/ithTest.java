/*
 * Holds one test case from the XML test file: the history records to load, the current advice
 * input record, which calculation to run and the expected output record. ValuesTest feeds these
 * through the calculator and compares the result; instances start with an empty record list and
 * are filled through setters.
 */
package com.pelnorel.algorithms.boluscalculator;

import com.quanoto.reusable.application.AdvRec_OUT;
import com.quanoto.reusable.application.AdvRec_Or_HistoryRec_IN;

import java.util.LinkedList;
import java.util.List;

/**
 * This is part of the XML test file format.
 */
class ithTest {

	private Integer TestRunNumber;
	private FunctionCall FunctionCall;
	private Integer ErrorCode;
	private Boolean HistoryRec_ClearAndLoad;
	private Integer NumberOfRecords;
	private List<AdvRec_Or_HistoryRec_IN> Records;
	private AdvRec_OUT AdvRec_OUT;
	private AdvRec_Or_HistoryRec_IN AdvRec_IN;

	/**
	 * Starting with an empty list lets records be appended without a null check, and a case with
	 * no history simply loads none.
	 */
	public ithTest() {
		setRecords(new LinkedList<AdvRec_Or_HistoryRec_IN>());
	}

	/**
	 * ValuesTest calls toString on this in its failure message, so null would throw there.
	 */
	public Integer getTestRunNumber() {
		return TestRunNumber;
	}

	public void setTestRunNumber(Integer testRunNumber) {
		TestRunNumber = testRunNumber;
	}

	/**
	 * A null value makes the switch in ValuesTest throw NullPointerException.
	 */
	public FunctionCall getFunctionCall() {
		return FunctionCall;
	}

	public void setFunctionCall(FunctionCall functionCall) {
		FunctionCall = functionCall;
	}

	public Integer getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(Integer errorCode) {
		ErrorCode = errorCode;
	}

	public Boolean getHistoryRec_ClearAndLoad() {
		return HistoryRec_ClearAndLoad;
	}

	public void setHistoryRec_ClearAndLoad(Boolean historyRec_ClearAndLoad) {
		HistoryRec_ClearAndLoad = historyRec_ClearAndLoad;
	}

	public Integer getNumberOfRecords() {
		return NumberOfRecords;
	}

	public void setNumberOfRecords(Integer numberOfRecords) {
		NumberOfRecords = numberOfRecords;
	}

	/**
	 * Returns the held list itself; ValuesTest passes its records to the calculator in list order.
	 */
	public List<AdvRec_Or_HistoryRec_IN> getRecords() {
		return Records;
	}

	public void setRecords(List<AdvRec_Or_HistoryRec_IN> records) {
		Records = records;
	}

	public AdvRec_OUT getAdvRec_OUT() {
		return AdvRec_OUT;
	}

	public void setAdvRec_OUT(AdvRec_OUT advRec_OUT) {
		AdvRec_OUT = advRec_OUT;
	}

	public AdvRec_Or_HistoryRec_IN getAdvRec_IN() {
		return AdvRec_IN;
	}

	public void setAdvRec_IN(AdvRec_Or_HistoryRec_IN advRec_IN) {
		AdvRec_IN = advRec_IN;
	}
}
