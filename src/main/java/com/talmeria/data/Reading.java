/*
 * Carries one measurement, with all its columns, between parsers, recorders, screens and
 * DataStore, together with run-time values that never reach the table. A new Reading has no row id
 * (0), person, monitor and sensor at -1, empty texts, the current time and an empty RR list, so a
 * producer can set only what it knows before the reading is stored. copyOf gives the caches an
 * object with its own Calendar and its own bio data list; the other object fields are shared
 * references. All getters and setters are final, but the class is open for subclasses such as
 * FoodEntry.
 */
package com.talmeria.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One row of table_readings: one field a column, as DataStore and DatabaseHelper read and write
 * them. reading1 to reading15 hold numbers as text, reading16 to reading20 text. The bio data
 * samples (bioData) are not a column: DataStore writes them to the file named in bioDataFile.
 * year to seconds are the date columns of schema 10, read only by DatabaseHelper's upgrade.
 */
public class Reading implements Serializable {
	private int id;
	private int personId;
	private int monitorId;
	private int sensorId;
	/**
	 * Empty text in a new reading and copied by copyOf; this class does not check it for
	 * uniqueness.
	 */
	private String externalId;
	/**
	 * Kept as a boolean here, but read and written as 0 or 1 through getIsManual and setIsManual.
	 */
	private boolean manual;
	/**
	 * Each reading value starts as empty text, so a reading that sets only reading1 still carries
	 * nineteen empty values rather than nulls.
	 */
	private String reading1;
	private String reading2;
	private String reading3;
	private String reading4;
	private String reading5;
	private String reading6;
	private String reading7;
	private String reading8;
	private String reading9;
	private String reading10;
	private String reading11;
	private String reading12;
	private String reading13;
	private String reading14;
	private String reading15;
	private String reading16;
	private String reading17;
	private String reading18;
	private String reading19;
	private String reading20;
	/**
	 * unit1 to unit10 start at 0; there are twenty reading values but only ten unit fields, so not
	 * every value has a unit of its own.
	 */
	private int unit1;
	private int unit2;
	private int unit3;
	private int unit4;
	private int unit5;
	private int unit6;
	private int unit7;
	private int unit8;
	private int unit9;
	private int unit10;
	/**
	 * One flag per server, false in a new reading and copied by copyOf.
	 */
	private boolean serverFatsecret;
	private boolean serverFitbit;
	private boolean serverWithings;
	private boolean serverHealthVault;
	private boolean serverTmed;
	/**
	 * Starts as the time of construction. setDateTime stores the caller's Calendar itself, so a
	 * later change to that Calendar changes this reading.
	 */
	private Calendar dateTime;
	/**
	 * category and remark are ints that start at 0; this class gives them no range.
	 */
	private int category;
	private int remark;
	/**
	 * note, assessment and the fifteen question and answer pairs all start as empty text.
	 */
	private String note;
	private String assessment;
	private String question1;
	private String question2;
	private String question3;
	private String question4;
	private String question5;
	private String question6;
	private String question7;
	private String question8;
	private String question9;
	private String question10;
	private String question11;
	private String question12;
	private String question13;
	private String question14;
	private String question15;
	private String answer1;
	private String answer2;
	private String answer3;
	private String answer4;
	private String answer5;
	private String answer6;
	private String answer7;
	private String answer8;
	private String answer9;
	private String answer10;
	private String answer11;
	private String answer12;
	private String answer13;
	private String answer14;
	private String answer15;
	/**
	 * Null in a new reading, unlike the text columns; the samples file it names is written and
	 * read by DataStore, not by this class.
	 */
	private String bioDataFile;
	/**
	 * bioDataSize, bioDataFirstReading and bioDataLastReading start at 0 and are only stored here;
	 * nothing in this class derives them from bioData.
	 */
	private long bioDataSize;
	private long bioDataFirstReading;
	private long bioDataLastReading;
	/**
	 * Null in a new reading. setBioData keeps the caller's list itself, while copyOf builds a new
	 * list over the same samples.
	 */
	private List<BioReading> bioData;
	/**
	 * year to seconds start at 0; nothing in this class derives them from dateTime or keeps them
	 * in step with it.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minutes;
	private int seconds;

	/*
	 * Values a reading carries at run time only, with no column: they travel with the reading
	 * from a parser to the recorders and screens and are not stored.
	 * test: a status or configuration reading (sensor test), which the recorders show but do not
	 * store. rrIntervals: the RR intervals of a BLE heart rate notification. matchesDevice: false
	 * when a scale reading belongs to another profile on the scale. batteryLevel: the sensor's
	 * battery level. status: the sensor's status code (1 to 10: the probe needs attention).
	 * lastMeasurement and deleted have no writer in the code and stay false.
	 */
	private boolean test;
	/**
	 * Never null in a new reading, since it starts as an empty list, but setRrIntervals can
	 * replace it with any list the caller passes.
	 */
	private ArrayList<Integer> rrIntervals;
	private boolean matchesDevice;
	/**
	 * Text, null until a producer sets it.
	 */
	private String batteryLevel;
	private boolean lastMeasurement;
	private boolean deleted;
	private int status;

