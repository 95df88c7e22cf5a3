package com.talmeria.data;

import java.io.Serializable;
import java.util.Calendar;

// Definiert das Datenschema einer PersonProfile-Instanz.
public final class PersonProfile implements Serializable {
	private boolean enabled, setting1, setting2, setting3, setting4;
	private int genderCode, activityLevel, heightCm, stepGoal, sleepGoal, waterGoal;
	private double weight, restingRate;
	private String name;
	private Calendar birthDate;

	/**
	 * weight is never assigned here and stays 0.0. birthDate starts at the current time, so getAge
	 * returns 0 until a birth date is set.
	 */
	public PersonProfile() {
		this.genderCode = 1;
		this.enabled = true;
		this.name = "";
		this.heightCm = 0;
		this.birthDate = Calendar.getInstance();
		this.restingRate = 0;
		this.activityLevel = 0;
		this.stepGoal = 0;
		this.sleepGoal = 0;
		this.waterGoal = 0;
		this.setting1 = true;
		this.setting2 = false;
		this.setting3 = true;
		this.setting4 = true;
	}

	public final int getGenderCode() {
		return this.genderCode;
	}

	public final void setRestingRate(double restingRate) {
		this.restingRate = restingRate;
	}

	public final void setGenderCode(int genderCode) {
		this.genderCode = genderCode;
	}

	public final void setName(String personName) {
		this.name = personName;
	}

	public final void setBirthDate(Calendar birthDate) {
		this.birthDate = birthDate;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setWeight(double weight) {
		this.weight = weight;
	}

	public final void setHeightCm(int heightCm) {
		this.heightCm = heightCm;
	}

	public final void setSetting2(boolean setting2) {
		this.setting2 = setting2;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final int getHeightCm() {
		return this.heightCm;
	}

	public final void setActivityLevel(int activityLevel) {
		this.activityLevel = activityLevel;
	}

	public final void setSetting1(boolean setting1) {
		this.setting1 = setting1;
	}

	public final double getRestingRate() {
		return restingRate;
	}

	public final void setStepGoal(int stepGoal) {
		this.stepGoal = stepGoal;
	}

	public final void setSetting3(boolean setting3) {
		this.setting3 = setting3;
	}

	public final void setSleepGoal(int sleepGoal) {
		this.sleepGoal = sleepGoal;
	}

	public final void setSetting4(boolean setting4) {
		this.setting4 = setting4;
	}

	public final boolean getSetting2() {
		return this.setting2;
	}

	public final void setWaterGoal(int waterGoal) {
		this.waterGoal = waterGoal;
	}

	public final boolean isSetting1() {
		return this.setting1;
	}

	public final boolean isSetting3() {
		return this.setting3;
	}

	public final boolean isSetting4() {
		return this.setting4;
	}

	public final String getName() {
		return this.name;
	}

	public final Calendar getBirthDate() {
		return this.birthDate;
	}

	public final int getActivityLevel() {
		return this.activityLevel;
	}

	/**
	 * Age in completed years in the default time zone: the year difference, minus one when this
	 * year's birthday is not yet reached. Example: born on day 15 of a month and asked on day 14
	 * of that month 34 years later gives 34 - 1 = 33. A null birthDate throws
	 * NullPointerException, and a future one gives a negative age.
	 */
	public final int getAge() {
		final Calendar date = Calendar.getInstance();
		int age = date.get(Calendar.YEAR) - this.birthDate.get(Calendar.YEAR);
		// MONTH is zero-based on both sides, so the comparison holds. Someone born on 29 February
		// turns a year older on 1 March in non-leap years.
		if (date.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH))
			age--;
		else if (date.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH))
			if (date.get(Calendar.DAY_OF_MONTH) < this.birthDate.get(Calendar.DAY_OF_MONTH))
				age--;
		return (age);
	}

	public final double getWeight() {
		return (this.weight);
	}

	public final int getStepGoal() {
		return (this.stepGoal);
	}

	public final int getSleepGoal() {
		return (this.sleepGoal);
	}

	public final int getWaterGoal() {
		return (this.waterGoal);
	}

}
