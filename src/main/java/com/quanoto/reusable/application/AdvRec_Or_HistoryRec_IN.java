/*
 * Holds one bolus-advice input record: a start date and time, two flag bit sets, a set of float
 * amounts and settings, two short time values, and a 16-bit checksum. Values come in through the
 * setters or readExternal. buildByteArray then packs every field except crc into one array in
 * declaration order, and generateCRC checksums that array into crc. Serialization writes the same
 * fields in the same order without crc, and readExternal rebuilds crc afterwards, so after a read
 * crc matches the loaded fields. Records sort by their start fields only, while equals and
 * hashCode compare every field including crc.
 */
package com.quanoto.reusable.application;

import com.quanoto.boluscalculator.helper.ByteConverter;
import com.quanoto.boluscalculator.helper.CRC16;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class AdvRec_Or_HistoryRec_IN implements Externalizable, Comparable<AdvRec_Or_HistoryRec_IN> {
  /**
   * The date and time parts are signed bytes. start_month is held one above the value given to
   * setStartMonth, and getStartMonth undoes that offset.
   */
  protected byte start_year;
  protected byte start_month;
  protected byte start_day;
  protected byte start_hours;
  protected byte start_minutes;
  /**
   * Holds TEST_FLAG_* bits; several may be set at once.
   */
  protected byte test_flags;
  /**
   * Holds RECORD_CONTENTS_* bits. It is a short because the 0x100 bit does not fit in a byte.
   */
  protected short record_contents;
  protected float concentration;
  protected float carb_amount;
  protected float health_percentage;
  protected float user_selected_correction_bolus;
  protected float user_selected_meal_bolus;
  protected float confirmed_correction_bolus;
  protected float confirmed_meal_bolus;
  protected float currently_allowed_bG;
  protected float carb_ratio_insulin;
  protected float carb_ratio_carb;
  protected float insulin_sensitivity_insulin;
  protected float insulin_sensitivity_bG;
  protected float snack_limit;
  protected float meal_rise;
  protected short acting_time;
  protected short offset_time;
  protected float bG_lower_target;
  protected float bG_upper_target;
  /**
   * init does not reset crc, and buildByteArray, writeExternal and readExternal do not read it. It
   * is set only by generateCRC, by readExternal through generateCRC, by setCrc and by the copy
   * constructor.
   */
  protected short crc;

  /**
   * Single-bit masks for test_flags; test one with (getTestFlags() & mask) != 0.
   */
  public static final byte TEST_FLAG_METERS_RANGE_HI = 0x02;
  public static final byte TEST_FLAG_METERS_RANGE_LO = 0x04;
  public static final byte TEST_FLAG_HYPO_RANGE = 0x20;
  
  /**
   * Single-bit masks for record_contents, combined with |. For example CONCENTRATION | CARB_AMOUNT
   * gives 0x03, and adding MEAL_BOLUS_VALID gives 0x103.
   */
  public static final short RECORD_CONTENTS_CONCENTRATION					= 0x01;
  public static final short RECORD_CONTENTS_CARB_AMOUNT						= 0x02;
  public static final short RECORD_CONTENTS_HEALTH_PERCENTAGE			= 0x04;
  public static final short RECORD_CONTENTS_INSULIN								= 0x08;
  public static final short RECORD_CONTENTS_CONFIRMED_INSULIN_BIT_ZERO= 0x10;
  public static final short RECORD_CONTENTS_RECOMMENDATION_ACCEPTED		= 0x40;
  public static final short RECORD_CONTENTS_CORRECTION_BOLUS_VALID		= 0x80;
  public static final short RECORD_CONTENTS_MEAL_BOLUS_VALID					= 0x100;
  
  public static final int START_YEAR_RELATIVE_START = 2000;
  
  /**
   * Goes through init, so start_month is stored as 1 and crc keeps Java's default of 0.
   */
  public AdvRec_Or_HistoryRec_IN() {
    init();
  }
  
  /**
   * Every field is a primitive, so this is a full independent copy. crc is copied too, so the copy
   * equals the source.
   */
  public AdvRec_Or_HistoryRec_IN(AdvRec_Or_HistoryRec_IN that) {
    this.start_year = that.start_year;
    this.start_month = that.start_month;
    this.start_day = that.start_day;
    this.start_hours = that.start_hours;
    this.start_minutes = that.start_minutes;
    this.test_flags = that.test_flags;
    this.record_contents = that.record_contents;
    this.concentration = that.concentration;
    this.carb_amount = that.carb_amount;
    this.health_percentage = that.health_percentage;
    this.user_selected_correction_bolus = that.user_selected_correction_bolus;
    this.user_selected_meal_bolus = that.user_selected_meal_bolus;
    this.confirmed_correction_bolus = that.confirmed_correction_bolus;
    this.confirmed_meal_bolus = that.confirmed_meal_bolus;
    this.currently_allowed_bG = that.currently_allowed_bG;
    this.carb_ratio_insulin = that.carb_ratio_insulin;
    this.carb_ratio_carb = that.carb_ratio_carb;
    this.insulin_sensitivity_insulin = that.insulin_sensitivity_insulin;
    this.insulin_sensitivity_bG = that.insulin_sensitivity_bG;
    this.snack_limit = that.snack_limit;
    this.meal_rise = that.meal_rise;
    this.acting_time = that.acting_time;
    this.offset_time = that.offset_time;
    this.bG_lower_target = that.bG_lower_target;
    this.bG_upper_target = that.bG_upper_target;
    this.crc = that.crc;
  }
  
  /**
   * Zeroes every field except crc. The month goes through setStartMonth, so it is stored as 1;
   * that is the state isInitializedProperly expects. crc keeps its old value, so call generateCRC
   * afterwards if the checksum must match the zeroed fields.
   */
  public void init() {
    this.start_year = 0;
    this.setStartMonth((byte) 0);
    this.start_day = 0;
    this.start_hours = 0;
    this.start_minutes = 0;
    this.test_flags = 0;
    this.record_contents = 0;
    this.concentration = 0f;
    this.carb_amount = 0f;
    this.health_percentage = 0f;
    this.user_selected_correction_bolus = 0f;
    this.user_selected_meal_bolus = 0f;
    this.confirmed_correction_bolus = 0f;
    this.confirmed_meal_bolus = 0f;
    this.currently_allowed_bG = 0f;
    this.carb_ratio_insulin = 0f;
    this.carb_ratio_carb = 0f;
    this.insulin_sensitivity_insulin = 0f;
    this.insulin_sensitivity_bG = 0f;
    this.snack_limit = 0f;
    this.meal_rise = 0f;
    this.acting_time = 0;
    this.offset_time = 0;
    this.bG_lower_target = 0f;
    this.bG_upper_target = 0f;
  }
  
  /**
   * Checksums the bytes from buildByteArray, which leave crc out, so the result does not depend on
   * the old checksum. The cast keeps the low 16 bits. The setters do not update crc, so call this
   * again after changing any field.
   */
  public void generateCRC() {
    this.crc = (short) CRC16.calculateCRC16(this.buildByteArray());
  }

/**
   * @return the start_year
   */
  public byte getStartYear() {
    return start_year;
  }
  /**
   * @param start_year the start_year to set
   */
  public void setStartYear(byte start_year) {
    this.start_year = start_year;
  }
  /**
   * @return the start_month
   */
  public byte getStartMonth() {
    // Removes the +1 added by setStartMonth, so a stored 1 comes back as 0. readExternal stores
    // the raw byte from the stream, so the same -1 is applied to deserialized records.
    return (byte) (this.start_month - 1);
  }
  /**
   * @param start_month the start_month to set
   */
  public void setStartMonth(byte start_month) {
    // Stores the value plus one: setStartMonth(0) stores 1 and setStartMonth(11) stores 12.
    // buildByteArray, writeExternal, compareTo and equals all use the stored form.
    this.start_month = (byte) (start_month + 1);
  }
  /**
   * @return the start_day
   */
  public byte getStartDay() {
    return start_day;
  }
  /**
   * @param start_day the start_day to set
   */
  public void setStartDay(byte start_day) {
    this.start_day = start_day;
  }
  /**
   * @return the start_hours
   */
  public byte getStartHours() {
    return start_hours;
  }
  /**
   * @param start_hours the start_hours to set
   */
  public void setStartHours(byte start_hours) {
    this.start_hours = start_hours;
  }
  /**
   * @return the start_minutes
   */
  public byte getStartMinutes() {
    return start_minutes;
  }
  /**
   * @param start_minutes the start_minutes to set
   */
  public void setStartMinutes(byte start_minutes) {
    this.start_minutes = start_minutes;
  }
  /**
   * @return the test_flags
   */
  public byte getTestFlags() {
    return test_flags;
  }
  /**
   * @param test_flags the test_flags to set
   */
  public void setTestFlags(byte test_flags) {
    this.test_flags = test_flags;
  }
  /**
   * @return the record_contents
   */
  public short getRecordContents() {
    return record_contents;
  }
  /**
   * @param record_contents the record_contents to set
   */
  public void setRecordContents(short record_contents) {
    this.record_contents = record_contents;
  }
  /**
   * @return the concentration
   */
  public float getConcentration() {
    return concentration;
  }
  /**
   * @param concentration the concentration to set
   */
  public void setConcentration(float concentration) {
    this.concentration = concentration;
  }
  /**
   * @return the carb_amount
   */
  public float getCarbAmount() {
    return carb_amount;
  }
  /**
   * @param carb_amount the carb_amount to set
   */
  public void setCarbAmount(float carb_amount) {
    this.carb_amount = carb_amount;
  }
  /**
   * @return the health_percentage
   */
  public float getHealthPercentage() {
    return health_percentage;
  }
  /**
   * @param health_percentage the health_percentage to set
   */
  public void setHealthPercentage(float health_percentage) {
    this.health_percentage = health_percentage;
  }
  /**
   * @return the user_selected_correction_bolus
   */
  public float getUserSelectedCorrectionBolus() {
    return user_selected_correction_bolus;
  }
  /**
   * @param user_selected_correction_bolus the user_selected_correction_bolus to set
   */
  public void setUserSelectedCorrectionBolus(float user_selected_correction_bolus) {
    this.user_selected_correction_bolus = user_selected_correction_bolus;
  }
  /**
   * @return the user_selected_meal_bolus
   */
  public float getUserSelectedMealBolus() {
    return user_selected_meal_bolus;
  }
  /**
   * @param user_selected_meal_bolus the user_selected_meal_bolus to set
   */
  public void setUserSelectedMealBolus(float user_selected_meal_bolus) {
    this.user_selected_meal_bolus = user_selected_meal_bolus;
  }
  /**
   * @return the confirmed_correction_bolus
   */
  public float getConfirmedCorrectionBolus() {
    return confirmed_correction_bolus;
  }
  /**
   * @param confirmed_correction_bolus the confirmed_correction_bolus to set
   */
  public void setConfirmedCorrectionBolus(float confirmed_correction_bolus) {
    this.confirmed_correction_bolus = confirmed_correction_bolus;
  }
  /**
   * @return the confirmed_meal_bolus
   */
  public float getConfirmedMealBolus() {
    return confirmed_meal_bolus;
  }
  /**
   * @param confirmed_meal_bolus the confirmed_meal_bolus to set
   */
  public void setConfirmedMealBolus(float confirmed_meal_bolus) {
    this.confirmed_meal_bolus = confirmed_meal_bolus;
  }
  /**
   * @return the currently_allowed_bG
   */
  public float getCurrentlyAllowedbG() {
    return currently_allowed_bG;
  }
  /**
   * @param currently_allowed_bG the currently_allowed_bG to set
   */
  public void setCurrentlyAllowedbG(float currently_allowed_bG) {
    this.currently_allowed_bG = currently_allowed_bG;
  }
  /**
   * @return the carb_ratio_insulin
   */
  public float getCarbRatioInsulin() {
    return carb_ratio_insulin;
  }
  /**
   * @param carb_ratio_insulin the carb_ratio_insulin to set
   */
  public void setCarbRatioInsulin(float carb_ratio_insulin) {
    this.carb_ratio_insulin = carb_ratio_insulin;
  }
  /**
   * @return the carb_ratio_carb
   */
  public float getCarbRatioCarb() {
    return carb_ratio_carb;
  }
  /**
   * @param carb_ratio_carb the carb_ratio_carb to set
   */
  public void setCarbRatioCarb(float carb_ratio_carb) {
    this.carb_ratio_carb = carb_ratio_carb;
  }
  /**
   * @return the insulin_sensitivity_insulin
   */
  public float getInsulinSensitivityInsulin() {
    return insulin_sensitivity_insulin;
  }
  /**
   * @param insulin_sensitivity_insulin the insulin_sensitivity_insulin to set
   */
  public void setInsulinSensitivityInsulin(float insulin_sensitivity_insulin) {
    this.insulin_sensitivity_insulin = insulin_sensitivity_insulin;
  }
  /**
   * @return the insulin_sensitivity_bG
   */
  public float getInsulinSensitivitybG() {
    return insulin_sensitivity_bG;
  }
  /**
   * @param insulin_sensitivity_bG the insulin_sensitivity_bG to set
   */
  public void setInsulinSensitivitybG(float insulin_sensitivity_bG) {
    this.insulin_sensitivity_bG = insulin_sensitivity_bG;
  }
  /**
   * @return the snack_limit
   */
  public float getSnackLimit() {
    return snack_limit;
  }
  /**
   * @param snack_limit the snack_limit to set
   */
  public void setSnackLimit(float snack_limit) {
    this.snack_limit = snack_limit;
  }
  /**
   * @return the meal_rise
   */
  public float getMealRise() {
    return meal_rise;
  }
  /**
   * @param meal_rise the meal_rise to set
   */
  public void setMealRise(float meal_rise) {
    this.meal_rise = meal_rise;
  }
  /**
   * @return the acting_time
   */
  public short getActingTime() {
    return acting_time;
  }
  /**
   * @param acting_time the acting_time to set
   */
  public void setActingTime(short acting_time) {
    this.acting_time = acting_time;
  }
  /**
   * @return the offset_time
   */
  public short getOffsetTime() {
    return offset_time;
  }
  /**
   * @param offset_time the offset_time to set
   */
  public void setOffsetTime(short offset_time) {
    this.offset_time = offset_time;
  }
  /**
   * @return the bG_lower_target
   */
  public float getbGLowerTarget() {
    return bG_lower_target;
  }
  /**
   * @param bG_lower_target the bG_lower_target to set
   */
  public void setbGLowerTarget(float bG_lower_target) {
    this.bG_lower_target = bG_lower_target;
  }
  /**
   * @return the bG_upper_target
   */
  public float getbGUpperTarget() {
    return bG_upper_target;
  }
  /**
   * @param bG_upper_target the bG_upper_target to set
   */
  public void setbGUpperTarget(float bG_upper_target) {
    this.bG_upper_target = bG_upper_target;
  }
  /**
   * @return the crc
   */
  public short getCrc() {
    return crc;
  }
  /**
   * @param crc the crc to set
   */
  public void setCrc(short crc) {
    this.crc = crc;
  }

  public String getHexFormattedCrc() {
    // The mask turns the signed short into its unsigned value before formatting. For example, crc
    // = (short) 0xFFFF is -1 as a short and becomes 65535 after the mask.
    return ByteConverter.getFormattedString(0x0000FFFF & crc);
  }
  
  /**
   * Returns true only when every field holds the value init sets; crc is not checked. start_month
   * is compared with 1 because init stores month 0 as 1.
   */
  public boolean isInitializedProperly() {
    // Float == treats -0f as equal to 0f, so a field set to -0f still passes here, although equals
    // and hashCode tell the two apart.
    return this.start_year == 0
      && this.start_month == 1
      && this.start_day == 0
      && this.start_hours == 0
      && this.start_minutes == 0
      && this.test_flags == 0
      && this.record_contents == 0
      && this.concentration == 0f
      && this.carb_amount == 0f
      && this.health_percentage == 0f
      && this.user_selected_correction_bolus == 0f
      && this.user_selected_meal_bolus == 0f
      && this.confirmed_correction_bolus == 0f
      && this.confirmed_meal_bolus == 0f
      && this.currently_allowed_bG == 0f
      && this.carb_ratio_insulin == 0f
      && this.carb_ratio_carb == 0f
      && this.insulin_sensitivity_insulin == 0f
      && this.insulin_sensitivity_bG == 0f
      && this.snack_limit == 0f
      && this.meal_rise == 0f
      && this.acting_time == 0
      && this.offset_time == 0
      && this.bG_lower_target == 0f
      && this.bG_upper_target == 0f;
  }

  /**
   * The order of the adds fixes the byte layout that generateCRC checksums. Reordering them or
   * adding a field changes every checksum computed afterwards.
   */
  public byte[] buildByteArray() {
    // parameters that will not be included in the lists: crc
    List<byte[]> byteArrays = new ArrayList<byte[]>();
    byteArrays.add(ByteConverter.getBytes(this.start_year));
    byteArrays.add(ByteConverter.getBytes(this.start_month));
    byteArrays.add(ByteConverter.getBytes(this.start_day));
    byteArrays.add(ByteConverter.getBytes(this.start_hours));
    byteArrays.add(ByteConverter.getBytes(this.start_minutes));
    byteArrays.add(ByteConverter.getBytes(this.test_flags));
    byteArrays.add(ByteConverter.getBytes(this.record_contents));
    byteArrays.add(ByteConverter.getBytes(this.concentration));
    byteArrays.add(ByteConverter.getBytes(this.carb_amount));
    byteArrays.add(ByteConverter.getBytes(this.health_percentage));
    byteArrays.add(ByteConverter.getBytes(this.user_selected_correction_bolus));
    byteArrays.add(ByteConverter.getBytes(this.user_selected_meal_bolus));
    byteArrays.add(ByteConverter.getBytes(this.confirmed_correction_bolus));
    byteArrays.add(ByteConverter.getBytes(this.confirmed_meal_bolus));
    byteArrays.add(ByteConverter.getBytes(this.currently_allowed_bG));
    byteArrays.add(ByteConverter.getBytes(this.carb_ratio_insulin));
    byteArrays.add(ByteConverter.getBytes(this.carb_ratio_carb));
    byteArrays.add(ByteConverter.getBytes(this.insulin_sensitivity_insulin));
    byteArrays.add(ByteConverter.getBytes(this.insulin_sensitivity_bG));
    byteArrays.add(ByteConverter.getBytes(this.snack_limit));
    byteArrays.add(ByteConverter.getBytes(this.meal_rise));
    byteArrays.add(ByteConverter.getBytes(this.acting_time));
    byteArrays.add(ByteConverter.getBytes(this.offset_time));
    byteArrays.add(ByteConverter.getBytes(this.bG_lower_target));
    byteArrays.add(ByteConverter.getBytes(this.bG_upper_target));

    // First pass sums the part lengths so the result is allocated once at its final size.
    byte[] byteArray = null;
    int byteArrayLength = 0;
    for (byte[] byteArrayIt : byteArrays) {
      byteArrayLength += byteArrayIt.length;
    }
    byteArray = new byte[byteArrayLength];
    // Second pass copies each part at the running insertPoint. For parts of lengths 1 and 2, the
    // total is 3, the first part fills index 0 and the second fills indexes 1 and 2.
    int insertPoint = 0;
    for (byte[] byteArrayIt : byteArrays) {
      for (int i = 0; i < byteArrayIt.length; i++) {
        byteArray[insertPoint + i] = byteArrayIt[i];
      }
      insertPoint += byteArrayIt.length;
    }
    return byteArray;
  }
  
  /**
   * Must read in exactly the order and with the widths that writeExternal writes; change both
   * together. Reads of a byte and a short return signed values.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    this.start_year = in.readByte();
    this.start_month = in.readByte();
    this.start_day = in.readByte();
    this.start_hours = in.readByte();
    this.start_minutes = in.readByte();
    this.test_flags = in.readByte();
    this.record_contents = in.readShort();
    this.concentration = in.readFloat();
    this.carb_amount = in.readFloat();
    this.health_percentage = in.readFloat();
    this.user_selected_correction_bolus = in.readFloat();
    this.user_selected_meal_bolus = in.readFloat();
    this.confirmed_correction_bolus = in.readFloat();
    this.confirmed_meal_bolus = in.readFloat();
    this.currently_allowed_bG = in.readFloat();
    this.carb_ratio_insulin = in.readFloat();
    this.carb_ratio_carb = in.readFloat();
    this.insulin_sensitivity_insulin = in.readFloat();
    this.insulin_sensitivity_bG = in.readFloat();
    this.snack_limit = in.readFloat();
    this.meal_rise = in.readFloat();
    this.acting_time = in.readShort();
    this.offset_time = in.readShort();
    this.bG_lower_target = in.readFloat();
    this.bG_upper_target = in.readFloat();
    // crc is not in the stream, so it is recomputed from the fields just read.
    this.generateCRC();
  }

  /**
   * Writes every field except crc, in the same order as buildByteArray. writeByte keeps the low 8
   * bits of each byte field and writeShort keeps the low 16 bits of each short field.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeByte(this.start_year);
    out.writeByte(this.start_month);
    out.writeByte(this.start_day);
    out.writeByte(this.start_hours);
    out.writeByte(this.start_minutes);
    out.writeByte(this.test_flags);
    out.writeShort(this.record_contents);
    out.writeFloat(this.concentration);
    out.writeFloat(this.carb_amount);
    out.writeFloat(this.health_percentage);
    out.writeFloat(this.user_selected_correction_bolus);
    out.writeFloat(this.user_selected_meal_bolus);
    out.writeFloat(this.confirmed_correction_bolus);
    out.writeFloat(this.confirmed_meal_bolus);
    out.writeFloat(this.currently_allowed_bG);
    out.writeFloat(this.carb_ratio_insulin);
    out.writeFloat(this.carb_ratio_carb);
    out.writeFloat(this.insulin_sensitivity_insulin);
    out.writeFloat(this.insulin_sensitivity_bG);
    out.writeFloat(this.snack_limit);
    out.writeFloat(this.meal_rise);
    out.writeShort(this.acting_time);
    out.writeShort(this.offset_time);
    out.writeFloat(this.bG_lower_target);
    out.writeFloat(this.bG_upper_target);
  }

  /**
   * Prints the stored, one-based start_month and the signed crc, so the month differs by one from
   * getStartMonth, and crc 0xFFFF shows as -1.
   */
  @Override
  public String toString() {
    return "AdvRec_Or_HistoryRec_IN [start_year=" + start_year
        + ", start_month=" + start_month + ", start_day=" + start_day
        + ", start_hours=" + start_hours + ", start_minutes="
        + start_minutes + ", test_flags=" + test_flags + ", record_contents="
        + record_contents + ", concentration=" + concentration
        + ", carb_amount=" + carb_amount + ", health_percentage="
        + health_percentage + ", user_selected_correction_bolus="
        + user_selected_correction_bolus + ", user_selected_meal_bolus="
        + user_selected_meal_bolus + ", confirmed_correction_bolus="
        + confirmed_correction_bolus + ", confirmed_meal_bolus="
        + confirmed_meal_bolus + ", currently_allowed_bG="
        + currently_allowed_bG + ", carb_ratio_insulin="
        + carb_ratio_insulin + ", carb_ratio_carb=" + carb_ratio_carb
        + ", insulin_sensitivity_insulin=" + insulin_sensitivity_insulin
        + ", insulin_sensitivity_bG=" + insulin_sensitivity_bG
        + ", snack_limit=" + snack_limit + ", meal_rise=" + meal_rise
        + ", acting_time=" + acting_time + ", offset_time=" + offset_time
        + ", bG_lower_target=" + bG_lower_target + ", bG_upper_target="
        + bG_upper_target + ", crc=" + crc + "]";
  }

  /**
   * Folds each field into the result with the multiplier 31. Byte and short fields are
   * sign-extended to int, and floats go through floatToIntBits. It covers the same fields as
   * equals, including crc, so equal records hash the same.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + acting_time;
    result = prime * result + Float.floatToIntBits(bG_lower_target);
    result = prime * result + Float.floatToIntBits(bG_upper_target);
    result = prime * result + Float.floatToIntBits(carb_amount);
    result = prime * result + Float.floatToIntBits(carb_ratio_carb);
    result = prime * result + Float.floatToIntBits(carb_ratio_insulin);
    result = prime * result + Float.floatToIntBits(concentration);
    result = prime * result + Float.floatToIntBits(confirmed_correction_bolus);
    result = prime * result + Float.floatToIntBits(confirmed_meal_bolus);
    result = prime * result + crc;
    result = prime * result + Float.floatToIntBits(currently_allowed_bG);
    result = prime * result + Float.floatToIntBits(health_percentage);
    result = prime * result
        + Float.floatToIntBits(insulin_sensitivity_bG);
    result = prime * result
        + Float.floatToIntBits(insulin_sensitivity_insulin);
    result = prime * result + Float.floatToIntBits(meal_rise);
    result = prime * result + offset_time;
    result = prime * result + record_contents;
    result = prime * result + Float.floatToIntBits(snack_limit);
    result = prime * result + start_day;
    result = prime * result + start_hours;
    result = prime * result + start_minutes;
    result = prime * result + start_month;
    result = prime * result + start_year;
    result = prime * result + test_flags;
    result = prime * result
        + Float.floatToIntBits(user_selected_correction_bolus);
    result = prime * result
        + Float.floatToIntBits(user_selected_meal_bolus);
    return result;
  }

  /**
   * The getClass check means a subclass instance never equals a plain instance, even with
   * identical fields.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AdvRec_Or_HistoryRec_IN other = (AdvRec_Or_HistoryRec_IN) obj;
    if (acting_time != other.acting_time)
      return false;
    // Floats are compared by their bit patterns, so NaN equals NaN, but 0f and -0f are unequal.
    if (Float.floatToIntBits(bG_lower_target) != Float
        .floatToIntBits(other.bG_lower_target))
      return false;
    if (Float.floatToIntBits(bG_upper_target) != Float
        .floatToIntBits(other.bG_upper_target))
      return false;
    if (Float.floatToIntBits(carb_amount) != Float
        .floatToIntBits(other.carb_amount))
      return false;
    if (Float.floatToIntBits(carb_ratio_carb) != Float
        .floatToIntBits(other.carb_ratio_carb))
      return false;
    if (Float.floatToIntBits(carb_ratio_insulin) != Float
        .floatToIntBits(other.carb_ratio_insulin))
      return false;
    if (Float.floatToIntBits(concentration) != Float
        .floatToIntBits(other.concentration))
      return false;
    if (Float.floatToIntBits(confirmed_correction_bolus) != Float
        .floatToIntBits(other.confirmed_correction_bolus))
      return false;
    if (Float.floatToIntBits(confirmed_meal_bolus) != Float
        .floatToIntBits(other.confirmed_meal_bolus))
      return false;
    // crc takes part, so two records with identical data fields are unequal if only one has had
    // generateCRC run since its last change.
    if (crc != other.crc)
      return false;
    if (Float.floatToIntBits(currently_allowed_bG) != Float
        .floatToIntBits(other.currently_allowed_bG))
      return false;
    if (Float.floatToIntBits(health_percentage) != Float
        .floatToIntBits(other.health_percentage))
      return false;
    if (Float.floatToIntBits(insulin_sensitivity_bG) != Float
        .floatToIntBits(other.insulin_sensitivity_bG))
      return false;
    if (Float.floatToIntBits(insulin_sensitivity_insulin) != Float
        .floatToIntBits(other.insulin_sensitivity_insulin))
      return false;
    if (Float.floatToIntBits(meal_rise) != Float
        .floatToIntBits(other.meal_rise))
      return false;
    if (offset_time != other.offset_time)
      return false;
    if (record_contents != other.record_contents)
      return false;
    if (Float.floatToIntBits(snack_limit) != Float
        .floatToIntBits(other.snack_limit))
      return false;
    if (start_day != other.start_day)
      return false;
    if (start_hours != other.start_hours)
      return false;
    if (start_minutes != other.start_minutes)
      return false;
    if (start_month != other.start_month)
      return false;
    if (start_year != other.start_year)
      return false;
    if (test_flags != other.test_flags)
      return false;
    if (Float.floatToIntBits(user_selected_correction_bolus) != Float
        .floatToIntBits(other.user_selected_correction_bolus))
      return false;
    if (Float.floatToIntBits(user_selected_meal_bolus) != Float
        .floatToIntBits(other.user_selected_meal_bolus))
      return false;
    return true;
  }

  /**
   * Orders by year, then month, day, hours and minutes, each compared as a signed byte, and
   * returns at the first difference. The stored month is one-based, but that offset is the same on
   * both sides, so the order is unchanged.
   */
  @Override
  public int compareTo(AdvRec_Or_HistoryRec_IN another) {
    { if(this.start_year < another.start_year) return -1; else if(this.start_year > another.start_year) return 1; }
    { if(this.start_month < another.start_month) return -1; else if(this.start_month > another.start_month) return 1; }
    { if(this.start_day < another.start_day) return -1; else if(this.start_day > another.start_day) return 1; }
    { if(this.start_hours < another.start_hours) return -1; else if(this.start_hours > another.start_hours) return 1; }
    { if(this.start_minutes < another.start_minutes) return -1; 
    else if(this.start_minutes > another.start_minutes) return 1; }
    // Two records with the same start minute compare as 0 even when their other fields differ,
    // unlike equals.
    return 0;
  }
}