	/**
	 * id 0 marks a reading without a stored row (DataStore.updateReadingServerFlags); an insert
	 * that SQLite rejects leaves -1. Person, monitor and sensor start at -1 (not set), the texts
	 * at "" and the date at now, so that DataStore can store a reading that sets only some fields.
	 */
	public Reading() {
		this.personId = -1;
		this.monitorId = -1;
		this.sensorId = -1;
		this.externalId = "";
		this.reading1 = "";
		this.reading2 = "";
		this.reading3 = "";
		this.reading4 = "";
		this.reading5 = "";
		this.reading6 = "";
		this.reading7 = "";
		this.reading8 = "";
		this.reading9 = "";
		this.reading10 = "";
		this.reading11 = "";
		this.reading12 = "";
		this.reading13 = "";
		this.reading14 = "";
		this.reading15 = "";
		this.reading16 = "";
		this.reading17 = "";
		this.reading18 = "";
		this.reading19 = "";
		this.reading20 = "";
		// True by default, so a reading counts as matching unless a producer sets it false.
		this.matchesDevice = true;
		// A fresh list per reading, so two newly built readings never share RR lists; copyOf is
		// where sharing begins.
		this.rrIntervals = new ArrayList<Integer>();
		// The time is taken when the object is built, not when it is stored: a reading built at
		// 10:00 and stored at 10:05 keeps 10:00 unless setDateTime is called.
		this.dateTime = Calendar.getInstance();
		this.note = "";
		this.assessment = "";
		// Every question and answer starts empty, so a questionnaire with three answered questions
		// leaves twelve empty pairs.
		this.question1 = "";
		this.question2 = "";
		this.question3 = "";
		this.question4 = "";
		this.question5 = "";
		this.question6 = "";
		this.question7 = "";
		this.question8 = "";
		this.question9 = "";
		this.question10 = "";
		this.question11 = "";
		this.question12 = "";
		this.question13 = "";
		this.question14 = "";
		this.question15 = "";
		this.answer1 = "";
		this.answer2 = "";
		this.answer3 = "";
		this.answer4 = "";
		this.answer5 = "";
		this.answer6 = "";
		this.answer7 = "";
		this.answer8 = "";
		this.answer9 = "";
		this.answer10 = "";
		this.answer11 = "";
		this.answer12 = "";
		this.answer13 = "";
		this.answer14 = "";
		// bioData, bioDataFile, batteryLevel and the numbers not set above keep Java's defaults:
		// null for objects, and 0 or false otherwise.
		this.answer15 = "";
	}

