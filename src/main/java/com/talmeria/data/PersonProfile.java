/*
 * Stores one person's profile and app preferences: name, gender, birth date, height and weight,
 * units, language, notification and separator choices, and flags for audio, autostart, Bluetooth
 * permission and Facebook. Accessors read and write single fields, and getAge derives whole years
 * of age from birthDate and the current date.
 */
package com.talmeria.data;

import java.io.Serializable;
import java.util.Calendar;

// Definiert das Datenschema einer PersonProfile-Instanz.
public final class PersonProfile implements Serializable {
	private boolean enabled, audioActive, facebookActive, autostartActive, bluetoothPermission;
	private int personId, units, gender, language, notification, separator;
	private double weight, height;
	private String name;
	private Calendar birthDate;

	/**
	 * personId starts at 1, not -1, and weight is not assigned, so it keeps the double default
	 * 0.0; every flag starts true except facebookActive.
	 */
	public PersonProfile() {
		this.personId = 1;
		this.enabled = true;
		this.name = "";
		this.gender = 0;
		this.birthDate = Calendar.getInstance();
		this.height = 0;
		this.units = 0;
		this.language = 0;
		this.notification = 0;
		this.separator = 0;
		this.audioActive = true;
		this.facebookActive = false;
		this.autostartActive = true;
		this.bluetoothPermission = true;
	}

	public final int getPersonId() {
		return this.personId;
	}

	public final void setHeight(double height) {
		this.height = height;
	}

	public final void setPersonId(int personId) {
		this.personId = personId;
	}

	public final void setName(String personName) {
		this.name = personName;
	}

	/**
	 * Keeps the caller's Calendar itself; getAge reads it, so it must not be null.
	 */
	public final void setBirthDate(Calendar birthDate) {
		this.birthDate = birthDate;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setWeight(double weight) {
		this.weight = weight;
	}

	public final void setGender(int gender) {
		this.gender = gender;
	}

	public final void setFacebookActive(boolean facebookActive) {
		this.facebookActive = facebookActive;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final int getGender() {
		return this.gender;
	}

	public final void setUnits(int units) {
		this.units = units;
	}

	public final void setAudioActive(boolean audioActive) {
		this.audioActive = audioActive;
	}

	public final double getHeight() {
		return height;
	}

	public final void setLanguage(int language) {
		this.language = language;
	}

	public final void setAutostartActive(boolean autostartActive) {
		this.autostartActive = autostartActive;
	}

	public final void setNotification(int notification) {
		this.notification = notification;
	}

	public final void setBluetoothPermission(boolean bluetoothPermission) {
		this.bluetoothPermission = bluetoothPermission;
	}

	public final boolean getFacebookActive() {
		return this.facebookActive;
	}

	public final void setSeparator(int separator) {
		this.separator = separator;
	}

	public final boolean isAudioActive() {
		return this.audioActive;
	}

	public final boolean isAutostartActive() {
		return this.autostartActive;
	}

	public final boolean isBluetoothPermission() {
		return this.bluetoothPermission;
	}

	public final String getName() {
		return this.name;
	}

	public final Calendar getBirthDate() {
		return this.birthDate;
	}

	public final int getUnits() {
		return this.units;
	}

	/**
	 * Subtracts the birth year from the current year, then takes one off if this year's birthday
	 * has not come yet, comparing month first and then day of month. For example, born 20 June and
	 * asked on 5 June thirty years later: 30 minus one for the day gives 29; on 20 June it gives
	 * 30. A birthDate on a later calendar day than today yields a negative age.
	 */
	public final int getAge() {
		final Calendar date = Calendar.getInstance();
		int age = date.get(Calendar.YEAR) - this.birthDate.get(Calendar.YEAR);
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

	public final int getLanguage() {
		return (this.language);
	}

	public final int getNotification() {
		return (this.notification);
	}

	/**
	 * Returns the stored separator code unchanged; 0 on a fresh profile.
	 */
	public final int getSeparator() {
		return (this.separator);
	}

}
