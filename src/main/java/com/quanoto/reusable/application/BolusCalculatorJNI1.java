/*
 * Implements IBolusCalculator entirely with native methods found in the library named BCC1.
 */
package com.quanoto.reusable.application;

public class BolusCalculatorJNI1 implements IBolusCalculator {
  static {
    // The library loads once when this class is initialized. If it is not on the library path,
    // this throws UnsatisfiedLinkError and the class cannot be used.
    System.loadLibrary("BCC1");
  }

  public native void ResetBolusAdviceCurrentRecord();
  public native void ResetBolusAdviceHistoryRecords();
  
  public native short VerifyCodeSpaceCrc(Integer crc);
  public native short ComputeRecommendedTotalBolus(AdvRec_OUT advRec_OUT);
  public native short ComputeCarbohydrateSuggestion(AdvRec_OUT advRec_OUT);
  
  public native short SetBolusAdviceHistoryRecords(AdvRec_Or_HistoryRec_IN advRec_OR_historyRec_IN);
  public native short SetBolusAdviceCurrentRecord(AdvRec_Or_HistoryRec_IN advRec_OR_historyRec_IN);
}