	/**
	 * A copy for the caches: the fields are copied one by one; the Calendar is cloned and the bio
	 * data list is copied, so later changes to the original do not reach the copy.
	 */
	public static Reading copyOf(final Reading r) {
		// Builds a new object and overwrites it field by field, so a field left out here would
		// keep its constructor default, such as the current time or an empty text. It always
		// returns a plain Reading, so copying a FoodEntry yields a Reading, not a FoodEntry.
		final Reading c = new Reading();
		// A null argument throws a NullPointerException here.
		c.id = r.id;
		c.personId = r.personId;
		c.monitorId = r.monitorId;
		c.sensorId = r.sensorId;
		// Strings are shared, not duplicated; because String cannot change, a setter on the copy
		// replaces its reference without touching the source.
		c.externalId = r.externalId;
		c.manual = r.manual;
		c.reading1 = r.reading1;
		c.reading2 = r.reading2;
		c.reading3 = r.reading3;
		c.reading4 = r.reading4;
		c.reading5 = r.reading5;
		c.reading6 = r.reading6;
		c.reading7 = r.reading7;
		c.reading8 = r.reading8;
		c.reading9 = r.reading9;
		c.reading10 = r.reading10;
		c.reading11 = r.reading11;
		c.reading12 = r.reading12;
		c.reading13 = r.reading13;
		c.reading14 = r.reading14;
		c.reading15 = r.reading15;
		c.reading16 = r.reading16;
		c.reading17 = r.reading17;
		c.reading18 = r.reading18;
		c.reading19 = r.reading19;
		c.reading20 = r.reading20;
		c.unit1 = r.unit1;
		c.unit2 = r.unit2;
		c.unit3 = r.unit3;
		c.unit4 = r.unit4;
		c.unit5 = r.unit5;
		c.unit6 = r.unit6;
		c.unit7 = r.unit7;
		c.unit8 = r.unit8;
		c.unit9 = r.unit9;
		c.unit10 = r.unit10;
		// The five server flags are copied, so a copy reports the same per-server flags as its
		// source at the moment of copying.
		c.serverFatsecret = r.serverFatsecret;
		c.serverFitbit = r.serverFitbit;
		c.serverWithings = r.serverWithings;
		c.serverHealthVault = r.serverHealthVault;
		c.serverTmed = r.serverTmed;
		// A null dateTime stays null; otherwise the clone means that moving the copy's time, for
		// example adding a day, leaves the source's Calendar as it was.
		c.dateTime = (r.dateTime == null) ? null : (Calendar) r.dateTime.clone();
		c.category = r.category;
		c.remark = r.remark;
		c.note = r.note;
		c.assessment = r.assessment;
		c.question1 = r.question1;
		c.question2 = r.question2;
		c.question3 = r.question3;
		c.question4 = r.question4;
		c.question5 = r.question5;
		c.question6 = r.question6;
		c.question7 = r.question7;
		c.question8 = r.question8;
		c.question9 = r.question9;
		c.question10 = r.question10;
		c.question11 = r.question11;
		c.question12 = r.question12;
		c.question13 = r.question13;
		c.question14 = r.question14;
		c.question15 = r.question15;
		c.answer1 = r.answer1;
		c.answer2 = r.answer2;
		c.answer3 = r.answer3;
		c.answer4 = r.answer4;
		c.answer5 = r.answer5;
		c.answer6 = r.answer6;
		c.answer7 = r.answer7;
		c.answer8 = r.answer8;
		c.answer9 = r.answer9;
		c.answer10 = r.answer10;
		c.answer11 = r.answer11;
		c.answer12 = r.answer12;
		c.answer13 = r.answer13;
		c.answer14 = r.answer14;
		c.answer15 = r.answer15;
		// The file name, size and first and last values are copied as stored. The file itself is
		// not duplicated, so source and copy name the same file.
		c.bioDataFile = r.bioDataFile;
		c.bioDataSize = r.bioDataSize;
		c.bioDataFirstReading = r.bioDataFirstReading;
		c.bioDataLastReading = r.bioDataLastReading;
		// A new ArrayList over the same BioReading objects; BioReading has no setters, so a shared
		// sample cannot be changed through either list.
		c.bioData = (r.bioData == null) ? null : new ArrayList<BioReading>(r.bioData);
		// Copied unchanged; copyOf does not derive them from the cloned dateTime.
		c.year = r.year;
		c.month = r.month;
		c.day = r.day;
		c.hour = r.hour;
		c.minutes = r.minutes;
		c.seconds = r.seconds;
		c.test = r.test;
		// The RR list is not copied: source and copy hold the same ArrayList, so an interval added
		// through one is seen by the other.
		c.rrIntervals = r.rrIntervals;
		c.matchesDevice = r.matchesDevice;
		c.batteryLevel = r.batteryLevel;
		c.lastMeasurement = r.lastMeasurement;
		c.deleted = r.deleted;
		// Run-time values are copied too, so a cached copy keeps the test flag, status and battery
		// level of its source.
		c.status = r.status;
		return c;
	}

