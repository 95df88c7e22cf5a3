/*
 * Carries one monitor's settings for one person between DataStore and the screens, with one getter
 * and setter pair per stored column plus two run-time fields. A new instance starts with its row
 * key unset at -1, every flag false, every text empty and every number 0. copyOf snapshots all
 * fields, so a screen can edit a copy while the cached instance stays unchanged. The setters only
 * assign; none validates or saves.
 */
package com.talmeria.data;

import java.io.Serializable;

/**
 * The settings of one monitor of one person: one row of table_monitors (key person_id,
 * monitor_id), one field a column, as DataStore reads and writes them.
 */
public final class MeasurementType implements Serializable {
	/**
	 * Together with monitorId it keys the row; both are -1 until set.
	 */
	private int personId;
	/**
	 * The same monitor ids select recorders elsewhere, for example 3 to 6 in StoreRecordingTask.
	 */
	private int monitorId;
	/**
	 * The primitive flags need no start value; Java sets them false, which is what a new monitor
	 * is meant to have.
	 */
	private boolean active;
	private boolean outputShown;
	private boolean voiceActivated;
	private boolean continuous;
	private boolean autoRecording;
	private boolean facebook;
	private boolean reminderActive;
	private boolean goalsShown;
	private boolean gpsActive;
	private boolean actionPlanActive;
	private boolean screenOn;
	/**
	 * The only flag held as a Boolean object. It starts at Boolean.FALSE rather than null, and
	 * getSetting3 returns whatever object was last set.
	 */
	private Boolean setting3;
	/**
	 * Limits and target are kept as text, like settings 4 to 18, and all start as empty strings.
	 */
	private String minValue;
	private String maxValue;
	private String targetValue;
	/**
	 * Settings 4 to 18 are free text to this class; their numbering continues from setting3, which
	 * is a flag.
	 */
	private String setting4;
	private String setting5;
	private String setting6;
	private String setting7;
	private String setting8;
	private String setting9;
	private String setting10;
	private String setting11;
	private String setting12;
	private String setting13;
	private String setting14;
	private String setting15;
	private String setting16;
	private String setting17;
	private String setting18;
	/**
	 * The two intervals, the eighteen units, status and personType start at 0 and are stored
	 * exactly as given; no setter checks a range.
	 */
	private int recordingInterval;
	private int diabetesInterval;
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
	private int unit11;
	private int unit12;
	private int unit13;
	private int unit14;
	private int unit15;
	private int unit16;
	private int unit17;
	private int unit18;
	private int status;
	/**
	 * Because the class is Serializable, field names and types make up its serialized form;
	 * renaming or retyping one stops earlier serialized copies from reading back.
	 */
	private int personType;

	/*
	 * Run-time state with no column: whether a recording (continuous measurement) is running and
	 * since when. It lives in the cached monitor (DataStore.putMonitor without storing) and is
	 * not written to table_monitors.
	 */
	private boolean recording;
	/**
	 * 0 until a recording start is set; copyOf carries it over together with recording.
	 */
	private long recordingStart;

