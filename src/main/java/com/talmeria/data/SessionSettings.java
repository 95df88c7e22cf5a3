/*
 * Carries one set of per-person, per-monitor options in a single mutable bean: exercise targets
 * such as heart rate, distance, duration, steps and calories, and medication details such as
 * strength, dose, refills, dates, prescriber and instructions. Two constructors fill the defaults,
 * and every accessor reads or writes one field with no checks and no link between fields. Setting
 * a field back to -1 or "" marks it unset under the class convention.
 */
package com.talmeria.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Settings holder where -1 in every numeric field and "" in every String field mean "not set".
 * Both constructors must keep these defaults in step. Only active and deletable start
 * as true.
 */
public final class SessionSettings implements Serializable {
	/**
	 * These four Calendars are outside the -1 and "" convention: each constructor sets them to a
	 * separate Calendar for the moment of construction, so they are never null on a fresh object.
	 */
	private Calendar medicationEndDate, datePrescribed, prescriptionExpiration, medicationStartDate;
	/**
	 * personId and monitorId are the only ints the two-argument constructor takes from its caller;
	 * all others start at -1.
	 */
	private int heartRateMax, heartRateTarget, distance, duration, steps, calories, personId, monitorId, customId, prescriptionCode, refills, strengthCode, doseCode, medicationRouteCode, daysSupply, id;
	/**
	 * strength and dose also start at -1. Since -1.0 is exact in a double, an equality test against
	 * -1 is reliable.
	 */
	private double strength, dose;
	/**
	 * active and deletable are only stored; nothing in this class reads them to block a change.
	 */
	private boolean active, deletable;
	private String externalId, versionStamp, description, details, prescribedAmount, frequency, medicationIndication, prescribedBy, genericName, substitutionCode, instructions;

	/**
	 * Returns -1 until setSteps runs.
	 */
	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	/**
	 * Returns -1.0 until setStrength runs; strengthCode is a separate int field that setStrength
	 * does not touch.
	 */
	public double getStrength() {
		return strength;
	}

	public void setStrength(double strength) {
		this.strength = strength;
	}

	public int getPrescriptionCode() {
		return prescriptionCode;
	}

	public void setPrescriptionCode(int prescriptionCode) {
		this.prescriptionCode = prescriptionCode;
	}

	/**
	 * prescribedAmount is free text, unlike the numeric dose.
	 */
	public String getPrescribedAmount() {
		return prescribedAmount;
	}

	public void setPrescribedAmount(String prescribedAmount) {
		this.prescribedAmount = prescribedAmount;
	}

	public int getRefills() {
		return refills;
	}

	public void setRefills(int refills) {
		this.refills = refills;
	}

	public int getStrengthCode() {
		return strengthCode;
	}

	public void setStrengthCode(int strengthCode) {
		this.strengthCode = strengthCode;
	}

	/**
	 * Same defaults as the no-argument constructor apart from personId and monitorId. A field
	 * added to one constructor must also be added to the other, or it will start at 0, null or
	 * false there.
	 */
	public SessionSettings(int personId, int monitorId) {
		// Each Calendar.getInstance call returns a new object, so changing one of the dates never
		// alters another.
		this.medicationEndDate = Calendar.getInstance();
		this.datePrescribed = Calendar.getInstance();
		this.prescriptionExpiration = Calendar.getInstance();
		this.medicationStartDate = Calendar.getInstance();
		this.externalId = "";
		this.versionStamp = "";
		this.heartRateMax = -1;
		this.heartRateTarget = -1;
		this.distance = -1;
		this.duration = -1;
		this.steps = -1;
		this.calories = -1;
		this.customId = -1;
		this.prescriptionCode = -1;
		this.refills = -1;
		this.strengthCode = -1;
		this.strength = -1;
		this.dose = -1;
		this.doseCode = -1;
		this.medicationRouteCode = -1;
		this.frequency = "";
		this.medicationIndication = "";
		this.prescribedBy = "";
		this.genericName = "";
		this.daysSupply = -1;
		this.active = true;
		this.deletable = true;
		this.description = "";
		this.details = "";
		this.prescribedAmount = "";
		this.id = -1;
		this.substitutionCode = "";
		this.instructions = "";
		// personId and monitorId are stored as given, without range checks; passing -1 for both
		// gives the same state as the no-argument constructor.
		this.personId = personId;
		this.monitorId = monitorId;
	}