	/**
	 * 0 for a reading built here and never given an id; copyOf keeps the value, so a copy of a
	 * stored reading refers to the same row.
	 */
	public final int getId() {
		return this.id;
	}

	public final void setId(final int id) {
		this.id = id;
	}

	public final int getPersonId() {
		return this.personId;
	}

	public final void setPersonId(final int personId) {
		this.personId = personId;
	}

	public final int getMonitorId() {
		return this.monitorId;
	}

	public final void setMonitorId(final int monitorId) {
		this.monitorId = monitorId;
	}

	/**
	 * -1 when no sensor was set, for example when the producer never calls setSensorId.
	 */
	public final int getSensorId() {
		return this.sensorId;
	}

	public final void setSensorId(final int sensorId) {
		this.sensorId = sensorId;
	}

	public final String getExternalId() {
		return this.externalId;
	}

	public final void setExternalId(final String externalId) {
		this.externalId = externalId;
	}

	/**
	 * The same value as getIsManual, as a boolean.
	 */
	public final boolean isManual() {
		return this.manual;
	}

	public final void setManual(final boolean manual) {
		this.manual = manual;
	}

	public final String getReading1() {
		return this.reading1;
	}

	/**
	 * Accepts null, as all text setters do; the constructor's empty texts hold only while callers
	 * pass text.
	 */
	public final void setReading1(final String reading1) {
		this.reading1 = reading1;
	}

	public final String getReading2() {
		return this.reading2;
	}

	public final void setReading2(final String reading2) {
		this.reading2 = reading2;
	}

	public final String getReading3() {
		return this.reading3;
	}

	public final void setReading3(final String reading3) {
		this.reading3 = reading3;
	}

	public final String getReading4() {
		return this.reading4;
	}

	public final void setReading4(final String reading4) {
		this.reading4 = reading4;
	}

	public final String getReading5() {
		return this.reading5;
	}

	public final void setReading5(final String reading5) {
		this.reading5 = reading5;
	}

	public final String getReading6() {
		return this.reading6;
	}

	public final void setReading6(final String reading6) {
		this.reading6 = reading6;
	}

	public final String getReading7() {
		return this.reading7;
	}

	public final void setReading7(final String reading7) {
		this.reading7 = reading7;
	}

	public final String getReading8() {
		return this.reading8;
	}

	public final void setReading8(final String reading8) {
		this.reading8 = reading8;
	}

	public final String getReading9() {
		return this.reading9;
	}

	public final void setReading9(final String reading9) {
		this.reading9 = reading9;
	}

	public final String getReading10() {
		return this.reading10;
	}

	public final void setReading10(final String reading10) {
		this.reading10 = reading10;
	}

	public final String getReading11() {
		return this.reading11;
	}

	public final void setReading11(final String reading11) {
		this.reading11 = reading11;
	}

	public final String getReading12() {
		return this.reading12;
	}

	public final void setReading12(final String reading12) {
		this.reading12 = reading12;
	}

	public final String getReading13() {
		return this.reading13;
	}

	public final void setReading13(final String reading13) {
		this.reading13 = reading13;
	}

	public final String getReading14() {
		return this.reading14;
	}

	public final void setReading14(final String reading14) {
		this.reading14 = reading14;
	}

	public final String getReading15() {
		return this.reading15;
	}

	public final void setReading15(final String reading15) {
		this.reading15 = reading15;
	}

	public final String getReading16() {
		return this.reading16;
	}

	public final void setReading16(final String reading16) {
		this.reading16 = reading16;
	}

	public final String getReading17() {
		return this.reading17;
	}

