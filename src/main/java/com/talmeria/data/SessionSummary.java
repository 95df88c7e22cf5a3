package com.talmeria.data;

/**
 * Unlike the other records here, it has no constructor and is not Serializable. Long fields start
 * at 0 and String fields at null, so callers must handle null text.
 */
public final class SessionSummary {
	/**
	 * Nothing ties these values together: endMillis is not checked against startMillis, and
	 * totalMillis, averageMillis, minMillis and maxMillis are stored as given, not derived from
	 * each other.
	 */
	private long startMillis, endMillis, activeMillis, idleMillis, stepCount, pulseCount, sampleCount, lapCount, totalMillis, averageMillis, minMillis, maxMillis;
	private String sourceId, sourceName, deviceName, category, statusText, title, subtitle, primaryText, secondaryText, unitText, labelText, shortLabel, summaryText, detailText, note, footerText, iconKey, tagText;

	public final String getTitle() {
		return this.title;
	}

	/**
	 * Setters take any long, including negatives; no range is checked.
	 */
	public final void setStartMillis(long startMillis) {
		this.startMillis = startMillis;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getSubtitle() {
		return this.subtitle;
	}

	public final void setEndMillis(long endMillis) {
		this.endMillis = endMillis;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final String getCategory() {
		return this.category;
	}

	public final void setActiveMillis(long activeMillis) {
		this.activeMillis = activeMillis;
	}

	public final void setCategory(String category) {
		this.category = category;
	}

	public final long getStartMillis() {
		return this.startMillis;
	}

	public final void setIdleMillis(long idleMillis) {
		this.idleMillis = idleMillis;
	}

	public final void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public final long getEndMillis() {
		return this.endMillis;
	}

	public final void setPulseCount(long pulseCount) {
		this.pulseCount = pulseCount;
	}

	public final void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public final String getSourceName() {
		return this.sourceName;
	}

	public final void setStepCount(long stepCount) {
		this.stepCount = stepCount;
	}

	public final void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public final String getSourceId() {
		return this.sourceId;
	}

	public final void setSampleCount(long sampleCount) {
		this.sampleCount = sampleCount;
	}

	public final void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public final String getDeviceName() {
		return this.deviceName;
	}

	public final void setLapCount(long lapCount) {
		this.lapCount = lapCount;
	}

	public final void setUnitText(String unitText) {
		this.unitText = unitText;
	}

	public final long getActiveMillis() {
		return this.activeMillis;
	}

	public final void setMaxMillis(long maxMillis) {
		this.maxMillis = maxMillis;
	}

	public final void setNote(String note) {
		this.note = note;
	}

	public final long getIdleMillis() {
		return this.idleMillis;
	}

	public final void setMinMillis(long minMillis) {
		this.minMillis = minMillis;
	}

	public final void setSummaryText(String summaryText) {
		this.summaryText = summaryText;
	}

	public final String getStatusText() {
		return this.statusText;
	}

	public final void setTotalMillis(long totalMillis) {
		this.totalMillis = totalMillis;
	}

	public final void setShortLabel(String shortLabel) {
		this.shortLabel = shortLabel;
	}

	public final String getUnitText() {
		return this.unitText;
	}

	public final void setAverageMillis(long averageMillis) {
		this.averageMillis = averageMillis;
	}

	public final void setDetailText(String detailText) {
		this.detailText = detailText;
	}

	public final String getNote() {
		return this.note;
	}

	public final void setTagText(String tagText) {
		this.tagText = tagText;
	}

	public final long getPulseCount() {
		return this.pulseCount;
	}

	public final void setIconKey(String iconKey) {
		this.iconKey = iconKey;
	}

	public final long getStepCount() {
		return this.stepCount;
	}

	public final void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public final String getSummaryText() {
		return this.summaryText;
	}

	public final void setFooterText(String footerText) {
		this.footerText = footerText;
	}

	public final String getShortLabel() {
		return this.shortLabel;
	}

	public final void setPrimaryText(String primaryText) {
		this.primaryText = primaryText;
	}

	public final String getDetailText() {
		return this.detailText;
	}

	public final void setSecondaryText(String secondaryText) {
		this.secondaryText = secondaryText;
	}

	public final long getSampleCount() {
		return this.sampleCount;
	}

	public final long getLapCount() {
		return this.lapCount;
	}

	public final String getFooterText() {
		return this.footerText;
	}

	public final String getPrimaryText() {
		return this.primaryText;
	}

	public final String getSecondaryText() {
		return this.secondaryText;
	}

	public final long getTotalMillis() {
		return this.totalMillis;
	}

	public final long getAverageMillis() {
		return this.averageMillis;
	}

}
