/*
 * Holds a mutable list of ithTest entries that starts as an empty LinkedList; setTests replaces
 * the list reference outright.
 */
package com.pelnorel.algorithms.boluscalculator;

import java.util.LinkedList;
import java.util.List;

class BCA_IO {
    private List<ithTest> Tests;

    public BCA_IO() {
        Tests = new LinkedList<ithTest>();
    }

    public List<ithTest> getTests() {
        return Tests;
    }

    public void setTests(List<ithTest> tests) {
        this.Tests = tests;
    }
}