	/**
	 * The values a monitor has before its row is first stored: inactive, no limits, units 0.
	 * The Strings and setting3 start non-null, because DataStore dereferences them when saving.
	 */
	public MeasurementType() {
		// The key reads -1, -1 until setPersonId and setMonitorId are called.
		this.personId = -1;
		this.monitorId = -1;
		// Boolean.FALSE is a shared constant, so every new object starts with the same instance;
		// Boolean cannot be changed, so no object can alter another's value.
		this.setting3 = Boolean.FALSE;
		// Each text starts empty, not null; a later setter call with null replaces this start
		// value.
		this.minValue = "";
		this.maxValue = "";
		this.targetValue = "";
		this.setting4 = "";
		this.setting5 = "";
		this.setting6 = "";
		this.setting7 = "";
		this.setting8 = "";
		this.setting9 = "";
		this.setting10 = "";
		this.setting11 = "";
		this.setting12 = "";
		this.setting13 = "";
		this.setting14 = "";
		this.setting15 = "";
		this.setting16 = "";
		this.setting17 = "";
		// The numeric fields are not touched here and start at 0, and the flags start at false.
		this.setting18 = "";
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

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * Setters change only this object, never table_monitors directly; a change reaches the table
	 * only when DataStore writes the object.
	 */
	public final void setActive(final boolean active) {
		this.active = active;
	}

	public final boolean isOutputShown() {
		return this.outputShown;
	}

	public final void setOutputShown(final boolean outputShown) {
		this.outputShown = outputShown;
	}

	public final boolean isVoiceActivated() {
		return this.voiceActivated;
	}

	public final void setVoiceActivated(final boolean voiceActivated) {
		this.voiceActivated = voiceActivated;
	}

	public final boolean isContinuous() {
		return this.continuous;
	}

	public final void setContinuous(final boolean continuous) {
		this.continuous = continuous;
	}

	public final boolean isAutoRecording() {
		return this.autoRecording;
	}

	public final void setAutoRecording(final boolean autoRecording) {
		this.autoRecording = autoRecording;
	}

	public final boolean isFacebook() {
		return this.facebook;
	}

	public final void setFacebook(final boolean facebook) {
		this.facebook = facebook;
	}

	public final boolean isReminderActive() {
		return this.reminderActive;
	}

	public final void setReminderActive(final boolean reminderActive) {
		this.reminderActive = reminderActive;
	}

	public final boolean isGoalsShown() {
		return this.goalsShown;
	}

	public final void setGoalsShown(final boolean goalsShown) {
		this.goalsShown = goalsShown;
	}

	public final boolean isGpsActive() {
		return this.gpsActive;
	}

	public final void setGpsActive(final boolean gpsActive) {
		this.gpsActive = gpsActive;
	}

	public final boolean isActionPlanActive() {
		return this.actionPlanActive;
	}

	public final void setActionPlanActive(final boolean actionPlanActive) {
		this.actionPlanActive = actionPlanActive;
	}

	public final boolean isScreenOn() {
		return this.screenOn;
	}

	public final void setScreenOn(final boolean screenOn) {
		this.screenOn = screenOn;
	}

	/**
	 * May return null if a caller stored null, unlike the primitive flags.
	 */
	public final Boolean getSetting3() {
		return this.setting3;
	}

	public final void setSetting3(final Boolean setting3) {
		this.setting3 = setting3;
	}

	public final String getMinValue() {
		return this.minValue;
	}

	/**
	 * Accepts null without a check; callers need to pass text, since DataStore dereferences these
	 * values when saving.
	 */
	public final void setMinValue(final String minValue) {
		this.minValue = minValue;
	}

	public final String getMaxValue() {
		return this.maxValue;
	}

	public final void setMaxValue(final String maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Returns the stored text unparsed; an unset target is empty text, not null and not 0.
	 */
	public final String getTargetValue() {
		return this.targetValue;
	}

	public final void setTargetValue(final String targetValue) {
		this.targetValue = targetValue;
	}

	public final String getSetting4() {
		return this.setting4;
	}

	public final void setSetting4(final String setting4) {
		this.setting4 = setting4;
	}

	public final String getSetting5() {
		return this.setting5;
	}

	public final void setSetting5(final String setting5) {
		this.setting5 = setting5;
	}

	public final String getSetting6() {
		return this.setting6;
	}

	public final void setSetting6(final String setting6) {
		this.setting6 = setting6;
	}

	public final String getSetting7() {
		return this.setting7;
	}

	public final void setSetting7(final String setting7) {
		this.setting7 = setting7;
	}

	public final String getSetting8() {
		return this.setting8;
	}

	public final void setSetting8(final String setting8) {
		this.setting8 = setting8;
	}

	public final String getSetting9() {
		return this.setting9;
	}

	public final void setSetting9(final String setting9) {
		this.setting9 = setting9;
	}

	public final String getSetting10() {
		return this.setting10;
	}

	public final void setSetting10(final String setting10) {
		this.setting10 = setting10;
	}

	public final String getSetting11() {
		return this.setting11;
	}

	public final void setSetting11(final String setting11) {
		this.setting11 = setting11;
	}

	public final String getSetting12() {
		return this.setting12;
	}

	public final void setSetting12(final String setting12) {
		this.setting12 = setting12;
	}

	public final String getSetting13() {
		return this.setting13;
	}

	public final void setSetting13(final String setting13) {
		this.setting13 = setting13;
	}

	public final String getSetting14() {
		return this.setting14;
	}

	public final void setSetting14(final String setting14) {
		this.setting14 = setting14;
	}

	public final String getSetting15() {
		return this.setting15;
	}

	public final void setSetting15(final String setting15) {
		this.setting15 = setting15;
	}

	public final String getSetting16() {
		return this.setting16;
	}

	public final void setSetting16(final String setting16) {
		this.setting16 = setting16;
	}

	public final String getSetting17() {
		return this.setting17;
	}

	public final void setSetting17(final String setting17) {
		this.setting17 = setting17;
	}

	public final String getSetting18() {
		return this.setting18;
	}

	public final void setSetting18(final String setting18) {
		this.setting18 = setting18;
	}

	public final int getRecordingInterval() {
		return this.recordingInterval;
	}

	public final void setRecordingInterval(final int recordingInterval) {
		this.recordingInterval = recordingInterval;
	}

	public final int getDiabetesInterval() {
		return this.diabetesInterval;
	}

	public final void setDiabetesInterval(final int diabetesInterval) {
		this.diabetesInterval = diabetesInterval;
	}

	/**
	 * Unit codes are plain ints, 0 for a new monitor; their meaning belongs to the code that reads
	 * them.
	 */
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

	public final int getUnit11() {
		return this.unit11;
	}

	public final void setUnit11(final int unit11) {
		this.unit11 = unit11;
	}

	public final int getUnit12() {
		return this.unit12;
	}

	public final void setUnit12(final int unit12) {
		this.unit12 = unit12;
	}

	public final int getUnit13() {
		return this.unit13;
	}

	public final void setUnit13(final int unit13) {
		this.unit13 = unit13;
	}

	public final int getUnit14() {
		return this.unit14;
	}

	public final void setUnit14(final int unit14) {
		this.unit14 = unit14;
	}

	public final int getUnit15() {
		return this.unit15;
	}

	public final void setUnit15(final int unit15) {
		this.unit15 = unit15;
	}

	public final int getUnit16() {
		return this.unit16;
	}

	public final void setUnit16(final int unit16) {
		this.unit16 = unit16;
	}

	public final int getUnit17() {
		return this.unit17;
	}

	public final void setUnit17(final int unit17) {
		this.unit17 = unit17;
	}

	public final int getUnit18() {
		return this.unit18;
	}

	public final void setUnit18(final int unit18) {
		this.unit18 = unit18;
	}

	public final int getStatus() {
		return this.status;
	}

	public final void setStatus(final int status) {
		this.status = status;
	}

	public final int getPersonType() {
		return this.personType;
	}

	public final void setPersonType(final int personType) {
		this.personType = personType;
	}

	/**
	 * False in every new object. Because the field has no column, its value lives only in this
	 * object and in copies made by copyOf.
	 */
	public final boolean isRecording() {
		return this.recording;
	}

	public final void setRecording(final boolean recording) {
		this.recording = recording;
	}

	/**
	 * 0 for a monitor whose recording start was never set.
	 */
	public final long getRecordingStart() {
		return this.recordingStart;
	}

	/**
	 * setRecording leaves this unchanged, so after setRecording(false) the old start time remains
	 * until it is overwritten.
	 */
	public final void setRecordingStart(final long recordingStart) {
		this.recordingStart = recordingStart;
	}

	/**
	 * A copy of every field, so that changes to the copy do not reach the cached monitor.
	 */
	public static MeasurementType copyOf(final MeasurementType m) {
		// Starts from a new object and overwrites every field, so a field left out here would keep
		// its constructor value, for example -1 for the key or an empty text. Every new field
		// needs its own line below.
		final MeasurementType c = new MeasurementType();
		// A null argument throws a NullPointerException here, before any field is copied.
		c.personId = m.personId;
		c.monitorId = m.monitorId;
		c.active = m.active;
		c.outputShown = m.outputShown;
		c.voiceActivated = m.voiceActivated;
		c.continuous = m.continuous;
		c.autoRecording = m.autoRecording;
		c.facebook = m.facebook;
		c.reminderActive = m.reminderActive;
		c.goalsShown = m.goalsShown;
		c.gpsActive = m.gpsActive;
		c.actionPlanActive = m.actionPlanActive;
		c.screenOn = m.screenOn;
		// Boolean and String values cannot be changed, so sharing their references still leaves
		// the copy with values of its own.
		c.setting3 = m.setting3;
		c.minValue = m.minValue;
		c.maxValue = m.maxValue;
		c.targetValue = m.targetValue;
		c.setting4 = m.setting4;
		c.setting5 = m.setting5;
		c.setting6 = m.setting6;
		c.setting7 = m.setting7;
		c.setting8 = m.setting8;
		c.setting9 = m.setting9;
		c.setting10 = m.setting10;
		c.setting11 = m.setting11;
		c.setting12 = m.setting12;
		c.setting13 = m.setting13;
		c.setting14 = m.setting14;
		c.setting15 = m.setting15;
		c.setting16 = m.setting16;
		c.setting17 = m.setting17;
		c.setting18 = m.setting18;
		c.recordingInterval = m.recordingInterval;
		c.diabetesInterval = m.diabetesInterval;
		c.unit1 = m.unit1;
		c.unit2 = m.unit2;
		c.unit3 = m.unit3;
		c.unit4 = m.unit4;
		c.unit5 = m.unit5;
		c.unit6 = m.unit6;
		c.unit7 = m.unit7;
		c.unit8 = m.unit8;
		c.unit9 = m.unit9;
		c.unit10 = m.unit10;
		c.unit11 = m.unit11;
		c.unit12 = m.unit12;
		c.unit13 = m.unit13;
		c.unit14 = m.unit14;
		c.unit15 = m.unit15;
		c.unit16 = m.unit16;
		c.unit17 = m.unit17;
		c.unit18 = m.unit18;
		// status and personType are copied like the other columns.
		c.status = m.status;
		c.personType = m.personType;
		// The run-time fields are copied too, so a copy of a recording monitor also reports
		// recording, with the same start.
		c.recording = m.recording;
		c.recordingStart = m.recordingStart;
		return c;
	}
}
