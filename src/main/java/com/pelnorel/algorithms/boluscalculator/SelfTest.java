/*
 * Base class for self-tests: execute runs one test against a BolusCalculator, and the context
 * stays null until setContext is called, so tests that need it must check.
 */
package com.pelnorel.algorithms.boluscalculator;

import android.content.Context;

import com.pelnorel.algorithms.boluscalculator.exceptions.SelfTestException;

abstract class SelfTest {
    private Context context;

    SelfTest() {
        this.context = null;
    }

    Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    abstract void execute(final BolusCalculator bolusCalculator) throws SelfTestException;
}
