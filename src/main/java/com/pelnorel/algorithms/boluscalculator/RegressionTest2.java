/*
 * Repeats the first regression test's sequence with different inputs: concentration 170, carb
 * amount 25, and acting and offset times both 270. It sets the current record, computes the
 * recommended total bolus, checks the CRC of both the input and the output record, and compares
 * the three bolus values exactly against its own references. Any failed step throws
 * SelfTestException and ends the test.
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

class RegressionTest2 extends SelfTest {
    @Override
    void execute(BolusCalculator bolusCalculator) throws SelfTestException {
        final AdvRec_Or_HistoryRec_IN advIn = new AdvRec_Or_HistoryRec_IN();

        // A badly initialized record is rejected before any field is written.
        if (!advIn.isInitializedProperly()) {
            throw new SelfTestException("Error initializing input record!");
        }

        advIn.setStartMinutes((byte) 32);
        advIn.setStartHours((byte) 8);
        advIn.setStartDay((byte) 5);
        advIn.setStartMonth((byte) 11);
        // The year is stored as a byte offset from START_YEAR_RELATIVE_START, so it must stay
        // within -128..127.
        advIn.setStartYear((byte) (2013 - AdvRec_Or_HistoryRec_IN.START_YEAR_RELATIVE_START));
        advIn.setConcentration(170f);

        advIn.setRecordContents(AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CONCENTRATION);
        advIn.setCarbAmount(25f);

        // Keeps the concentration flag and adds the carb-amount flag with a bitwise OR.
        advIn.setRecordContents((short) (advIn.getRecordContents() | AdvRec_Or_HistoryRec_IN.RECORD_CONTENTS_CARB_AMOUNT));

        advIn.setCarbRatioInsulin(49.4f);
        advIn.setCarbRatioCarb(214f);
        advIn.setInsulinSensitivityInsulin(21.9f);
        advIn.setInsulinSensitivitybG(236f);
        advIn.setbGLowerTarget(87f);
        advIn.setbGUpperTarget(257f);
        advIn.setMealRise(89f);
        advIn.setSnackLimit(22f);
        advIn.setActingTime((short) 270);
        advIn.setOffsetTime((short) 270);

        // The CRC must be generated after the final setter; the next step recomputes it with CRC16
        // over buildByteArray to confirm they match.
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
            // The output record starts new and is filled by both library instances, and
            // BolusCalculator compares those results.
            bolusCalculator.computeRecommendedTotalBolus(out);
        } catch (RedundancyOutputException | RedundancyReturnCodeException | LibraryException e) {
            throw new SelfTestException("Error at computeRecommendedTotalBolus", e);
        }

        crc1 = out.getCrc();
        // The output record's stored CRC is checked the same way as the input's.
        crc2 = (short) CRC16.calculateCRC16(out.buildByteArray());
        if (crc1 != crc2) {
            throw new SelfTestException(String.format("CRC mismatch: %d vs %d", crc1, crc2));
        }

        // Exact float equality means any change in the library's arithmetic, however small, fails
        // the test.
        float reference = -0.18559322f;
        float value = out.getRecommendedCorrectionBolus();
        if (value != reference) {
            throw new SelfTestException(String.format("Recommended Correction Bolus mismatch: %f vs %f (reference)", value, reference));
        }

        reference = 5.771028f;
        value = out.getRecommendedMealBolus();
        if (value != reference) {
            throw new SelfTestException(String.format("Recommended Meal Bolus mismatch: %f vs %f (reference)", value, reference));
        }

        // -0.18559322 plus 5.771028 is about 5.585435, matching this reference, so here the total
        // equals correction plus meal.
        reference = 5.585435f;
        value = out.getRecommendedTotalBolus();
        if (value != reference) {
            throw new SelfTestException(String.format("Recommended Total Bolus mismatch: %f vs %f (reference)", value, reference));
        }
    }
}
