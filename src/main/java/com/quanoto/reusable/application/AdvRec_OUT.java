/*
 * Holds one bolus-advice result: a contents bitmask, ten float values, a CRC received from outside
 * and a CRC computed here. generateCRC serializes the bitmask and the ten floats through
 * buildByteArray, leaving both CRC fields out, and stores the CRC16 of those bytes in
 * calculated_crc. The two hex getters then show the received and computed CRCs side by side for
 * comparison. readExternal and writeExternal use one fixed field order and append both CRCs.
 * equals and hashCode cover all thirteen fields, comparing floats by bit pattern.
 */
package com.quanoto.reusable.application;

import com.quanoto.boluscalculator.helper.ByteConverter;
import com.quanoto.boluscalculator.helper.CRC16;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Plain data holder: every field is protected and mutable, and the setters do no range or
 * consistency checks, so callers must keep the values and the CRC in step themselves.
 */
public class AdvRec_OUT implements Externalizable {
	// Attributes and Members
	protected short record_contents;
	protected float recommended_correction_bolus;
	protected float recommended_meal_bolus;
	protected float recommended_total_bolus;
	protected float carb_suggestion;
	protected float current_target;
	protected float correction_meal_increase;
	protected float correction_delta_bG;
	protected float currently_allowed_bG;
	protected float current_delta_bG;
	protected float max_allowed_bG;
	/**
	 * Expected CRC, set only through setCrc, init or readExternal; generateCRC never writes it.
	 */
	protected short crc;
	/**
	 * CRC computed over the current field values by generateCRC, or set directly with
	 * setCalculated_crc; init leaves it unchanged.
	 */
	protected short calculated_crc;

	// Record contents flags
	public static final short RECORD_CONTENTS_RECOMMENDED_CORRECTION_BOLUS = 0x0001;
	/**
	 * Each flag is a single bit, so flags combine with OR; for example correction plus meal bolus
	 * gives 0x0001 | 0x0002 = 0x0003.
	 */
	public static final short RECORD_CONTENTS_RECOMMENDED_MEAL_BOLUS = 0x0002;
	public static final short RECORD_CONTENTS_RECOMMENDED_TOTAL_BOLUS = 0x0004;
	public static final short RECORD_CONTENTS_CARB_SUGGESTION = 0x0008;
	public static final short RECORD_CONTENTS_CURRENT_TARGET = 0x0010;
	public static final short RECORD_CONTENTS_CORRECTION_MEAL_INCREASE = 0x0020;
	public static final short RECORD_CONTENTS_CORRECTION_DELTA_BG = 0x0040;
	public static final short RECORD_CONTENTS_CURRENTLY_ALLOWED_BG = 0x0080;
	public static final short RECORD_CONTENTS_CURRENT_DELTA_BG = 0x0100;
	public static final short RECORD_CONTENTS_MAX_ALLOWED_BG = 0x0200;

	public AdvRec_OUT() {
		init();
	}

	/**
	 * Copies all thirteen fields, including calculated_crc, so the copy keeps whatever CRC the
	 * source last computed even if that no longer matches its values.
	 */
	public AdvRec_OUT(AdvRec_OUT pObject) {
		this.record_contents = pObject.record_contents;
		this.recommended_correction_bolus = pObject.recommended_correction_bolus;
		this.recommended_meal_bolus = pObject.recommended_meal_bolus;
		this.recommended_total_bolus = pObject.recommended_total_bolus;
		this.carb_suggestion = pObject.carb_suggestion;
		this.current_target = pObject.current_target;
		this.correction_meal_increase = pObject.correction_meal_increase;
		this.correction_delta_bG = pObject.correction_delta_bG;
		this.currently_allowed_bG = pObject.currently_allowed_bG;
		this.current_delta_bG = pObject.current_delta_bG;
		this.max_allowed_bG = pObject.max_allowed_bG;
		this.crc = pObject.crc;
		this.calculated_crc = pObject.calculated_crc;
	}

	public void init() {
		init(0);
	}