	public final void setReading17(final String reading17) {
		this.reading17 = reading17;
	}

	public final String getReading18() {
		return this.reading18;
	}

	public final void setReading18(final String reading18) {
		this.reading18 = reading18;
	}

	public final String getReading19() {
		return this.reading19;
	}

	public final void setReading19(final String reading19) {
		this.reading19 = reading19;
	}

	public final String getReading20() {
		return this.reading20;
	}

	public final void setReading20(final String reading20) {
		this.reading20 = reading20;
	}

	public final int getUnit1() {
		return this.unit1;
	}

	public final void setUnit1(final int unit1) {
		this.unit1 = unit1;
	}

	public final int getUnit2() {
		return this.unit2;
	}

	public final void setUnit2(final int unit2) {
		this.unit2 = unit2;
	}

	public final int getUnit3() {
		return this.unit3;
	}

	public final void setUnit3(final int unit3) {
		this.unit3 = unit3;
	}

	public final int getUnit4() {
		return this.unit4;
	}

	public final void setUnit4(final int unit4) {
		this.unit4 = unit4;
	}

	public final int getUnit5() {
		return this.unit5;
	}

	public final void setUnit5(final int unit5) {
		this.unit5 = unit5;
	}

	public final int getUnit6() {
		return this.unit6;
	}

	public final void setUnit6(final int unit6) {
		this.unit6 = unit6;
	}

	public final int getUnit7() {
		return this.unit7;
	}

	public final void setUnit7(final int unit7) {
		this.unit7 = unit7;
	}

	public final int getUnit8() {
		return this.unit8;
	}

	public final void setUnit8(final int unit8) {
		this.unit8 = unit8;
	}

	public final int getUnit9() {
		return this.unit9;
	}

	public final void setUnit9(final int unit9) {
		this.unit9 = unit9;
	}

	public final int getUnit10() {
		return this.unit10;
	}

	public final void setUnit10(final int unit10) {
		this.unit10 = unit10;
	}

	public final boolean isServerFatsecret() {
		return this.serverFatsecret;
	}

	/**
	 * Changes only this object; a copy made earlier by copyOf keeps its own flag.
	 */
	public final void setServerFatsecret(final boolean serverFatsecret) {
		this.serverFatsecret = serverFatsecret;
	}

	public final boolean isServerFitbit() {
		return this.serverFitbit;
	}

	public final void setServerFitbit(final boolean serverFitbit) {
		this.serverFitbit = serverFitbit;
	}

	public final boolean isServerWithings() {
		return this.serverWithings;
	}

	public final void setServerWithings(final boolean serverWithings) {
		this.serverWithings = serverWithings;
	}

	public final boolean isServerHealthVault() {
		return this.serverHealthVault;
	}

	public final void setServerHealthVault(final boolean serverHealthVault) {
		this.serverHealthVault = serverHealthVault;
	}

	public final boolean isServerTmed() {
		return this.serverTmed;
	}

	public final void setServerTmed(final boolean serverTmed) {
		this.serverTmed = serverTmed;
	}

	/**
	 * Returns the reading's own Calendar, not a copy, so a caller that changes it changes this
	 * reading's time.
	 */
	public final Calendar getDateTime() {
		return this.dateTime;
	}

	/**
	 * copyOf handles a null Calendar, so null is a value this field can take.
	 */
	public final void setDateTime(final Calendar dateTime) {
		this.dateTime = dateTime;
	}

	public final int getCategory() {
		return this.category;
	}

	public final void setCategory(final int category) {
		this.category = category;
	}

	public final int getRemark() {
		return this.remark;
	}

	public final void setRemark(final int remark) {
		this.remark = remark;
	}

	public final String getNote() {
		return this.note;
	}

	/**
	 * A null replaces the empty start value, as with the other text setters.
	 */
	public final void setNote(final String note) {
		this.note = note;
	}

	public final String getAssessment() {
		return this.assessment;
	}

	public final void setAssessment(final String assessment) {
		this.assessment = assessment;
	}

	public final String getQuestion1() {
		return this.question1;
	}

	public final void setQuestion1(final String question1) {
		this.question1 = question1;
	}

