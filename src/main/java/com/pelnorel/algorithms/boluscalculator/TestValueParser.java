/*
 * Reads an XML stream of test cases into a BCA_IO object that holds a list of tests. Each test
 * carries an input record, an expected-output record and a list of history records. parse first
 * describes the expected element paths with the Android SAX helpers and hangs a listener on each
 * container and leaf. Only then does it stream the document through Xml.parse. Container listeners
 * create a fresh object when their element starts and attach it to its parent when it ends, while
 * leaf listeners convert the element text and store it in whichever object is current. Those
 * current objects live in fields shared by all callbacks, and the nesting of the XML is what
 * guarantees a leaf always finds its parent already created.
 */
package com.pelnorel.algorithms.boluscalculator;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.quanoto.reusable.application.AdvRec_OUT;
import com.quanoto.reusable.application.AdvRec_Or_HistoryRec_IN;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Keeps parse state in fields because the anonymous listeners must both read and replace these
 * objects. One instance therefore must not run two parse calls at the same time, though calls one
 * after another are fine since parse starts a new BCA_IO each time.
 */
class TestValueParser {

	/**
	 * Result of the current parse. It is replaced at the start of every parse call, so an object
	 * returned earlier is not filled further by later calls.
	 */
	private BCA_IO mBca_IO;
	/**
	 * Test currently open: created when an ithTest element starts and appended to the result when
	 * it ends. Every leaf listener below dereferences it, which works because all their paths lie
	 * inside ithTest.
	 */
	private ithTest mCurrentIthTest;
	/**
	 * History record being filled, one new object per ithRecord element. It is separate from
	 * mCurrentAdvRecIn because both use the same class and the same leaf names, and only the
	 * element path decides which of the two a value lands in.
	 */
	private AdvRec_Or_HistoryRec_IN mCurrentIthRecord;
	/**
	 * Input record of the open test, replaced each time an AdvRec_IN element starts.
	 */
	private AdvRec_Or_HistoryRec_IN mCurrentAdvRecIn;
	/**
	 * Expected-output record of the open test, replaced each time an AdvRec_OUT element starts.
	 */
	private AdvRec_OUT mCurrentAdvRecOut;

	/**
	 * Tag names are matched exactly and case-sensitively, and the indentation mirrors the nesting
	 * built in parse. A name may occur at several depths, as RecordContents and CurrentlyAllowedbG
	 * do under both AdvRec_IN and AdvRec_OUT. The SAX helpers tell these apart by their parent
	 * path, not by name.
	 */
	private static final String root = "root";
		private static final String data = "Data";

			private static final String bcaio = "BCA_IO";

				private static final String tests = "Tests";

					private static final String ithTest = "ithTest";

						private static final String testrunnumber = "TestRunNumber";
						private static final String functioncall = "FunctionCall";
						private static final String errorcode = "ErrorCode";

						/**
						 * A single boolean leaf directly under ithTest, beside HistoryRecs rather
						 * than inside it.
						 */
						private static final String clearandload = "HistoryRec_ClearAndLoad";

						private static final String historyrecs = "HistoryRecs";

							private static final String numofrecs = "NumberOfRecords";

								private static final String advrecin = "AdvRec_IN";

									/**
									 * These AdvRec_IN leaf names are reused for the children of
									 * every ithRecord, so both record kinds must use identical tag
									 * spelling in the file.
									 */
									private static final String instartyear = "StartYear";
									private static final String instartmonth = "StartMonth";
									private static final String instartday = "StartDay";
									private static final String instarthours = "StartHours";
									private static final String instartminutes = "StartMinutes";

									private static final String intestflags = "TestFlags";

									private static final String inrecordcontents = "RecordContents";

									private static final String inconcentration = "Concentration";
									private static final String incarbamount = "CarbAmount";
									private static final String inhealthpercentage = "HealthPercentage";

									private static final String inuserselectedcorrectionbolus = "UserSelectedCorrectionBolus";
									private static final String inuserselectedmealbolus = "UserSelectedMealBolus";

									private static final String inconfirmedcorrectionbolus = "ConfirmedCorrectionBolus";
									private static final String inconfirmedmealbolus = "ConfirmedMealBolus";

									private static final String incurrentlyallowedbg = "CurrentlyAllowedbG";

