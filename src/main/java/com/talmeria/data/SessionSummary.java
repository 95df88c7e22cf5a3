/*
 * Collects the display data of one recorded session: timing and count fields as longs, a set of
 * labels and texts for showing it, and per-channel average, maximum and minimum values with the
 * times at which the extremes occurred. The class has no constructor of its own and no logic:
 * every setter stores its argument and every getter returns it, so nothing derives one field from
 * another. Unlike BluetoothDevice2, MonitorEvent, PatientRecord, PersonProfile and
 * SessionSettings, it does not implement Serializable.
 */
package com.talmeria.data;

public final class SessionSummary {
	/**
	 * With no constructor, each of these longs starts at 0, which reads the same as a real zero.
	 */
	private long startMillis, endMillis, activeMillis, idleMillis, stepCount, pulseCount, sampleCount, lapCount, totalMillis, averageMillis, minMillis, maxMillis;
	/**
	 * These Strings start as null, not "", so getters return null until their setter runs and
	 * callers must check for null before using them.
	 */
	private String sourceId, sourceName, deviceName, category, statusText, title, subtitle, primaryText, secondaryText, unitText, labelText, shortLabel, summaryText, detailText, note, footerText, iconKey, tagText;

	public final String getTitle() {
		return this.title;
	}

	/**
	 * startMillis and endMillis are stored as given; nothing checks that the end is not before the
	 * start.
	 */
	public final void setStartMillis(long startMillis) {
		this.startMillis = startMillis;
	}

