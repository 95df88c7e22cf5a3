/*
 * Describes one scheduled measurement or medication event for a person: which monitor it belongs
 * to, its frequency and day, its time, display names, a status and optional description and
 * details. Three constructors fill different subsets of the fields, using -1 and "" as "not set"
 * values. getMonitorTypeResId turns the monitorId into a resource id from AppConfig and caches it
 * in a field. toString lists the fields for logging.
 */
package com.talmeria.data;

import com.talmeria.util.AppConfig;

import java.io.Serializable;
import java.util.Calendar;

public final class MonitorEvent implements Serializable {
	/**
	 * Only monitorTypeResId has an initializer here; the other ints in this list are set by the
	 * constructors.
	 */
	private int rowId, personId, prescriptionId, monitorId, frequencyId, dayId, status, monitorTypeResId = -1;
	private long eventId;
	private String monitorName, fullName, description, details;
	private Calendar timeStamp;
	private boolean isGoogleCalActive;

	/**
	 * eventId is -1 here but 0 in the other constructors, and timeStamp is left null, so a time
	 * must be set before toString is called.
	 */
	public MonitorEvent() {
		super();
		this.rowId = -1;
		this.personId = -1;
		this.monitorId = -1;
		this.frequencyId = -1;
		this.eventId = -1;
		this.dayId = -1;
		this.monitorName = "";
		this.fullName = "";
		this.isGoogleCalActive = false;
		this.status = -1;
		this.description = "";
		this.details = "";
		this.prescriptionId = -1;
	}

	/**
	 * rowId, status and prescriptionId start at -1 and the text fields at ""; timeStamp keeps the
	 * caller's Calendar, so changes to it show through getTimeStamp.
	 */
	public MonitorEvent(int personId, int monitorId, int frequencyId, int dayId, Calendar timeStamp, String monitorName, String fullName, boolean isGoogleCalActive) {
		super();
		this.rowId = -1;
		this.personId = personId;
		this.monitorId = monitorId;
		this.frequencyId = frequencyId;
		this.eventId = 0;
		this.dayId = dayId;
		this.timeStamp = timeStamp;
		this.monitorName = monitorName;
		this.fullName = fullName;
		this.isGoogleCalActive = isGoogleCalActive;
		this.status = -1;
		this.description = "";
		this.details = "";
		this.prescriptionId = -1;
	}

	/**
	 * Builds a medication event: monitorId is fixed at 19, which getMonitorTypeResId maps to
	 * AppConfig.RES_MEDICINE, frequencyId and dayId are 0, and the medicine name and details go
	 * into description and details while monitorName and fullName stay empty.
	 */
	public MonitorEvent(int personId, int prescriptionId, Calendar timeStamp, String medicineName, String medicineDetails) {
		super();
		this.rowId = -1;
		this.personId = personId;
		this.monitorId = 19;
		this.frequencyId = 0;
		this.eventId = 0;
		this.prescriptionId = prescriptionId;
		this.dayId = 0;
		this.timeStamp = timeStamp;
		this.monitorName = "";
		this.fullName = "";
		this.isGoogleCalActive = false;
		this.status = -1;
		this.description = medicineName;
		this.details = medicineDetails;
	}

	public final int getRowId() {
		return rowId;
	}

	public final void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public final long getEventId() {
		return eventId;
	}

	public final void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getDetails() {
		return details;
	}

	public final void setDetails(String details) {
		this.details = details;
	}

	public final Calendar getTimeStamp() {
		return timeStamp;
	}

	public final void setTimeStamp(Calendar timeStamp) {
		this.timeStamp = timeStamp;
	}

	public final boolean isGoogleCalActive() {
		return isGoogleCalActive;
	}

	public final void setGoogleCalActive(boolean isGoogleCalActive) {
		this.isGoogleCalActive = isGoogleCalActive;
	}

	public final int getPersonId() {
		return personId;
	}

	public final void setPersonId(int personId) {
		this.personId = personId;
	}

	public final int getPrescriptionId() {
		return prescriptionId;
	}

	public final void setPrescriptionId(int prescriptionId) {
		this.prescriptionId = prescriptionId;
	}