	/**
	 * Sets every field except calculated_crc to pValue. The shorts keep only the low 16 bits
	 * (0x12345 becomes 0x2345). The floats hold small integers exactly, but large ints round, for
	 * example 16777217 becomes 16777216.0f.
	 */
	public void init(int pValue) {
		this.record_contents = (short) pValue;

		this.recommended_correction_bolus = pValue;
		this.recommended_meal_bolus = pValue;
		this.recommended_total_bolus = pValue;
		this.carb_suggestion = pValue;
		this.current_target = pValue;
		this.correction_meal_increase = pValue;
		this.correction_delta_bG = pValue;
		this.currently_allowed_bG = pValue;
		this.current_delta_bG = pValue;
		this.max_allowed_bG = pValue;
		this.crc = (short) pValue;
	}

	public short getRecordContents() {
		return record_contents;
	}

	public float getRecommendedCorrectionBolus() {
		return recommended_correction_bolus;
	}

	public float getRecommendedMealBolus() {
		return recommended_meal_bolus;
	}

	public float getRecommendedTotalBolus() {
		return recommended_total_bolus;
	}

	public float getCarbSuggestion() {
		return carb_suggestion;
	}

	public float getCurrentTarget() {
		return current_target;
	}

	public float getCorrectionMealIncrease() {
		return correction_meal_increase;
	}

	public float getCorrectionDeltabG() {
		return correction_delta_bG;
	}

	public float getCurrentlyAllowedbG() {
		return currently_allowed_bG;
	}

	public float getCurrentDeltabG() {
		return current_delta_bG;
	}

	public float getMaxAllowedbG() {
		return max_allowed_bG;
	}

	public short getCrc() {
		return crc;
	}

	public void setRecord_contents(short record_contents) {
		this.record_contents = record_contents;
	}

	public void setRecommended_correction_bolus(float recommended_correction_bolus) {
		this.recommended_correction_bolus = recommended_correction_bolus;
	}

	public void setRecommended_meal_bolus(float recommended_meal_bolus) {
		this.recommended_meal_bolus = recommended_meal_bolus;
	}

	public void setRecommended_total_bolus(float recommended_total_bolus) {
		this.recommended_total_bolus = recommended_total_bolus;
	}

	public void setCarb_suggestion(float carb_suggestion) {
		this.carb_suggestion = carb_suggestion;
	}

	public void setCurrent_target(float current_target) {
		this.current_target = current_target;
	}

	public void setCorrection_meal_increase(float correction_meal_increase) {
		this.correction_meal_increase = correction_meal_increase;
	}

	public void setCorrection_delta_bG(float correction_delta_bG) {
		this.correction_delta_bG = correction_delta_bG;
	}

	public void setCurrently_allowed_bG(float currently_allowed_bG) {
		this.currently_allowed_bG = currently_allowed_bG;
	}

	public void setCurrent_delta_bG(float current_delta_bG) {
		this.current_delta_bG = current_delta_bG;
	}

	public void setMax_allowed_bG(float max_allowed_bG) {
		this.max_allowed_bG = max_allowed_bG;
	}

	public void setCrc(short crc) {
		this.crc = crc;
	}

	public void setCalculated_crc(short calculated_crc) {
		this.calculated_crc = calculated_crc;
	}

	/**
	 * Recomputes from the fields as they are now, so call it after the last setter. The int result
	 * is narrowed to a short, keeping its low 16 bits. To check a record, compare the returned
	 * value with getCrc().
	 */
	public short generateCRC() {
		calculated_crc = (short) CRC16.calculateCRC16(buildByteArray());
		return calculated_crc;
	}

	public String getHexFormattedPassedCrc() {
		// Masking turns the signed short into its unsigned 0..65535 value before formatting; for
		// example (short) 0xFFFE is -2 and becomes 65534, so no sign-extended bits reach the hex
		// string.
		final int crcValue = crc & 0xFFFF;
		return ByteConverter.getFormattedString(crcValue);
	}

