package com.pelnorel.algorithms.boluscalculator;

import android.content.Context;

import com.pelnorel.algorithms.boluscalculator.exceptions.LibraryException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyInputException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyOutputException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyReturnCodeException;
import com.pelnorel.algorithms.boluscalculator.exceptions.SelfTestException;
import com.quanoto.reusable.application.AdvRec_OUT;
import com.quanoto.reusable.application.AdvRec_Or_HistoryRec_IN;
import com.quanoto.reusable.application.BolusCalculatorJNI1;
import com.quanoto.reusable.application.BolusCalculatorJNI2;
import com.quanoto.reusable.application.IBolusCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs every library call on two separate native instances and accepts a result only when both
 * agree. Any disagreement raises a redundancy exception instead of returning data.
 */
public class BolusCalculator {
    private final IBolusCalculator bolusCalculator1;
    private final IBolusCalculator bolusCalculator2;
    /**
     * This is a plain ArrayList, so a callback must not add or remove listeners, or the signal
     * loop throws ConcurrentModificationException.
     */
    private final List<RuntimeListener> runtimeListener;

    public BolusCalculator() {
        bolusCalculator1 = new BolusCalculatorJNI1();
        bolusCalculator2 = new BolusCalculatorJNI2();
        runtimeListener = new ArrayList<RuntimeListener>();
    }

    /**
     * runs internal regression tests against the bolus calculator library
     *
     * @throws SelfTestException if regression tests failed
     */
    public void performRegressionTest() throws SelfTestException {
        SelfTester selfTester = new SelfTester(this);
        selfTester.runRegressionTests();
    }

    /**
     * runs integrity tests against the bolus calculator library.<br>
     * e.g. it does a crc check against the libraries
     *
     * @param context of application
     * @throws SelfTestException if crc check failed
     */
    public void performIntegrityTest(Context context) throws SelfTestException {
        SelfTester selfTester = new SelfTester(this);
        selfTester.runIntegrityTests(context);
    }

    /**
     * add a listener for runtime events of the bolus calculator library calls.
     *
     * @param listener for events
     */
    public void addRuntimeListener(RuntimeListener listener) {
        runtimeListener.add(listener);
    }

    /**
     * remove a listener for runtime events of the bolus calculator library calls.
     *
     * @param listener for events
     */
    public void removeRuntimeListener(RuntimeListener listener) {
        runtimeListener.remove(listener);
    }

    /**
     * reset all data of bolus calculator library to default values
     */
    public void reset() {
        // Each instance is reset and signaled in turn, so listeners see all instance 1 events
        // before instance 2.
        bolusCalculator1.ResetBolusAdviceCurrentRecord();
        signalBolusAdviceCurrentRecordReset(1);

        bolusCalculator1.ResetBolusAdviceHistoryRecords();
        signalBolusAdviceHistoryRecordReset(1);

        bolusCalculator2.ResetBolusAdviceCurrentRecord();
        signalBolusAdviceCurrentRecordReset(2);

        bolusCalculator2.ResetBolusAdviceHistoryRecords();
        signalBolusAdviceHistoryRecordReset(2);
    }

    /**
     * Compute carbohydrate suggestion
     *
     * @param output_data complex data, which will be including all relevant information for current suggestion.
     * @throws RedundancyOutputException
     * @throws RedundancyReturnCodeException
     * @throws LibraryException
     */
    public void computeCarbohydrateSuggestion(AdvRec_OUT output_data) throws RedundancyOutputException, RedundancyReturnCodeException, LibraryException {
        // The second instance gets its own copy, so neither library writes into the other's
        // record.
        AdvRec_OUT output_data2 = cloneAdvRecOut(output_data);

        // This checks the copy against the original before any library call, so the final
        // comparison only flags differences the libraries caused. A null record throws
        // NullPointerException here, before either library runs.
        if (!output_data.equals(output_data2)) {
            throw new RedundancyOutputException(output_data, output_data2);
        }

        short result1 = bolusCalculator1.ComputeCarbohydrateSuggestion(output_data);
        // The signal follows each call directly, so listeners may see both calls even when a later
        // check throws.
        signalCarbohydrateSuggestionComputed(1);

        short result2 = bolusCalculator2.ComputeCarbohydrateSuggestion(output_data2);
        signalCarbohydrateSuggestionComputed(2);

        // Diverging return codes are checked before the code itself, so a split result is reported
        // as redundancy, not as a library error.
        if (result1 != result2) {
            throw new RedundancyReturnCodeException(result1, result2);
        }

        if (result1 != 0) {
            throw new LibraryException(result1);
        }

        // Both instances must write identical output. When this throws, output_data has already
        // been filled by instance 1.
        if (!output_data.equals(output_data2)) {
            throw new RedundancyOutputException(output_data, output_data2);
        }
    }