	public final int getMonitorId() {
		return monitorId;
	}

	public final void setMonitorId(int monitorId) {
		this.monitorId = monitorId;
	}

	public final int getFrequencyId() {
		return frequencyId;
	}

	public final void setFrequencyId(int frequencyId) {
		this.frequencyId = frequencyId;
	}

	public final int getDayId() {
		return dayId;
	}

	public final void setDayId(int dayId) {
		this.dayId = dayId;
	}

	public final String getMonitorName() {
		return monitorName;
	}

	public final String getFullName() {
		return fullName;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final int getStatus() {
		return status;
	}

	/**
	 * Maps each handled monitorId to its AppConfig resource id and stores it in monitorTypeResId
	 * before returning it. For example monitorId 3 yields AppConfig.RES_PULSE, and 19 yields
	 * AppConfig.RES_MEDICINE.
	 */
	public final int getMonitorTypeResId() {
		switch (this.monitorId) {
			case 0:
				this.monitorTypeResId = AppConfig.RES_TEMPERATURE;
				break;
			case 1:
				this.monitorTypeResId = AppConfig.RES_BLOOD_PRESSURE_SYSTOLE;
				break;
			case 2:
				this.monitorTypeResId = AppConfig.RES_BLOOD_PRESSURE_DIASTOLE;
				break;
			case 3:
				this.monitorTypeResId = AppConfig.RES_PULSE;
				break;
			case 4:
				this.monitorTypeResId = AppConfig.RES_BLOOD_SUGAR;
				break;
			case 5:
				this.monitorTypeResId = AppConfig.RES_BLOOD_OXYGEN;
				break;
			case 6:
				this.monitorTypeResId = AppConfig.RES_BREATH_RATE;
				break;
			case 7:
				this.monitorTypeResId = AppConfig.RES_WEIGHT;
				break;
			case 8:
				this.monitorTypeResId = AppConfig.RES_PRESSURE;
				break;
			case 9:
				this.monitorTypeResId = AppConfig.RES_HUMIDITY;
				break;
			case 10:
				this.monitorTypeResId = AppConfig.RES_RESISTANCE;
				break;
			case 12:
				this.monitorTypeResId = AppConfig.RES_AMPLITUDE;
				break;
			case 14:
				this.monitorTypeResId = AppConfig.RES_URIC_ACID;
				break;
			case 15:
				this.monitorTypeResId = AppConfig.RES_CREATININE;
				break;
			case 17:
				this.monitorTypeResId = AppConfig.RES_FAT;
				break;
			case 18:
				this.monitorTypeResId = AppConfig.RES_PEAK_FLOW;
				break;
			case 19:
				this.monitorTypeResId = AppConfig.RES_MEDICINE;
				break;
		}
		// Ids without a case, such as 11, 13, 16 or any negative value, leave the field untouched,
		// so the result is -1 on an object whose monitorId never matched a case, or otherwise the
		// value stored by the last matching call.
		return this.monitorTypeResId;
	}

	/**
	 * rowId and monitorTypeResId are not printed; each other field gets one name = value line.
	 */
	public final String toString() {
		StringBuffer result = new StringBuffer();
		result.append("=======================================\n");
		result.append("personId = " + this.personId + "\n");
		result.append("monitorId = " + this.monitorId + "\n");
		result.append("prescriptionId = " + this.prescriptionId + "\n");
		result.append("frequencyId = " + this.frequencyId + "\n");
		result.append("dayId = " + this.dayId + "\n");
		result.append("eventId = " + this.eventId + "\n");
		result.append("monitorName = " + this.monitorName + "\n");
		result.append("fullName = " + this.fullName + "\n");
		result.append("status = " + this.status + "\n");
		result.append("description = " + this.description + "\n");
		result.append("details = " + this.details + "\n");
		result.append("isGoogleCalActive = " + this.isGoogleCalActive + "\n");
		// timeStamp is printed through Date.toString, in the default time zone, rather than
		// through Calendar.toString.
		result.append("timeStamp = " + this.timeStamp.getTime().toString() + "\n");
		result.append("=======================================\n");
		return result.toString();
	}

}
