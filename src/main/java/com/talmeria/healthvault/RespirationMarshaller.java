/*
 * Parses a HealthVault GetThings response into RespirationRecord objects. For each thing under the
 * first group it reads the effective date, the note and tags from common, and, from the
 * vital-signs results, the title code value, the numeric value and the unit text. A thing becomes
 * a record only when its value is positive and its code is Res in any letter case. Each record is
 * labelled with the monitor_respiration string from the Context. Unless the skip flag is set, the
 * current time is then saved under the respiration sync key.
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

final class RespirationMarshaller implements RequestMarshaller {
	/**
	 * True means this marshal does not update the respiration sync time.
	 */
	private final boolean skipSyncStamp;
	private final Context context;

	RespirationMarshaller(Context c, boolean skipSync) {
		super();
		this.context = c;
		this.skipSyncStamp = skipSync;
	}

	@Override
	public Object marshal(InputStream data) throws Exception {
		XmlPullParser parser;
		XmlPullParserFactory pullFactory;
		List<RespirationRecord> result;

		pullFactory = XmlPullParserFactory.newInstance();
		pullFactory.setNamespaceAware(false);
		parser = pullFactory.newPullParser();
		parser.setInput(data, "utf8");

		// move to skip root tag
		XmlUtils.nextStartTag(parser, "response");
		// check and skip the result status
		XmlUtils.nextStartTag(parser, "status");
		XmlUtils.skipSubTree(parser);

		// check info record
		XmlUtils.nextStartTag(parser, "wc:info");
		XmlUtils.nextStartTag(parser, "group");

		result = new ArrayList<RespirationRecord>();

		// go through group
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			// One iteration for each child of group; the loop ends at the group's end tag.
			String thingName;

			// Reset for each thing, so a thing lacking a code, value or unit cannot inherit them
			// from the previous one.
			String note = "";
			String assessment = "";
			double value = 0.0;
			String unit = "";
			String code = "";
			Calendar date = null;

			thingName = parser.getName();

			if ("thing".equals(thingName)) {
				int thingNameDepth = parser.getDepth();
				while ((parser.nextTag() == XmlPullParser.START_TAG)
						&& (parser.getDepth() > thingNameDepth)) {
					String propName = parser.getName();

					if ("eff-date".equals(propName)) {
						String stringDate = parser.nextText();
						date = AppUtil.parseHealthVaultDate(stringDate);

					} else if ("data-xml".equals(propName)) {
						int dataDepth = parser.getDepth();
						while ((parser.nextTag() == XmlPullParser.START_TAG)
								&& (parser.getDepth() > dataDepth)) {
							String dataName = parser.getName();

							if ("vital-signs".equals(dataName)) {
								while ((parser.nextTag() == XmlPullParser.START_TAG)
										&& (parser.getDepth() > thingNameDepth)) {
									String vName = parser.getName();

									// If a thing holds several vital-signs-results, each one
									// overwrites code, value and unit, so the checks below see
									// whichever result set each field last.
									if ("vital-signs-results".equals(vName)) {
										while ((parser.nextTag() == XmlPullParser.START_TAG)
												&& (parser.getDepth() > thingNameDepth)) {
											String resName = parser.getName();

											if ("title".equals(resName)) {
												while ((parser.nextTag() == XmlPullParser.START_TAG)
														&& (parser.getDepth() > thingNameDepth)) {
													String titleName = parser
															.getName();

													// Within title only the value child of code is read;
													// other title children are skipped.
													if ("code"
															.equals(titleName)) {
														int cDepth = parser
																.getDepth();
														while ((parser
																.nextTag() == XmlPullParser.START_TAG)
																&& (parser
																		.getDepth() > cDepth)) {
															String cStr = parser
																	.getName();
															if ("value"
																	.equals(cStr)) {
																code = parser
																		.nextText();
															} else {
																XmlUtils.skipSubTree(parser);
															}
														}
													} else {
														XmlUtils.skipSubTree(parser);
													}
												}
											} else if ("value"
													.equals(resName)) {
												// nextText requires value to hold only text; a
												// nested element there would throw and abort the
												// marshal.
												String vStr = parser
														.nextText();
												value = AppUtil
														.stringToDouble(vStr);
											} else if ("unit"
													.equals(resName)) {
												int uDepth = parser
														.getDepth();
												while ((parser.nextTag() == XmlPullParser.START_TAG)
														&& (parser
																.getDepth() > uDepth)) {
													String txt = parser
															.getName();
													// Only the text child of unit is kept; it becomes
													// the unit label passed to the record.
													if ("text"
															.equals(txt)) {
														unit = parser
																.nextText();
													} else {
														XmlUtils.skipSubTree(parser);
													}
												}
											} else {
												XmlUtils.skipSubTree(parser);
											}
										}
									} else {
										XmlUtils.skipSubTree(parser);
									}
								}
							} else if ("common".equals(dataName)) {
								while ((parser.nextTag() == XmlPullParser.START_TAG)
										&& (parser.getDepth() > thingNameDepth)) {
									String comName = parser.getName();

									if ("note".equals(comName)) {
										note = parser.nextText();
									} else if ("tags".equals(comName)) {
										assessment = parser.nextText();
									} else {
										XmlUtils.skipSubTree(parser);
									}
								}
							} else {
								XmlUtils.skipSubTree(parser);
							}
						}
					} else {
						XmlUtils.skipSubTree(parser);
					}
				}
			} else {
				XmlUtils.skipSubTree(parser);
			}

			// A code of res with value 16 passes and is kept; the same value with any other code,
			// or a value of 0.0, is dropped without logging.
			if ((value > 0.0) && (code.equalsIgnoreCase("Res"))) {
				RespirationRecord rec = new RespirationRecord(date, value,
						note, assessment,
						context.getString(R.string.monitor_respiration),
						unit);
				result.add(rec);
			}
		}

		// Written only when the parse above finished without an exception.
		if (!skipSyncStamp) {
			AppUtil.saveCurrentTime(context,
					"com.talmeria.respiration.hv.last.sync");
		}
		if (AppConfig.debug) {
			Log.d("MFC",
					"HealthVault Respiration records imported: " + result.size());
		}
		return result;
	}
}