									private static final String incarbratioinsulin = "CarbRatioInsulin";
									private static final String incarbratiocarbs = "CarbRatioCarbs";

									private static final String ininsulinsensitivityinsulin = "InsulinSensitivityInsulin";
									private static final String ininsulinsensitivitybg = "InsulinSensitivitybG";

									private static final String insnacklimit = "SnackLimit";
									private static final String inmealrise = "MealRise";

									private static final String inactingtime = "ActingTime";
									private static final String inoffsettime = "OffsetTime";

									private static final String inbglowertarget = "bG_LowerTarget";
									private static final String inbgupertarget = "bG_UpperTarget";

									private static final String incrc = "CRC";

								private static final String advrecout = "AdvRec_OUT";

									private static final String outreccontents = "RecordContents";
									private static final String outreccorrectionbolus = "RecommendedCorrectionBolus";
									private static final String outrecmealbolus = "RecommendedMealBolus";
									private static final String outrectotalbolus = "RecommendedTotalBolus";
									private static final String outcarbsuggestion = "CarbSuggestion";
									private static final String outcurtarget = "CurrentTarget";
									private static final String outcorrectionmealincrease = "CorrectionMealIncrease";
									private static final String outcorrectiondeltabg = "CorrectionDeltabG";
									private static final String outcurrentlyallowedbg = "CurrentlyAllowedbG";
									private static final String outcurrentdeltabg = "CurrentDeltabG";
									private static final String outmaxallowedbg = "MaxAllowedbG";

									private static final String outcrc = "CRC";

								/**
								 * Records sits directly under HistoryRecs, beside NumberOfRecords,
								 * and holds the repeated ithRecord elements.
								 */
								private static final String histrecords = "Records";

									private static final String ithrecord = "ithRecord";

