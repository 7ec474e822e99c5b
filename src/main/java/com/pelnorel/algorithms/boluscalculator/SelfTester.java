/*
 * Builds fixed test lists for a BolusCalculator and runs each list in order, stopping at the first
 * SelfTestException. Regression tests reset the calculator first; integrity tests check both
 * native library checksums, then run the values test after a reset.
 */
package com.pelnorel.algorithms.boluscalculator;

import android.content.Context;

import com.pelnorel.algorithms.boluscalculator.exceptions.SelfTestException;
import com.quanoto.library.R;

import java.util.ArrayList;

class SelfTester {
    private final BolusCalculator bolusCalculator;
    private final ArrayList<SelfTest> regressionTests;
    private final ArrayList<SelfTest> crcTests;
    private final ArrayList<SelfTest> valuesTests;

    public SelfTester(BolusCalculator bolusCalculator) throws SelfTestException {
        // A null calculator is reported as SelfTestException, not NullPointerException.
        if (bolusCalculator == null) {
            throw new SelfTestException("Parameter bolusCalculator is null.");
        }

        this.bolusCalculator = bolusCalculator;

        regressionTests = new ArrayList<>();
        regressionTests.add(new RegressionTest1());
        regressionTests.add(new RegressionTest2());

        crcTests = new ArrayList<>();
        crcTests.add(new ChecksumTest("libBCC1.so", "1276326739"));
        crcTests.add(new ChecksumTest("libBCC2.so", "1170701861"));

        valuesTests = new ArrayList<>();
        valuesTests.add(new ValuesTest(R.raw.calc_regression_tests));
    }

    public void runRegressionTests() throws SelfTestException {
        for (SelfTest test : regressionTests) {
            // Resetting first keeps records set by a previous test out of this one.
            bolusCalculator.reset();
            test.execute(bolusCalculator);
        }
    }

    public void runIntegrityTests(Context context) throws SelfTestException {
        // Checksum tests only read library files and never use the calculator, so no reset
        // precedes them.
        for (SelfTest test : crcTests) {
            test.setContext(context);
            test.execute(bolusCalculator);
        }

        for (SelfTest test : valuesTests) {
            bolusCalculator.reset();
            test.setContext(context);
            test.execute(bolusCalculator);
        }
    }
}