	public final String getQuestion2() {
		return this.question2;
	}

	public final void setQuestion2(final String question2) {
		this.question2 = question2;
	}

	public final String getQuestion3() {
		return this.question3;
	}

	public final void setQuestion3(final String question3) {
		this.question3 = question3;
	}

	public final String getQuestion4() {
		return this.question4;
	}

	public final void setQuestion4(final String question4) {
		this.question4 = question4;
	}

	public final String getQuestion5() {
		return this.question5;
	}

	public final void setQuestion5(final String question5) {
		this.question5 = question5;
	}

	public final String getQuestion6() {
		return this.question6;
	}

	public final void setQuestion6(final String question6) {
		this.question6 = question6;
	}

	public final String getQuestion7() {
		return this.question7;
	}

	public final void setQuestion7(final String question7) {
		this.question7 = question7;
	}

	public final String getQuestion8() {
		return this.question8;
	}

	public final void setQuestion8(final String question8) {
		this.question8 = question8;
	}

	public final String getQuestion9() {
		return this.question9;
	}

	public final void setQuestion9(final String question9) {
		this.question9 = question9;
	}

	public final String getQuestion10() {
		return this.question10;
	}

	public final void setQuestion10(final String question10) {
		this.question10 = question10;
	}

	public final String getQuestion11() {
		return this.question11;
	}

	public final void setQuestion11(final String question11) {
		this.question11 = question11;
	}

	public final String getQuestion12() {
		return this.question12;
	}

	public final void setQuestion12(final String question12) {
		this.question12 = question12;
	}

	public final String getQuestion13() {
		return this.question13;
	}

	public final void setQuestion13(final String question13) {
		this.question13 = question13;
	}

	public final String getQuestion14() {
		return this.question14;
	}

	public final void setQuestion14(final String question14) {
		this.question14 = question14;
	}

	public final String getQuestion15() {
		return this.question15;
	}

	public final void setQuestion15(final String question15) {
		this.question15 = question15;
	}

	public final String getAnswer1() {
		return this.answer1;
	}

	public final void setAnswer1(final String answer1) {
		this.answer1 = answer1;
	}

	public final String getAnswer2() {
		return this.answer2;
	}

	public final void setAnswer2(final String answer2) {
		this.answer2 = answer2;
	}

	public final String getAnswer3() {
		return this.answer3;
	}

	public final void setAnswer3(final String answer3) {
		this.answer3 = answer3;
	}

	public final String getAnswer4() {
		return this.answer4;
	}

	public final void setAnswer4(final String answer4) {
		this.answer4 = answer4;
	}

	public final String getAnswer5() {
		return this.answer5;
	}

	public final void setAnswer5(final String answer5) {
		this.answer5 = answer5;
	}

	public final String getAnswer6() {
		return this.answer6;
	}

	public final void setAnswer6(final String answer6) {
		this.answer6 = answer6;
	}

	public final String getAnswer7() {
		return this.answer7;
	}

	public final void setAnswer7(final String answer7) {
		this.answer7 = answer7;
	}

	public final String getAnswer8() {
		return this.answer8;
	}

	public final void setAnswer8(final String answer8) {
		this.answer8 = answer8;
	}

	public final String getAnswer9() {
		return this.answer9;
	}

	public final void setAnswer9(final String answer9) {
		this.answer9 = answer9;
	}

	public final String getAnswer10() {
		return this.answer10;
	}

	public final void setAnswer10(final String answer10) {
		this.answer10 = answer10;
	}

	public final String getAnswer11() {
		return this.answer11;
	}

	public final void setAnswer11(final String answer11) {
		this.answer11 = answer11;
	}

	public final String getAnswer12() {
		return this.answer12;
	}

	public final void setAnswer12(final String answer12) {
		this.answer12 = answer12;
	}

	public final String getAnswer13() {
		return this.answer13;
	}

	public final void setAnswer13(final String answer13) {
		this.answer13 = answer13;
	}

	public final String getAnswer14() {
		return this.answer14;
	}

	public final void setAnswer14(final String answer14) {
		this.answer14 = answer14;
	}