	public String getHexFormattedCalculatedCrc() {
		final int crcValue = calculated_crc & 0xFFFF;
		return ByteConverter.getFormattedString(crcValue);
	}

	/**
	 * Builds a byte array from the byte representations of all members except the CRCs
	 */
	public byte[] buildByteArray() {
		// Eleven slots, one for record_contents and one for each float. A new member needs a
		// larger array here, otherwise the assignments overflow it; an unfilled slot stays null
		// and makes the length loop throw.
		byte[][] byte_arrays = new byte[11][];
		int counter = 0;
		byte[] return_bytes = null;

		byte_arrays[counter++] = ByteConverter.getBytes(this.record_contents);

		byte_arrays[counter++] = ByteConverter.getBytes(this.recommended_correction_bolus);
		byte_arrays[counter++] = ByteConverter.getBytes(this.recommended_meal_bolus);
		byte_arrays[counter++] = ByteConverter.getBytes(this.recommended_total_bolus);
		byte_arrays[counter++] = ByteConverter.getBytes(this.carb_suggestion);
		byte_arrays[counter++] = ByteConverter.getBytes(this.current_target);
		byte_arrays[counter++] = ByteConverter.getBytes(this.correction_meal_increase);
		byte_arrays[counter++] = ByteConverter.getBytes(this.correction_delta_bG);
		byte_arrays[counter++] = ByteConverter.getBytes(this.currently_allowed_bG);
		byte_arrays[counter++] = ByteConverter.getBytes(this.current_delta_bG);
		byte_arrays[counter++] = ByteConverter.getBytes(this.max_allowed_bG);

		int index = 0;
		int total_length = 0;

		// determine total length
		for (byte[] b : byte_arrays) {
			// Summing the piece lengths sizes the buffer to whatever ByteConverter returns for
			// each type, so this method makes no assumption about field widths.
			total_length += b.length;
		}
		return_bytes = new byte[total_length];

		// combine all arrays into one
		for (byte[] ba : byte_arrays) {
			// Each piece is copied at the running offset; if the first piece has n bytes, the
			// second starts at index n. The field order here defines the CRC input, so reordering
			// changes every computed CRC.
			for (int i = 0; i < ba.length; ++i)
				return_bytes[index + i] = ba[i];

			index += ba.length;
		}

		return return_bytes;
	}

	/**
	 * Fields are read by position with no tags, so this order must exactly match writeExternal. A
	 * stream written with a different layout silently fills the wrong fields or ends early with an
	 * IOException.
	 */
	public void readExternal(ObjectInput pInput) throws IOException, ClassNotFoundException {
		record_contents = pInput.readShort();
		recommended_correction_bolus = pInput.readFloat();
		recommended_meal_bolus = pInput.readFloat();
		recommended_total_bolus = pInput.readFloat();
		carb_suggestion = pInput.readFloat();
		current_target = pInput.readFloat();
		correction_meal_increase = pInput.readFloat();
		correction_delta_bG = pInput.readFloat();
		currently_allowed_bG = pInput.readFloat();
		current_delta_bG = pInput.readFloat();
		max_allowed_bG = pInput.readFloat();
		crc = pInput.readShort();
		calculated_crc = pInput.readShort();
	}

	/**
	 * Unlike buildByteArray, this layout goes through ObjectOutput and also includes both CRC
	 * values, so a deserialized record keeps its received and computed CRCs without calling
	 * generateCRC.
	 */
	public void writeExternal(ObjectOutput pOutput) throws IOException {
		pOutput.writeShort(this.record_contents);

		pOutput.writeFloat(this.recommended_correction_bolus);
		pOutput.writeFloat(this.recommended_meal_bolus);
		pOutput.writeFloat(this.recommended_total_bolus);
		pOutput.writeFloat(this.carb_suggestion);
		pOutput.writeFloat(this.current_target);
		pOutput.writeFloat(this.correction_meal_increase);
		pOutput.writeFloat(this.correction_delta_bG);
		pOutput.writeFloat(this.currently_allowed_bG);
		pOutput.writeFloat(this.current_delta_bG);
		pOutput.writeFloat(this.max_allowed_bG);

		pOutput.writeShort(this.crc);
		pOutput.writeShort(this.calculated_crc);
	}

