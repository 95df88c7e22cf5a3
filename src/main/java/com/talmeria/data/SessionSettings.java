package com.talmeria.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Settings holder where -1 in every numeric field and "" in every String field mean "not set".
 * Both constructors must keep these defaults in step. Only notifyEnabled and vibrateEnabled start
 * as true.
 */
public final class SessionSettings implements Serializable {
	/**
	 * The four Calendar fields start as separate instances of the current time. A default settings
	 * object therefore looks as if every time were now, not as if no time were set.
	 */
	private Calendar endTime, reminderTime, lastSyncTime, startTime;
	/**
	 * sensorId and channelId are the only ints the two-argument constructor takes from its caller;
	 * all others start at -1.
	 */
	private int maxThreshold, warningCount, sessionCount, durationSeconds, retryCount, timeoutSeconds, sensorId, channelId, intervalMinutes, pageSize, unitCode, priority, rateCode, modeCode, statusCode, lowThreshold;
	/**
	 * scale and weight also start at -1. Since -1.0 is exact in a double, an equality test against
	 * -1 is reliable.
	 */
	private double scale, weight;
	private boolean notifyEnabled, vibrateEnabled;
	private String deviceName, deviceAddress, label, note, format, labelPrimary, labelSecondary, colorName, iconName, footer, header;

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getUnitCode() {
		return unitCode;
	}

	public void setUnitCode(int unitCode) {
		this.unitCode = unitCode;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Same defaults as the no-argument constructor apart from sensorId and channelId. A field
	 * added to one constructor must also be added to the other, or it will start at 0, null or
	 * false there.
	 */
	public SessionSettings(int sensorId, int channelId) {
		// Each time gets its own Calendar; sharing one instance would make a change to one time
		// move all four.
		this.endTime = Calendar.getInstance();
		this.reminderTime = Calendar.getInstance();
		this.lastSyncTime = Calendar.getInstance();
		this.startTime = Calendar.getInstance();
		this.deviceName = "";
		this.deviceAddress = "";
		this.maxThreshold = -1;
		this.warningCount = -1;
		this.sessionCount = -1;
		this.durationSeconds = -1;
		this.retryCount = -1;
		this.timeoutSeconds = -1;
		this.intervalMinutes = -1;
		this.pageSize = -1;
		this.unitCode = -1;
		this.priority = -1;
		this.scale = -1;
		this.weight = -1;
		this.rateCode = -1;
		this.modeCode = -1;
		this.labelPrimary = "";
		this.labelSecondary = "";
		this.colorName = "";
		this.iconName = "";
		this.statusCode = -1;
		this.notifyEnabled = true;
		this.vibrateEnabled = true;
		this.label = "";
		this.note = "";
		this.format = "";
		this.lowThreshold = -1;
		this.footer = "";
		this.header = "";
		this.sensorId = sensorId;
		this.channelId = channelId;
	}

	/**
	 * Unlike the two-argument constructor, this one also sets sensorId and channelId to -1.
	 */
	public SessionSettings() {
		this.endTime = Calendar.getInstance();
		this.reminderTime = Calendar.getInstance();
		this.lastSyncTime = Calendar.getInstance();
		this.startTime = Calendar.getInstance();
		this.deviceName = "";
		this.deviceAddress = "";
		this.maxThreshold = -1;
		this.warningCount = -1;
		this.sessionCount = -1;
		this.durationSeconds = -1;
		this.retryCount = -1;
		this.timeoutSeconds = -1;
		this.sensorId = -1;
		this.channelId = -1;
		this.intervalMinutes = -1;
		this.pageSize = -1;
		this.unitCode = -1;
		this.priority = -1;
		this.scale = -1;
		this.weight = -1;
		this.rateCode = -1;
		this.modeCode = -1;
		this.labelPrimary = "";
		this.labelSecondary = "";
		this.colorName = "";
		this.iconName = "";
		this.statusCode = -1;
		this.notifyEnabled = true;
		this.vibrateEnabled = true;
		this.label = "";
		this.note = "";
		this.format = "";
		this.lowThreshold = -1;
		this.footer = "";
		this.header = "";
	}

	public int getModeCode() {
		return modeCode;
	}

	public void setModeCode(int modeCode) {
		this.modeCode = modeCode;
	}

	public int getRateCode() {
		return rateCode;
	}

	public void setRateCode(int rateCode) {
		this.rateCode = rateCode;
	}

	public String getLabelPrimary() {
		return labelPrimary;
	}

	public void setLabelPrimary(String labelPrimary) {
		this.labelPrimary = labelPrimary;
	}

	public String getLabelSecondary() {
		return labelSecondary;
	}

	public void setLabelSecondary(String labelSecondary) {
		this.labelSecondary = labelSecondary;
	}

	public String getColorName() {
		return colorName;
	}

	public void setColorName(String colorName) {
		this.colorName = colorName;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isNotifyEnabled() {
		return notifyEnabled;
	}

	public void setNotifyEnabled(boolean notifyEnabled) {
		this.notifyEnabled = notifyEnabled;
	}

	public boolean isVibrateEnabled() {
		return vibrateEnabled;
	}

	public void setVibrateEnabled(boolean vibrateEnabled) {
		this.vibrateEnabled = vibrateEnabled;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getSensorId() {
		return sensorId;
	}

	public void setSensorId(int sensorId) {
		this.sensorId = sensorId;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public int getIntervalMinutes() {
		return intervalMinutes;
	}

	public void setIntervalMinutes(int intervalMinutes) {
		this.intervalMinutes = intervalMinutes;
	}

	public int getMaxThreshold() {
		return maxThreshold;
	}

	public void setMaxThreshold(int maxThreshold) {
		this.maxThreshold = maxThreshold;
	}

	public int getWarningCount() {
		return warningCount;
	}

	public void setWarningCount(int warningCount) {
		this.warningCount = warningCount;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	public void setDurationSeconds(int durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Returns the stored Calendar itself, so changing it changes these settings; the same holds
	 * for the other three times.
	 */
	public Calendar getEndTime() {
		return endTime;
	}

	/**
	 * Stores the caller's Calendar without copying it or checking for null, so later changes by
	 * the caller show up here.
	 */
	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public Calendar getReminderTime() {
		return reminderTime;
	}

	public void setReminderTime(Calendar reminderTime) {
		this.reminderTime = reminderTime;
	}

	public Calendar getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Calendar lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public int getLowThreshold() {
		return lowThreshold;
	}

	public void setLowThreshold(int lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