	/**
	 * Unlike the two-argument constructor, this one also sets personId and monitorId to -1.
	 */
	public SessionSettings() {
		this.medicationEndDate = Calendar.getInstance();
		this.datePrescribed = Calendar.getInstance();
		this.prescriptionExpiration = Calendar.getInstance();
		this.medicationStartDate = Calendar.getInstance();
		this.externalId = "";
		this.versionStamp = "";
		this.heartRateMax = -1;
		this.heartRateTarget = -1;
		this.distance = -1;
		this.duration = -1;
		this.steps = -1;
		this.calories = -1;
		this.personId = -1;
		this.monitorId = -1;
		this.customId = -1;
		this.prescriptionCode = -1;
		this.refills = -1;
		this.strengthCode = -1;
		this.strength = -1;
		this.dose = -1;
		this.doseCode = -1;
		this.medicationRouteCode = -1;
		this.frequency = "";
		this.medicationIndication = "";
		this.prescribedBy = "";
		this.genericName = "";
		this.daysSupply = -1;
		this.active = true;
		this.deletable = true;
		this.description = "";
		this.details = "";
		this.prescribedAmount = "";
		this.id = -1;
		this.substitutionCode = "";
		this.instructions = "";
	}

	/**
	 * The code fields (medicationRouteCode, doseCode, strengthCode, prescriptionCode) are plain
	 * ints with -1 for unset; nothing here checks them against a list of allowed codes.
	 */
	public int getMedicationRouteCode() {
		return medicationRouteCode;
	}

	public void setMedicationRouteCode(int medicationRouteCode) {
		this.medicationRouteCode = medicationRouteCode;
	}

	public int getDoseCode() {
		return doseCode;
	}

	public void setDoseCode(int doseCode) {
		this.doseCode = doseCode;
	}

	/**
	 * frequency is a String here, so it holds text rather than a numeric id.
	 */
	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getMedicationIndication() {
		return medicationIndication;
	}

	public void setMedicationIndication(String medicationIndication) {
		this.medicationIndication = medicationIndication;
	}

	public String getPrescribedBy() {
		return prescribedBy;
	}

	public void setPrescribedBy(String prescribedBy) {
		this.prescribedBy = prescribedBy;
	}

	public String getGenericName() {
		return genericName;
	}

	public void setGenericName(String genericName) {
		this.genericName = genericName;
	}

	/**
	 * daysSupply is not derived from medicationStartDate and medicationEndDate; a thirty-day span
	 * between them leaves it at -1 unless setDaysSupply is called.
	 */
	public int getDaysSupply() {
		return daysSupply;
	}

	public void setDaysSupply(int daysSupply) {
		this.daysSupply = daysSupply;
	}

	/**
	 * Returns true on a fresh object from either constructor.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * Returns the constructor argument, or -1 from the no-argument constructor, until setPersonId
	 * runs.
	 */
	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public int getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(int monitorId) {
		this.monitorId = monitorId;
	}

	public double getDose() {
		return dose;
	}

	/**
	 * Stores any double, including NaN, which compares unequal to -1 and to itself.
	 */
	public void setDose(double dose) {
		this.dose = dose;
	}

	/**
	 * externalId and versionStamp are opaque Strings to this class; they start as "" and are
	 * stored without checks.
	 */
	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getVersionStamp() {
		return versionStamp;
	}

	public void setVersionStamp(String versionStamp) {
		this.versionStamp = versionStamp;
	}

	public int getCustomId() {
		return customId;
	}

	public void setCustomId(int customId) {
		this.customId = customId;
	}

	/**
	 * heartRateMax and heartRateTarget are independent; a target above the maximum is accepted.
	 */
	public int getHeartRateMax() {
		return heartRateMax;
	}

	public void setHeartRateMax(int heartRateMax) {
		this.heartRateMax = heartRateMax;
	}

	public int getHeartRateTarget() {
		return heartRateTarget;
	}

	public void setHeartRateTarget(int heartRateTarget) {
		this.heartRateTarget = heartRateTarget;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	/**
	 * Returns the stored Calendar itself, so changing it changes this object's end date; the same
	 * holds for the other three date getters.
	 */
	public Calendar getMedicationEndDate() {
		return medicationEndDate;
	}

	/**
	 * Accepts null, after which getMedicationEndDate returns null despite the non-null default.
	 */
	public void setMedicationEndDate(Calendar medicationEndDate) {
		this.medicationEndDate = medicationEndDate;
	}

	public Calendar getDatePrescribed() {
		return datePrescribed;
	}

	public void setDatePrescribed(Calendar datePrescribed) {
		this.datePrescribed = datePrescribed;
	}

	public Calendar getPrescriptionExpiration() {
		return prescriptionExpiration;
	}

	public void setPrescriptionExpiration(Calendar prescriptionExpiration) {
		this.prescriptionExpiration = prescriptionExpiration;
	}

	public Calendar getMedicationStartDate() {
		return medicationStartDate;
	}

	public void setMedicationStartDate(Calendar medicationStartDate) {
		this.medicationStartDate = medicationStartDate;
	}

	/**
	 * id is a separate field from personId, monitorId and customId and starts at -1 in both
	 * constructors.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * substitutionCode is a String, unlike the int code fields, so its unset value is "".
	 */
	public String getSubstitutionCode() {
		return substitutionCode;
	}

	public void setSubstitutionCode(String substitutionCode) {
		this.substitutionCode = substitutionCode;
	}

	public String getInstructions() {
		return instructions;
	}

	/**
	 * Like every other setter here, it keeps the caller's String, null included.
	 */
	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
}