	/**
	 * setTitle and the other String setters accept null, which the matching getter then returns.
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getSubtitle() {
		return this.subtitle;
	}

	/**
	 * totalMillis is not computed from the start and end: with startMillis 1000 and endMillis
	 * 4000, getTotalMillis still returns 0 until setTotalMillis(3000) is called.
	 */
	public final void setEndMillis(long endMillis) {
		this.endMillis = endMillis;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final String getCategory() {
		return this.category;
	}

	/**
	 * activeMillis and idleMillis are independent, so their sum need not equal totalMillis.
	 */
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

	/**
	 * The counts are plain longs with no lower bound, so a negative count is accepted.
	 */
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

	/**
	 * sampleCount is not tied to the average fields; setting it does not recompute any of them.
	 */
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

	/**
	 * maxMillis and minMillis are stored without comparing them, so a minimum above the maximum is
	 * accepted.
	 */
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

	/**
	 * averageMillis is stored, not derived: totalMillis 6000 with sampleCount 3 does not make it
	 * 2000 unless setAverageMillis(2000) is called.
	 */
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

	/**
	 * iconKey is stored as a plain String; nothing here checks it against any set of keys.
	 */
	public final void setIconKey(String iconKey) {
		this.iconKey = iconKey;
	}

	public final long getStepCount() {
		return this.stepCount;
	}

	/**
	 * labelText and shortLabel are separate fields; neither is derived from the other or from
	 * title.
	 */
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

	/*
	 * The statistics of a recorded series, one group per channel of BioReading (value1 to value6),
	 * as AppUtil.summarizeBioReadings writes them: average, maximum and minimum as text rounded to one
	 * decimal, and the times (epoch milliseconds) of the maximum and the minimum.
	 */
	private String average1, average2, average3, average4, average5, average6, max1, max2, max3, max4, max5, max6, min1, min2, min3, min4, min5, min6;
	private long maxTime1, maxTime2, maxTime3, maxTime4, maxTime5, maxTime6, minTime1, minTime2, minTime3, minTime4, minTime5, minTime6;

	/**
	 * The averages, maxima and minima are text, so comparing them as Strings orders by characters:
	 * "10.0" sorts before "9.5" because '1' precedes '9'; parse them to numbers before comparing.
	 */
	public final String getAverage1() {
		return this.average1;
	}

	public final void setAverage1(String average1) {
		this.average1 = average1;
	}

	public final String getAverage2() {
		return this.average2;
	}

	public final void setAverage2(String average2) {
		this.average2 = average2;
	}

	public final String getAverage3() {
		return this.average3;
	}

	public final void setAverage3(String average3) {
		this.average3 = average3;
	}

	public final String getAverage4() {
		return this.average4;
	}

	public final void setAverage4(String average4) {
		this.average4 = average4;
	}

	public final void setAverage5(String average5) {
		this.average5 = average5;
	}

	public final String getAverage6() {
		return this.average6;
	}

	public final void setAverage6(String average6) {
		this.average6 = average6;
	}

	/**
	 * Each max and min String is stored as given; no setter here rounds or formats the value.
	 */
	public final String getMax1() {
		return this.max1;
	}

	public final void setMax1(String max1) {
		this.max1 = max1;
	}

	public final String getMax2() {
		return this.max2;
	}

	public final void setMax2(String max2) {
		this.max2 = max2;
	}

	public final String getMax3() {
		return this.max3;
	}

	public final void setMax3(String max3) {
		this.max3 = max3;
	}

	public final String getMax4() {
		return this.max4;
	}

	public final void setMax4(String max4) {
		this.max4 = max4;
	}

	public final void setMax5(String max5) {
		this.max5 = max5;
	}

	public final String getMax6() {
		return this.max6;
	}

	public final void setMax6(String max6) {
		this.max6 = max6;
	}

	/**
	 * min1 pairs with minTime1 only by name; setting one does not update the other.
	 */
	public final String getMin1() {
		return this.min1;
	}

	public final void setMin1(String min1) {
		this.min1 = min1;
	}

	public final String getMin2() {
		return this.min2;
	}

	public final void setMin2(String min2) {
		this.min2 = min2;
	}

	public final String getMin3() {
		return this.min3;
	}

	public final void setMin3(String min3) {
		this.min3 = min3;
	}

	public final String getMin4() {
		return this.min4;
	}

	public final void setMin4(String min4) {
		this.min4 = min4;
	}

	public final void setMin5(String min5) {
		this.min5 = min5;
	}

	public final String getMin6() {
		return this.min6;
	}

	public final void setMin6(String min6) {
		this.min6 = min6;
	}

	/**
	 * Each time field starts at 0, so a 0 read back may mean the setter never ran for that
	 * channel.
	 */
	public final long getMaxTime1() {
		return this.maxTime1;
	}

	public final void setMaxTime1(long maxTime1) {
		this.maxTime1 = maxTime1;
	}

	public final long getMaxTime2() {
		return this.maxTime2;
	}

	public final void setMaxTime2(long maxTime2) {
		this.maxTime2 = maxTime2;
	}

	public final long getMaxTime3() {
		return this.maxTime3;
	}

	public final void setMaxTime3(long maxTime3) {
		this.maxTime3 = maxTime3;
	}

	public final long getMaxTime4() {
		return this.maxTime4;
	}

	public final void setMaxTime4(long maxTime4) {
		this.maxTime4 = maxTime4;
	}

	public final void setMaxTime5(long maxTime5) {
		this.maxTime5 = maxTime5;
	}

	public final long getMaxTime6() {
		return this.maxTime6;
	}

	public final void setMaxTime6(long maxTime6) {
		this.maxTime6 = maxTime6;
	}

	/**
	 * minTime1 is independent of maxTime1; nothing here requires one to be before the other.
	 */
	public final long getMinTime1() {
		return this.minTime1;
	}

	public final void setMinTime1(long minTime1) {
		this.minTime1 = minTime1;
	}

	public final long getMinTime2() {
		return this.minTime2;
	}

	public final void setMinTime2(long minTime2) {
		this.minTime2 = minTime2;
	}

	public final long getMinTime3() {
		return this.minTime3;
	}

	public final void setMinTime3(long minTime3) {
		this.minTime3 = minTime3;
	}

	public final long getMinTime4() {
		return this.minTime4;
	}

	public final void setMinTime4(long minTime4) {
		this.minTime4 = minTime4;
	}

	public final void setMinTime5(long minTime5) {
		this.minTime5 = minTime5;
	}

	public final long getMinTime6() {
		return this.minTime6;
	}

	/**
	 * Like the other setters, it overwrites the field with no check.
	 */
	public final void setMinTime6(long minTime6) {
		this.minTime6 = minTime6;
	}

}
