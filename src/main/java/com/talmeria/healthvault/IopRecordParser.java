/*
 * Turns a GetThings XML response into IopRecord objects. marshal walks response, status, wc:info
 * and group, then reads each thing's effective date, the app-specific format-appid, format-tag and
 * summary, and the common note and tags. It keeps only things whose app id and format tag match
 * the expected values. After a successful incremental parse it stores the current time, which the
 * next incremental request from IopRecord uses as its lower date bound.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;
import com.myfitnesscompanion.R;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses and extracts myFitnessCompanion IOP records from the result of a GetThings request.
 */
final class IopRecordParser implements RequestMarshaller {
	private final Context context;
	private final boolean fullSync;

	IopRecordParser(Context context, boolean fullSync) {
		this.context = context;
		this.fullSync = fullSync;
	}

	@Override
	public final Object marshal(InputStream stream) {
		List<IopRecord> records;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);

			XmlPullParser pullParser = factory.newPullParser();
			pullParser.setInput(stream, "utf8");

			XmlUtils.nextStartTag(pullParser, "response");
			XmlUtils.nextStartTag(pullParser, "status");
			XmlUtils.skipSubTree(pullParser);
			// The status element is skipped whole; only the info group's children are read.
			XmlUtils.nextStartTag(pullParser, "wc:info");
			XmlUtils.nextStartTag(pullParser, "group");

			records = new ArrayList<IopRecord>();

			// Per-thing values are reset on each pass, so nothing carries over between things. A
			// thing without eff-date yields a record with a null date.
			while (pullParser.nextTag() == XmlPullParser.START_TAG) {
				Calendar date = null;
				String note = "";
				String tags = "";
				String tag = "";
				String appId = "";
				String value = "";
				
				if ("thing".equals(pullParser.getName())) {
					int thingDepth = pullParser.getDepth();
					while (pullParser.nextTag() == XmlPullParser.START_TAG && pullParser.getDepth() > thingDepth) {
						if ("eff-date".equals(pullParser.getName())) {
							date = AppUtil.parseHealthVaultDate(pullParser.nextText());
						} else if ("data-xml".equals(pullParser.getName())) {
							int dataXmlDepth = pullParser.getDepth();
							while (pullParser.nextTag() == XmlPullParser.START_TAG && pullParser.getDepth() > dataXmlDepth) {
								if ("app-specific".equals(pullParser.getName())) {
									// Reads the children of app-specific until its closing tag
									// ends the loop; unknown children are skipped whole.
									while (pullParser.nextTag() == XmlPullParser.START_TAG && pullParser.getDepth() > thingDepth) {
										if ("format-appid".equals(pullParser.getName())) {
											appId = pullParser.nextText();
										}
										else if ("format-tag".equals(pullParser.getName())) {
											tag = pullParser.nextText();
										}
										else if ("summary".equals(pullParser.getName())) {
											value = pullParser.nextText();
										}
										else {
											XmlUtils.skipSubTree(pullParser);
										}
									}
								} else if ("common".equals(pullParser.getName())) {
									while (pullParser.nextTag() == XmlPullParser.START_TAG && pullParser.getDepth() > thingDepth) {
										if ("note".equals(pullParser.getName())) {
											note = pullParser.nextText();
										}
										else if ("tags".equals(pullParser.getName())) {
											tags = pullParser.nextText();
										}
										else {
											XmlUtils.skipSubTree(pullParser);
										}
									}
								} else {
									XmlUtils.skipSubTree(pullParser);
								}
							}
						} else {
							XmlUtils.skipSubTree(pullParser);
						}
					}
				} else {
					// Skipped elements leave appId empty, so the check below adds nothing for
					// them.
					XmlUtils.skipSubTree(pullParser);
				}

				// Both comparisons ignore case. The unit is always the mmHg string, and the format
				// tag is the IOP monitor string.
				if (appId.equalsIgnoreCase("myFitnessCompanion") && tag.equalsIgnoreCase(context.getString(R.string.monitor_iop))) {
					try {
						double iopValue = AppUtil.stringToDouble(value);
						records.add(new IopRecord(date, iopValue, context.getString(R.string.unit_mmhg), note, tags, context.getString(R.string.monitor_iop)));
					} catch (Exception e) {
						// A value that fails to convert drops only this record; parsing goes on
						// with the next thing.
						Log.e("MFC", "HealthVault: IOP invalid record read", e);
					}
				}
			}
			
			// Persist the date of last successful record fetch
			if (!fullSync) {
				AppUtil.saveCurrentTime(context, "com.talmeria.iop.hv.last.sync");
			}

			if (AppConfig.debugLogging)
				Log.d("MFC", "HealthVault IOP records imported: " + records.size());

		} catch (Throwable th) {
			throw rethrow(th);
		}

		return records;
	}

	/**
	 * T is erased, so the cast has no runtime effect: the original Throwable, checked or not,
	 * propagates unwrapped. The compiler sees no checked exception, and `throw rethrow(th)`
	 * satisfies its flow analysis.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