	/**
	 * Returns the tests read from pXmlStream, which is handed to the parser as UTF-8. Elements
	 * outside the described paths are ignored, and a described element that never occurs just
	 * leaves its setter uncalled. Malformed XML surfaces as SAXException from Xml.parse, while
	 * leaf text that is not a number makes parseInt, valueOf or parseFloat throw
	 * NumberFormatException from inside a callback.
	 */
	public BCA_IO parse(final InputStream pXmlStream) throws IOException, SAXException {

		// Must exist before Xml.parse runs, because the ithTest end listener appends to its test
		// list.
		mBca_IO = new BCA_IO();

		// getChild only records a path to watch; nothing is read until Xml.parse at the end. The
		// document's outermost element must therefore be named root for any listener to fire.
		RootElement root_element = new RootElement(root);

		Element data_element = root_element.getChild(data);

		Element bcaio_element = data_element.getChild(bcaio);

		Element tests_element = bcaio_element.getChild(tests);

		// ithTest may repeat under Tests; each occurrence fires the same listeners and yields one
		// new test object.
		Element ithtest_element = tests_element.getChild(ithTest);
		Element testrunnumber_element = ithtest_element.getChild(testrunnumber);
		Element functioncall_element = ithtest_element.getChild(functioncall);
		Element errorcode_element = ithtest_element.getChild(errorcode);

		// NumberOfRecords is reached through HistoryRecs, while HistoryRec_ClearAndLoad is a
		// direct child of ithTest.
		Element clearandload_element = ithtest_element.getChild(clearandload);

		Element historyrecs_element = ithtest_element.getChild(historyrecs);
		Element numofrecs_element = historyrecs_element.getChild(numofrecs);

		// AdvRec_IN, AdvRec_OUT and HistoryRecs are siblings under ithTest. Their order in the
		// file does not matter, since each is stored into the test independently.
		Element advrecin_element = ithtest_element.getChild(advrecin);
		Element instartyear_element = advrecin_element.getChild(instartyear);
		Element instartmonth_element = advrecin_element.getChild(instartmonth);
		Element instartday_element = advrecin_element.getChild(instartday);
		Element instarthours_element = advrecin_element.getChild(instarthours);
		Element instartminutes_element = advrecin_element.getChild(instartminutes);
		Element intestflags_element = advrecin_element.getChild(intestflags);
		Element inrecordcontents_element = advrecin_element.getChild(inrecordcontents);
		Element inconcentration_element = advrecin_element.getChild(inconcentration);
		Element incarbamount_element = advrecin_element.getChild(incarbamount);
		Element inhealthpercentage_element = advrecin_element.getChild(inhealthpercentage);
		Element inuserselectedcorrectionbolus_element = advrecin_element.getChild(inuserselectedcorrectionbolus);
		Element inuserselectedmealbolus_element = advrecin_element.getChild(inuserselectedmealbolus);
		Element inconfirmedcorrectionbolus_element = advrecin_element.getChild(inconfirmedcorrectionbolus);
		Element inconfirmedmealbolus_element = advrecin_element.getChild(inconfirmedmealbolus);
		Element incurrentlyallowedbg_element = advrecin_element.getChild(incurrentlyallowedbg);
		Element incarbratioinsulin_element = advrecin_element.getChild(incarbratioinsulin);
		Element incarbratiocarbs_element = advrecin_element.getChild(incarbratiocarbs);
		Element ininsulinsensitivityinsulin_element = advrecin_element.getChild(ininsulinsensitivityinsulin);
		Element ininsulinsensitivitybg_element = advrecin_element.getChild(ininsulinsensitivitybg);
		Element insnacklimit_element = advrecin_element.getChild(insnacklimit);
		Element inmealrise_element = advrecin_element.getChild(inmealrise);
		Element inactingtime_element = advrecin_element.getChild(inactingtime);
		Element inoffsettime_element = advrecin_element.getChild(inoffsettime);
		Element inbglowertarget_element = advrecin_element.getChild(inbglowertarget);
		Element inbgupertarget_element = advrecin_element.getChild(inbgupertarget);
		Element incrc_element = advrecin_element.getChild(incrc);

		Element advrecout_element = ithtest_element.getChild(advrecout);
		Element outreccontents_element = advrecout_element.getChild(outreccontents);
		Element outreccorrectionbolus_element = advrecout_element.getChild(outreccorrectionbolus);
		Element outrecmealbolus_element = advrecout_element.getChild(outrecmealbolus);
		Element outrectotalbolus_element = advrecout_element.getChild(outrectotalbolus);
		Element outcarbsuggestion_element = advrecout_element.getChild(outcarbsuggestion);
		Element outcurtarget_element = advrecout_element.getChild(outcurtarget);
		Element outcorrectionmealincrease_element = advrecout_element.getChild(outcorrectionmealincrease);
		Element outcorrectiondeltabg_element = advrecout_element.getChild(outcorrectiondeltabg);
		Element outcurrentlyallowedbg_element = advrecout_element.getChild(outcurrentlyallowedbg);
		Element outcurrentdeltabg_element = advrecout_element.getChild(outcurrentdeltabg);
		Element outmaxallowedbg_element = advrecout_element.getChild(outmaxallowedbg);
		Element outcrc_element = advrecout_element.getChild(outcrc);

		// History records are reached through HistoryRecs, then Records, then ithRecord, and reuse
		// the AdvRec_IN leaf names below.
		Element histrecords_element = historyrecs_element.getChild(histrecords);
		Element histithrecord_element = histrecords_element.getChild(ithrecord);
		Element histstartyear_element = histithrecord_element.getChild(instartyear);
		Element histstartmonth_element = histithrecord_element.getChild(instartmonth);
		Element histstartday_element = histithrecord_element.getChild(instartday);
		Element histstarthours_element = histithrecord_element.getChild(instarthours);
		Element histstartminutes_element = histithrecord_element.getChild(instartminutes);
		Element histtestflags_element = histithrecord_element.getChild(intestflags);
		Element histrecordcontents_element = histithrecord_element.getChild(inrecordcontents);
		Element histconcentration_element = histithrecord_element.getChild(inconcentration);
		Element histcarbamount_element = histithrecord_element.getChild(incarbamount);
		Element histhealthpercentage_element = histithrecord_element.getChild(inhealthpercentage);
		Element histuserselectedcorrectionbolus_element = histithrecord_element.getChild(inuserselectedcorrectionbolus);
		Element histuserselectedmealbolus_element = histithrecord_element.getChild(inuserselectedmealbolus);
		Element histconfirmedcorrectionbolus_element = histithrecord_element.getChild(inconfirmedcorrectionbolus);
		Element histconfirmedmealbolus_element = histithrecord_element.getChild(inconfirmedmealbolus);
		Element histcurrentlyallowedbg_element = histithrecord_element.getChild(incurrentlyallowedbg);
		Element histcarbratioinsulin_element = histithrecord_element.getChild(incarbratioinsulin);
		Element histcarbratiocarbs_element = histithrecord_element.getChild(incarbratiocarbs);
		Element histinsulinsensitivityinsulin_element = histithrecord_element.getChild(ininsulinsensitivityinsulin);
		Element histinsulinsensitivitybg_element = histithrecord_element.getChild(ininsulinsensitivitybg);
		Element histsnacklimit_element = histithrecord_element.getChild(insnacklimit);
		Element histmealrise_element = histithrecord_element.getChild(inmealrise);
		Element histactingtime_element = histithrecord_element.getChild(inactingtime);
		Element histoffsettime_element = histithrecord_element.getChild(inoffsettime);
		Element histbglowertarget_element = histithrecord_element.getChild(inbglowertarget);
		Element histbgupertarget_element = histithrecord_element.getChild(inbgupertarget);
		Element histcrc_element = histithrecord_element.getChild(incrc);



		// start creates the test before any of its children are seen, and end appends it. Tests
		// therefore land in the result in document order, and an ithTest cut off before its
		// closing tag is never added.
		ithtest_element.setElementListener(new ElementListener() {
			public void start(Attributes attributes) {
				mCurrentIthTest = new ithTest();
			}

			public void end() {
				mBca_IO.getTests().add(mCurrentIthTest);
			}
		});

		testrunnumber_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Integer.valueOf does not trim, so a body padded with spaces or newlines, such as
				// " 7", throws NumberFormatException.
				mCurrentIthTest.setTestRunNumber(Integer.valueOf(body));
			}
		});

		functioncall_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Turning the text into a FunctionCall value is left entirely to
				// FunctionCall.determineEnum.
				mCurrentIthTest.setFunctionCall(FunctionCall.determineEnum(body));
			}
		});

		errorcode_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Parsed the same way as TestRunNumber, so an empty ErrorCode element throws
				// rather than defaulting to zero.
				mCurrentIthTest.setErrorCode(Integer.valueOf(body));
			}
		});

		clearandload_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Boolean.valueOf yields true only for "true" in any letter case. "1", "yes" or an
				// empty body all give false without an error.
				mCurrentIthTest.setHistoryRec_ClearAndLoad(Boolean.valueOf(body));
			}
		});

		numofrecs_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Stored exactly as given; parse never compares it with how many ithRecord
				// elements actually follow.
				mCurrentIthTest.setNumberOfRecords(Integer.valueOf(body));
			}
		});

		// start discards the input record of any earlier test. end calls generateCRC only after
		// every child leaf, CRC included, has been applied, and only then hands the record to the
		// test. History records get no such call.
		advrecin_element.setElementListener(new ElementListener() {
			public void start(Attributes attributes) {
				mCurrentAdvRecIn = new AdvRec_Or_HistoryRec_IN();
			}

			public void end() {
				mCurrentAdvRecIn.generateCRC();
				mCurrentIthTest.setAdvRec_IN(mCurrentAdvRecIn);
			}
		});

		instartyear_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// The cast keeps only the low 8 bits, so the value must fit a signed byte. "13"
				// stays 13, but "2013" silently becomes -35 (2013 - 8*256).
				mCurrentAdvRecIn.setStartYear((byte)Integer.parseInt(body));
			}
		});

		// The subtraction happens before the byte cast, so "12" gives 11 and "0" gives -1; no
		// range check is made.
		instartmonth_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// the file holds months 1-based, the record keeps them 0-based
				mCurrentAdvRecIn.setStartMonth((byte)(Integer.parseInt(body) - 1));
			}
		});

		instartday_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setStartDay((byte)Integer.parseInt(body));
			}
		});

		instarthours_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setStartHours((byte)Integer.parseInt(body));
			}
		});

		instartminutes_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setStartMinutes((byte)Integer.parseInt(body));
			}
		});

		intestflags_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Same 8-bit narrowing as StartYear, so "255" would be stored as -1.
				mCurrentAdvRecIn.setTestFlags((byte)Integer.parseInt(body));
			}
		});

		inrecordcontents_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// The short cast keeps 16 bits, so "40000" is stored as -25536 (40000 - 65536)
				// with no error.
				mCurrentAdvRecIn.setRecordContents((short)Integer.parseInt(body));
			}
		});

		inconcentration_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Float.parseFloat, unlike Integer.parseInt, ignores leading and trailing
				// whitespace. A padded float body therefore parses, while a padded integer body
				// throws.
				mCurrentAdvRecIn.setConcentration(Float.parseFloat(body));
			}
		});

		incarbamount_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setCarbAmount(Float.parseFloat(body));
			}
		});

		inhealthpercentage_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setHealthPercentage(Float.parseFloat(body));
			}
		});

		inuserselectedcorrectionbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setUserSelectedCorrectionBolus(Float.parseFloat(body));
			}
		});

		inuserselectedmealbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setUserSelectedMealBolus(Float.parseFloat(body));
			}
		});

		inconfirmedcorrectionbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setConfirmedCorrectionBolus(Float.parseFloat(body));
			}
		});

		inconfirmedmealbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setConfirmedMealBolus(Float.parseFloat(body));
			}
		});

		incurrentlyallowedbg_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setCurrentlyAllowedbG(Float.parseFloat(body));
			}
		});

		incarbratioinsulin_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setCarbRatioInsulin(Float.parseFloat(body));
			}
		});

		incarbratiocarbs_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setCarbRatioCarb(Float.parseFloat(body));
			}
		});

		ininsulinsensitivityinsulin_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setInsulinSensitivityInsulin(Float.parseFloat(body));
			}
		});

		ininsulinsensitivitybg_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setInsulinSensitivitybG(Float.parseFloat(body));
			}
		});

		insnacklimit_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setSnackLimit(Float.parseFloat(body));
			}
		});

		inmealrise_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setMealRise(Float.parseFloat(body));
			}
		});

		inactingtime_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Narrowed to short like RecordContents, so values above 32767 wrap to negative
				// numbers.
				mCurrentAdvRecIn.setActingTime((short)Integer.parseInt(body));
			}
		});

		inoffsettime_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setOffsetTime((short)Integer.parseInt(body));
			}
		});

		inbglowertarget_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setbGLowerTarget(Float.parseFloat(body));
			}
		});

		inbgupertarget_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecIn.setbGUpperTarget(Float.parseFloat(body));
			}
		});

		incrc_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// The CRC stated in the file is stored here, before generateCRC runs in the
				// AdvRec_IN end listener, because a child always ends before its parent.
				mCurrentAdvRecIn.setCrc((short)Integer.parseInt(body));
			}
		});

		// No CRC is generated for the output record; the CRC leaf below is the only CRC it
		// receives from this parser.
		advrecout_element.setElementListener(new ElementListener() {
			public void start(Attributes attributes) {
				mCurrentAdvRecOut = new AdvRec_OUT();
			}

			public void end() {
				// If a test has no AdvRec_OUT element, this never runs and the parser leaves the
				// test's output record unset.
				mCurrentIthTest.setAdvRec_OUT(mCurrentAdvRecOut);
			}
		});

		// Fires only for RecordContents under AdvRec_OUT; the same tag under AdvRec_IN goes to the
		// input record's setter instead.
		outreccontents_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setRecord_contents((short)Integer.parseInt(body));
			}
		});

		outreccorrectionbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setRecommended_correction_bolus(Float.parseFloat(body));
			}
		});

		outrecmealbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setRecommended_meal_bolus(Float.parseFloat(body));
			}
		});

		outrectotalbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setRecommended_total_bolus(Float.parseFloat(body));
			}
		});

		outcarbsuggestion_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setCarb_suggestion(Float.parseFloat(body));
			}
		});

		outcurtarget_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setCurrent_target(Float.parseFloat(body));
			}
		});

		outcorrectionmealincrease_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setCorrection_meal_increase(Float.parseFloat(body));
			}
		});

		outcorrectiondeltabg_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setCorrection_delta_bG(Float.parseFloat(body));
			}
		});

		outcurrentlyallowedbg_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setCurrently_allowed_bG(Float.parseFloat(body));
			}
		});

		outcurrentdeltabg_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setCurrent_delta_bG(Float.parseFloat(body));
			}
		});

		outmaxallowedbg_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setMax_allowed_bG(Float.parseFloat(body));
			}
		});

		outcrc_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentAdvRecOut.setCrc((short)Integer.parseInt(body));
			}
		});

		// Each Records element installs a new empty list on the current test, so the ithRecord end
		// listener always has a list to add to. A second Records block in the same test would
		// replace the first list and drop its records.
		histrecords_element.setElementListener(new ElementListener() {
			public void start(Attributes attributes) {
				mCurrentIthTest.setRecords(new LinkedList<AdvRec_Or_HistoryRec_IN>());
			}

			// Nothing to finish here: records are appended one by one as each ithRecord ends.
			public void end() {

			}
		});

		// Each ithRecord gets its own object, appended in document order.
		histithrecord_element.setElementListener(new ElementListener() {
			public void start(Attributes attributes) {
				mCurrentIthRecord = new AdvRec_Or_HistoryRec_IN();
			}

			public void end() {
				// getRecords returns the list installed by the Records start listener. ithRecord
				// can only be reached inside Records, so that list exists by now.
				mCurrentIthTest.getRecords().add(mCurrentIthRecord);
			}
		});

		// The history leaf listeners mirror the AdvRec_IN ones, with the same narrowing casts and
		// month shift, but write into mCurrentIthRecord.
		histstartyear_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setStartYear((byte)Integer.parseInt(body));
			}
		});

		// Same month shift as for AdvRec_IN, so "1" is stored as 0.
		histstartmonth_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// the file holds months 1-based, the record keeps them 0-based
				mCurrentIthRecord.setStartMonth((byte)(Integer.parseInt(body) - 1));
			}
		});

		histstartday_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setStartDay((byte)Integer.parseInt(body));
			}
		});

		histstarthours_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setStartHours((byte)Integer.parseInt(body));
			}
		});

		histstartminutes_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setStartMinutes((byte)Integer.parseInt(body));
			}
		});

		histtestflags_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setTestFlags((byte)Integer.parseInt(body));
			}
		});

		histrecordcontents_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setRecordContents((short)Integer.parseInt(body));
			}
		});

		histconcentration_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setConcentration(Float.parseFloat(body));
			}
		});

		histcarbamount_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setCarbAmount(Float.parseFloat(body));
			}
		});

		histhealthpercentage_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setHealthPercentage(Float.parseFloat(body));
			}
		});

		histuserselectedcorrectionbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setUserSelectedCorrectionBolus(Float.parseFloat(body));
			}
		});

		histuserselectedmealbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setUserSelectedMealBolus(Float.parseFloat(body));
			}
		});

		histconfirmedcorrectionbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setConfirmedCorrectionBolus(Float.parseFloat(body));
			}
		});

		histconfirmedmealbolus_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setConfirmedMealBolus(Float.parseFloat(body));
			}
		});

		histcurrentlyallowedbg_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setCurrentlyAllowedbG(Float.parseFloat(body));
			}
		});

		histcarbratioinsulin_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setCarbRatioInsulin(Float.parseFloat(body));
			}
		});

		histcarbratiocarbs_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setCarbRatioCarb(Float.parseFloat(body));
			}
		});

		histinsulinsensitivityinsulin_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setInsulinSensitivityInsulin(Float.parseFloat(body));
			}
		});

		histinsulinsensitivitybg_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setInsulinSensitivitybG(Float.parseFloat(body));
			}
		});

		histsnacklimit_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setSnackLimit(Float.parseFloat(body));
			}
		});

		histmealrise_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setMealRise(Float.parseFloat(body));
			}
		});

		// ActingTime and OffsetTime get the same short narrowing as their AdvRec_IN counterparts.
		histactingtime_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setActingTime((short)Integer.parseInt(body));
			}
		});

		histoffsettime_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setOffsetTime((short)Integer.parseInt(body));
			}
		});

		histbglowertarget_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setbGLowerTarget(Float.parseFloat(body));
			}
		});

		histbgupertarget_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setbGUpperTarget(Float.parseFloat(body));
			}
		});

		// A history record's end listener calls no generateCRC, so the stored CRC is exactly the
		// parsed value.
		histcrc_element.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mCurrentIthRecord.setCrc((short)Integer.parseInt(body));
			}
		});

		// Drives every listener above synchronously; when it returns normally, all tests have been
		// appended to mBca_IO. If it throws, the partly filled result is never returned.
		Xml.parse(pXmlStream, Xml.Encoding.UTF_8, root_element.getContentHandler());

		// Returns the object held in mBca_IO; the field is replaced only by the next parse call.
		return mBca_IO;
	}
}
