/*
 * Holds the settings and live connection state of one paired device as a mutable bean: identity
 * and pairing data (ids, MAC address, PIN, profile and communication type), flags such as active,
 * connected and configure mode, a retry counter, the last payload and the OutputStream used to
 * write to the device. Setters store their argument as is and getters hand back the same
 * reference, so an array or stream passed in stays shared with the caller. toString renders most
 * fields one per line between rule lines for logging.
 */
package com.talmeria.data;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;

public final class BluetoothDevice2 implements Serializable {
	/**
	 * Ids and profileType use -1 for "not set"; state, retries and requiredUnit are left at the
	 * int default 0 by the constructor.
	 */
	private int personId, sensorId, requiredUnit, retries, communicationType, profileType, state;
	private boolean active, connected, isConfigureMode, connectAtStart, setting1, setting2;
	private String deviceId, macAddress, pin;
	/**
	 * payload, timeConnected and outputStream stay null until their setters run.
	 */
	private byte[] payload;
	private Date timeConnected;
	private OutputStream outputStream;

	/**
	 * Strings start as "" rather than null, so getDeviceId, getMacAddress and getPin return "" on
	 * a fresh object.
	 */
	public BluetoothDevice2() {
		this.personId = -1;
		this.sensorId = -1;
		this.active = false;
		this.deviceId = "";
		this.communicationType = 0;
		this.macAddress = "";
		this.pin = "";
		this.profileType = -1;
		this.connectAtStart = false;
		this.setting1 = false;
		this.setting2 = false;
	}

	public final int getPersonId() {
		return personId;
	}

	public final void setPersonId(int personId) {
		this.personId = personId;
	}

	public final void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public final void setActive(Boolean isActive) {
		this.active = isActive;
	}

	public final void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public final void setTimeConnected(Date timeConnected) {
		this.timeConnected = timeConnected;
	}

	public final void setConfigureMode(boolean isConfigureMode) {
		this.isConfigureMode = isConfigureMode;
	}

	/**
	 * Keeps the caller's array itself, so later writes to it by the caller change what getPayload
	 * returns.
	 */
	public final void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public final int getSensorId() {
		return sensorId;
	}

	public final void setSensorId(int sensorId) {
		this.sensorId = sensorId;
	}

	public final void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public final void setConnected(boolean connected) {
		this.connected = connected;
	}

	public final void setCommunicationType(int communicationType) {
		this.communicationType = communicationType;
	}

	public final void setPin(String pin) {
		this.pin = pin;
	}

	public final void setConnectAtStart(boolean connectAtStart) {
		this.connectAtStart = connectAtStart;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final void setSetting1(boolean setting1) {
		this.setting1 = setting1;
	}

	public final void setProfileType(int profileType) {
		this.profileType = profileType;
	}

	public final int getCommunicationType() {
		return this.communicationType;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final void setSetting2(boolean setting2) {
		this.setting2 = setting2;
	}

	public final String getMacAddress() {
		return this.macAddress;
	}

	public final String getPin() {
		return this.pin;
	}

	public final int getProfileType() {
		return this.profileType;
	}

	public final int getState() {
		return this.state;
	}

	public final byte[] getPayload() {
		return this.payload;
	}

	/**
	 * Counts up by one with no upper bound or reset here; past Integer.MAX_VALUE it wraps to a
	 * negative number. The count is read only by toString.
	 */
	public final void incrementRetries() {
		this.retries++;
	}

	public final int getRequiredUnit() {
		return this.requiredUnit;
	}

	public final boolean isConfigureMode() {
		return isConfigureMode;
	}

	public final boolean isConnected() {
		return connected;
	}

	public final OutputStream getOutputStream() {
		return outputStream;
	}

	public final boolean isConnectAtStart() {
		return connectAtStart;
	}

	public final boolean isSetting1() {
		return setting1;
	}

	public final boolean isSetting2() {
		return setting2;
	}

	/**
	 * Null fields print as "null", for example timeConnected before setTimeConnected is called;
	 * connected, payload and outputStream are not included.
	 */
	public final String toString() {
		StringBuffer result = new StringBuffer();
		result.append("=======================================\n");
		result.append("personId = " + this.personId + "\n");
		result.append("sensorId = " + this.sensorId + "\n");
		result.append("isActive = " + this.active + "\n");
		result.append("deviceId = " + this.deviceId + "\n");
		result.append("communicationType = " + this.communicationType + "\n");
		result.append("macAddres = " + this.macAddress + "\n");
		result.append("pin = " + this.pin + "\n");
		result.append("profileType = " + this.profileType + "\n");
		result.append("state = " + this.state + "\n");
		result.append("retries = " + this.retries + "\n");
		result.append("timeConnected = " + this.timeConnected + "\n");
		result.append("requiredUnit = " + this.requiredUnit + "\n");
		result.append("isConfigureMode = " + this.isConfigureMode + "\n");
		result.append("requiredUnit = " + this.requiredUnit + "\n");
		result.append("isConnectAtStart = " + this.connectAtStart + "\n");
		result.append("isSetting1 = " + this.setting1 + "\n");
		result.append("isSetting2 = " + this.setting2 + "\n");
		result.append("=======================================\n");
		return result.toString();
	}
}
