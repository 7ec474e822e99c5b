/*
 * Runs one fixed bolus calculation through the redundant BolusCalculator and checks the result
 * against stored references. It builds an input record and verifies its CRC, sets it as the
 * current record, computes the recommended total bolus into a fresh output record, and verifies
 * that record's CRC. It then compares correction, meal and total bolus exactly. The first failing
 * step throws SelfTestException, so no later step runs.
 */
package com.pelnorel.algorithms.boluscalculator;

import com.pelnorel.algorithms.boluscalculator.exceptions.LibraryException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyInputException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyOutputException;
import com.pelnorel.algorithms.boluscalculator.exceptions.RedundancyReturnCodeException;
import com.pelnorel.algorithms.boluscalculator.exceptions.SelfTestException;
import com.quanoto.boluscalculator.helper.CRC16;
import com.quanoto.reusable.application.AdvRec_OUT;
import com.quanoto.reusable.application.AdvRec_Or_HistoryRec_IN;

class RegressionTest1 extends SelfTest {
    @Override
    void execute(BolusCalculator bolusCalculator) throws SelfTestException {
        final AdvRec_Or_HistoryRec_IN advIn = new AdvRec_Or_HistoryRec_IN();

        // Stops before any setter if the record's constructor reports bad initialization.
        if (!advIn.isInitializedProperly()) {
            throw new SelfTestException("Error initializing input record!");
        }

        advIn.setStartMinutes((byte) 32);
        advIn.setStartHours((byte) 8);
        advIn.setStartDay((byte) 5);
        advIn.setStartMonth((byte) 11);
        // The year is stored as an offset from START_YEAR_RELATIVE_START and cast to byte, so the
        // difference must fit in -128..127.
        advIn.setStartYear((byte) (2013 - AdvRec_Or_HistoryRec_IN.START_YEAR_RELATIVE_START));
        advIn.setConcentration(130f);

        advIn.setRecordContents(AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CONCENTRATION);
        advIn.setCarbAmount(15f);

        // ORs in the carb-amount flag; a plain set here would drop the concentration flag written
        // above, so both flags end up set.
        advIn.setRecordContents((short) (advIn.getRecordContents() | AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CARB_AMOUNT));

        advIn.setCarbRatioInsulin(49.4f);
        advIn.setCarbRatioCarb(214f);
        advIn.setInsulinSensitivityInsulin(21.9f);
        advIn.setInsulinSensitivitybG(236f);
        advIn.setbGLowerTarget(87f);
        advIn.setbGUpperTarget(257f);
        advIn.setMealRise(89f);
        advIn.setSnackLimit(22f);
        advIn.setActingTime((short) 195);
        advIn.setOffsetTime((short) 150);

        // Runs after the last setter so the stored CRC covers every field; the check below
        // recomputes CRC16 over buildByteArray on its own, and the two must agree.
        advIn.generateCRC();

        short crc1 = advIn.getCrc();
        short crc2 = (short) CRC16.calculateCRC16(advIn.buildByteArray());
        if (crc1 != crc2) {
            throw new SelfTestException(String.format("CRC mismatch: %d vs %d", crc1, crc2));
        }

        try {
            bolusCalculator.setBolusAdviceCurrentRecord(advIn);
        } catch (RedundancyInputException | RedundancyReturnCodeException | LibraryException e) {
            throw new SelfTestException("Error at setBolusAdviceCurrentRecord", e);
        }

        final AdvRec_OUT out = new AdvRec_OUT();
        try {
            bolusCalculator.computeRecommendedTotalBolus(out);
        } catch (RedundancyOutputException | RedundancyReturnCodeException | LibraryException e) {
            throw new SelfTestException("Error at computeRecommendedTotalBolus", e);
        }

        crc1 = out.getCrc();
        crc2 = (short) CRC16.calculateCRC16(out.buildByteArray());
        if (crc1 != crc2) {
            throw new SelfTestException(String.format("CRC mismatch: %d vs %d", crc1, crc2));
        }

        // Floats are compared with != so each output must match its reference bit for bit, with no
        // tolerance.
        float reference = -3.8974576f;
        float value = out.getRecommendedCorrectionBolus();
        if (value != reference) {
            throw new SelfTestException(String.format("Recommended Correction Bolus mismatch: %f vs %f (reference)", value, reference));
        }

        reference = 3.462617f;
        value = out.getRecommendedMealBolus();
        if (value != reference) {
            throw new SelfTestException(String.format("Recommended Meal Bolus mismatch: %f vs %f (reference)", value, reference));
        }

        // Correction plus meal here sums to about -0.435, yet the expected total is 0, so this
        // case checks that the total is not just their sum.
        reference = 0f;
        value = out.getRecommendedTotalBolus();
        if (value != reference) {
            throw new SelfTestException(String.format("Recommended Total Bolus mismatch: %f vs %f (reference)", value, reference));
        }
    }
}