	public final String getAnswer15() {
		return this.answer15;
	}

	public final void setAnswer15(final String answer15) {
		this.answer15 = answer15;
	}

	public final String getBioDataFile() {
		return this.bioDataFile;
	}

	public final void setBioDataFile(final String bioDataFile) {
		this.bioDataFile = bioDataFile;
	}

	public final long getBioDataSize() {
		return this.bioDataSize;
	}

	/**
	 * Stored as given and not checked against the length of bioData.
	 */
	public final void setBioDataSize(final long bioDataSize) {
		this.bioDataSize = bioDataSize;
	}

	public final long getBioDataFirstReading() {
		return this.bioDataFirstReading;
	}

	public final void setBioDataFirstReading(final long bioDataFirstReading) {
		this.bioDataFirstReading = bioDataFirstReading;
	}

	public final long getBioDataLastReading() {
		return this.bioDataLastReading;
	}

	public final void setBioDataLastReading(final long bioDataLastReading) {
		this.bioDataLastReading = bioDataLastReading;
	}

	/**
	 * Returns the stored list itself, or null; adding to it changes this reading's samples.
	 */
	public final List<BioReading> getBioData() {
		return this.bioData;
	}

	public final void setBioData(final List<BioReading> bioData) {
		this.bioData = bioData;
	}

	public final int getYear() {
		return this.year;
	}

	/**
	 * Set independently of dateTime; nothing here keeps the two in agreement.
	 */
	public final void setYear(final int year) {
		this.year = year;
	}

	public final int getMonth() {
		return this.month;
	}

	public final void setMonth(final int month) {
		this.month = month;
	}

	public final int getDay() {
		return this.day;
	}

	public final void setDay(final int day) {
		this.day = day;
	}

	public final int getHour() {
		return this.hour;
	}

	public final void setHour(final int hour) {
		this.hour = hour;
	}

	public final int getMinutes() {
		return this.minutes;
	}

	public final void setMinutes(final int minutes) {
		this.minutes = minutes;
	}

	public final int getSeconds() {
		return this.seconds;
	}

	public final void setSeconds(final int seconds) {
		this.seconds = seconds;
	}

	public final boolean isTest() {
		return this.test;
	}

	public final void setTest(final boolean test) {
		this.test = test;
	}

	/**
	 * Returns the live list, which any copies made by copyOf also hold.
	 */
	public final ArrayList<Integer> getRrIntervals() {
		return this.rrIntervals;
	}

	public final void setRrIntervals(final ArrayList<Integer> rrIntervals) {
		this.rrIntervals = rrIntervals;
	}

	/**
	 * True unless a producer called setMatchesDevice(false), because the constructor starts it
	 * true.
	 */
	public final boolean isMatchesDevice() {
		return this.matchesDevice;
	}

	public final void setMatchesDevice(final boolean matchesDevice) {
		this.matchesDevice = matchesDevice;
	}

	/**
	 * May be null, since the constructor leaves it unset.
	 */
	public final String getBatteryLevel() {
		return this.batteryLevel;
	}

	public final void setBatteryLevel(final String batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	/**
	 * 0 in a new reading, which lies outside the 1 to 10 range noted for the field.
	 */
	public final int getStatus() {
		return this.status;
	}

	public final void setStatus(final int status) {
		this.status = status;
	}

	public final boolean isLastMeasurement() {
		return this.lastMeasurement;
	}

	public final boolean isDeleted() {
		return this.deleted;
	}

	/** is_manual as DatabaseHelper's upgrade reads and writes it (1 = entered by hand). */
	public final int getIsManual() {
		return this.manual ? 1 : 0;
	}

	public final void setIsManual(final int isManual) {
		// Only exactly 1 gives true: 0, 2 and -1 all give false.
		this.manual = (isManual == 1);
	}

	/** The column's own spelling, used by DatabaseHelper's upgrade. */
	public final String getAssesment() {
		// The same field as getAssessment; either pair of accessors reads and writes it.
		return this.assessment;
	}

	public final void setAssesment(final String assessment) {
		this.assessment = assessment;
	}
}