	@Override
	public String toString() {
		// Prints the raw signed shorts, so a CRC above 0x7FFF appears negative here; use the hex
		// getters to see it as an unsigned value.
		return "AdvRec_OUT [record_contents=" + record_contents + ", recommended_correction_bolus="
				+ recommended_correction_bolus + ", recommended_meal_bolus=" + recommended_meal_bolus
				+ ", recommended_total_bolus=" + recommended_total_bolus + ", carb_suggestion=" + carb_suggestion
				+ ", current_target=" + current_target + ", correction_meal_increase=" + correction_meal_increase
				+ ", correction_delta_bG=" + correction_delta_bG + ", currently_allowed_bG=" + currently_allowed_bG
				+ ", current_delta_bG=" + current_delta_bG + ", max_allowed_bG=" + max_allowed_bG + ", crc=" + crc
				+ ", calculated_crc=" + calculated_crc + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The shorts widen to int with their sign kept. The floats go through floatToIntBits, the
		// same comparison equals uses, so equal objects always give equal hashes.
		result = prime * result + calculated_crc;
		result = prime * result + Float.floatToIntBits(carb_suggestion);
		result = prime * result + Float.floatToIntBits(correction_delta_bG);
		result = prime * result + Float.floatToIntBits(correction_meal_increase);
		result = prime * result + crc;
		result = prime * result + Float.floatToIntBits(current_delta_bG);
		result = prime * result + Float.floatToIntBits(current_target);
		result = prime * result + Float.floatToIntBits(currently_allowed_bG);
		result = prime * result + Float.floatToIntBits(max_allowed_bG);
		result = prime * result + Float.floatToIntBits(recommended_correction_bolus);
		result = prime * result + Float.floatToIntBits(recommended_meal_bolus);
		result = prime * result + Float.floatToIntBits(recommended_total_bolus);
		result = prime * result + record_contents;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass is never equal to a plain
		// AdvRec_OUT, even when every field matches.
		if (getClass() != obj.getClass())
			return false;
		AdvRec_OUT other = (AdvRec_OUT) obj;
		// Floats are compared by their bits, not with ==. floatToIntBits maps every NaN to one
		// pattern, so NaN values count as equal, while 0.0f and -0.0f have different bits and
		// count as different.
		if (calculated_crc != other.calculated_crc)
			return false;
		if (Float.floatToIntBits(carb_suggestion) != Float.floatToIntBits(other.carb_suggestion))
			return false;
		if (Float.floatToIntBits(correction_delta_bG) != Float.floatToIntBits(other.correction_delta_bG))
			return false;
		if (Float.floatToIntBits(correction_meal_increase) != Float.floatToIntBits(other.correction_meal_increase))
			return false;
		if (crc != other.crc)
			return false;
		if (Float.floatToIntBits(current_delta_bG) != Float.floatToIntBits(other.current_delta_bG))
			return false;
		if (Float.floatToIntBits(current_target) != Float.floatToIntBits(other.current_target))
			return false;
		if (Float.floatToIntBits(currently_allowed_bG) != Float.floatToIntBits(other.currently_allowed_bG))
			return false;
		if (Float.floatToIntBits(max_allowed_bG) != Float.floatToIntBits(other.max_allowed_bG))
			return false;
		if (Float.floatToIntBits(recommended_correction_bolus) != Float.floatToIntBits(other.recommended_correction_bolus))
			return false;
		if (Float.floatToIntBits(recommended_meal_bolus) != Float.floatToIntBits(other.recommended_meal_bolus))
			return false;
		if (Float.floatToIntBits(recommended_total_bolus) != Float.floatToIntBits(other.recommended_total_bolus))
			return false;
		if (record_contents != other.record_contents)
			return false;
		return true;
	}
}