    /**
     * Compute recommended total bolus, complex data, which will be including all relevant information for current suggestion.
     * will be computed recommendedMealBolus, recommendedCorrectionBolus and recommendedTotalBolus
     *
     * @param output_data complex data, which will be including all relevant information for current suggestion.
     * @throws RedundancyOutputException
     * @throws RedundancyReturnCodeException
     * @throws LibraryException
     */
    public void computeRecommendedTotalBolus(AdvRec_OUT output_data) throws RedundancyOutputException, RedundancyReturnCodeException, LibraryException {
        // The steps match computeCarbohydrateSuggestion: copy, check the copy, call both
        // instances, compare return codes, then compare outputs.
        AdvRec_OUT output_data2 = cloneAdvRecOut(output_data);

        if (!output_data.equals(output_data2)) {
            throw new RedundancyOutputException(output_data, output_data2);
        }

        short result1 = bolusCalculator1.ComputeRecommendedTotalBolus(output_data);
        signalRecommendedTotalBolusComputed(1);

        short result2 = bolusCalculator2.ComputeRecommendedTotalBolus(output_data2);
        signalRecommendedTotalBolusComputed(2);

        if (result1 != result2) {
            throw new RedundancyReturnCodeException(result1, result2);
        }

        if (result1 != 0) {
            throw new LibraryException(result1);
        }

        if (!output_data.equals(output_data2)) {
            throw new RedundancyOutputException(output_data, output_data2);
        }
    }

    /**
     * set bolus advice current record
     *
     * @param input_data complex data, which will indicate current record
     * @throws RedundancyInputException
     * @throws RedundancyReturnCodeException
     * @throws LibraryException
     */
    public void setBolusAdviceCurrentRecord(AdvRec_Or_HistoryRec_IN input_data) throws RedundancyInputException, RedundancyReturnCodeException, LibraryException {
        // Each instance gets its own copy of the input, and a copy that does not equal the
        // original is rejected. Null input throws NullPointerException here.
        AdvRec_Or_HistoryRec_IN input_data2 = cloneAdvRecIn(input_data);

        if (!input_data.equals(input_data2)) {
            throw new RedundancyInputException(input_data, input_data2);
        }

        short result1 = bolusCalculator1.SetBolusAdviceCurrentRecord(input_data);
        signalBolusAdviceCurrentRecordSet(1);

        short result2 = bolusCalculator2.SetBolusAdviceCurrentRecord(input_data2);
        signalBolusAdviceCurrentRecordSet(2);

        // Only the return codes are compared afterwards; the input records are not checked again.
        if (result1 != result2) {
            throw new RedundancyReturnCodeException(result1, result2);
        }

        if (result1 != 0) {
            throw new LibraryException(result1);
        }
    }

    /**
     * set bolus advice history record
     *
     * @param input_data complex data, which will indicate historic record
     * @throws RedundancyInputException
     * @throws RedundancyReturnCodeException
     * @throws LibraryException
     */
    public void setBolusAdviceHistoryRecords(AdvRec_Or_HistoryRec_IN input_data) throws RedundancyInputException, RedundancyReturnCodeException, LibraryException {
        // The sequence matches setBolusAdviceCurrentRecord.
        AdvRec_Or_HistoryRec_IN input_data2 = cloneAdvRecIn(input_data);

        if (!input_data.equals(input_data2)) {
            throw new RedundancyInputException(input_data, input_data2);
        }

        short result1 = bolusCalculator1.SetBolusAdviceHistoryRecords(input_data);
        signalBolusAdviceHistoryRecordSet(1);

        short result2 = bolusCalculator2.SetBolusAdviceHistoryRecords(input_data2);
        signalBolusAdviceHistoryRecordSet(2);

        if (result1 != result2) {
            throw new RedundancyReturnCodeException(result1, result2);
        }

        if (result1 != 0) {
            throw new LibraryException(result1);
        }
    }

    /**
     * @return version name of bolus calculator library
     */
    public String getVersionName() {
        // This is a fixed string, "v01.00", and is not read from the native libraries.
        return String.format("v%s", "01.00");
    }

    /**
     * @return version code of bolus calculator library
     */
    public int getVersionCode() {
        // This is a constant and is not queried from the libraries.
        return 1;
    }

    private AdvRec_OUT cloneAdvRecOut(AdvRec_OUT toCopy) {
        // Null passes through as null, and the caller's equals check then throws.
        return toCopy == null ? null : new AdvRec_OUT(toCopy);
    }

    private AdvRec_Or_HistoryRec_IN cloneAdvRecIn(AdvRec_Or_HistoryRec_IN toCopy) {
        return toCopy == null ? null : new AdvRec_Or_HistoryRec_IN(toCopy);
    }

    /**
     * instance is 1 or 2, matching bolusCalculator1 or bolusCalculator2.
     */
    private void signalRecommendedTotalBolusComputed(int instance) {
        for (RuntimeListener l : runtimeListener) {
            l.recommendedTotalBolusComputed(instance);
        }
    }

    private void signalCarbohydrateSuggestionComputed(int instance) {
        for (RuntimeListener l : runtimeListener) {
            l.carbohydrateSuggestionComputed(instance);
        }
    }

    private void signalBolusAdviceCurrentRecordSet(int instance) {
        for (RuntimeListener l : runtimeListener) {
            l.bolusAdviceCurrentRecordSet(instance);
        }
    }

    private void signalBolusAdviceHistoryRecordSet(int instance) {
        for (RuntimeListener l : runtimeListener) {
            l.bolusAdviceHistoryRecordSet(instance);
        }
    }

    private void signalBolusAdviceHistoryRecordReset(int instance) {
        for (RuntimeListener l : runtimeListener) {
            l.bolusAdviceHistoryRecordReset(instance);
        }
    }

    private void signalBolusAdviceCurrentRecordReset(int instance) {
        for (RuntimeListener l : runtimeListener) {
            l.bolusAdviceCurrentRecordReset(instance);
        }
    }
}
