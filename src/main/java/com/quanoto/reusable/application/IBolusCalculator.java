/*
 * Declares the calculator calls, so callers can use either BolusCalculatorJNI1 or
 * BolusCalculatorJNI2, which bind these same calls to different native libraries.
 */
package com.quanoto.reusable.application;

public interface IBolusCalculator {
  public  void ResetBolusAdviceCurrentRecord();
  public  void ResetBolusAdviceHistoryRecords();
  
  public  short VerifyCodeSpaceCrc(Integer crc);
  public  short ComputeRecommendedTotalBolus(AdvRec_OUT advRec_OUT);
  public  short ComputeCarbohydrateSuggestion(AdvRec_OUT advRec_OUT);
  
  public  short SetBolusAdviceHistoryRecords(AdvRec_Or_HistoryRec_IN advRec_OR_historyRec_IN);
  public  short SetBolusAdviceCurrentRecord(AdvRec_Or_HistoryRec_IN advRec_OR_historyRec_IN);
}
