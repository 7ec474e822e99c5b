/*
 * Callbacks fired after each compute, set or reset call on a library instance, where instance 1 or
 * 2 names which copy ran.
 */
package com.pelnorel.algorithms.boluscalculator;

public interface RuntimeListener {
    void recommendedTotalBolusComputed(int instance);

    void carbohydrateSuggestionComputed(int instance);

    void bolusAdviceCurrentRecordSet(int instance);

    void bolusAdviceHistoryRecordSet(int instance);

    void bolusAdviceHistoryRecordReset(int instance);

    void bolusAdviceCurrentRecordReset(int instance);
}
