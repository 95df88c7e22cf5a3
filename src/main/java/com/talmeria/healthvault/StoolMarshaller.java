/*
 * Parses a HealthVault GetThings response into StoolRecord objects, reading back the app-specific
 * data that StoolRecord.toXml writes. For each thing under the first group it gathers the
 * effective date, format-appid, format-tag, summary and note. A thing is kept only if its app id
 * and tag match this app's stool format, and its summary is then split back into name and
 * qualifier. Unless the skip flag is set, the current time is stored under the stool sync key,
 * which StoolRecord.fetchRecords uses as its updated-date-min.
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

final class StoolMarshaller implements RequestMarshaller {
    /**
     * True when called for a full fetch, so the stool sync time stays as it was.
     */
    private final boolean skipSyncStamp;
    private final Context context;

    StoolMarshaller(Context c, boolean skipSync) {
        super();
        this.context = c;
        this.skipSyncStamp = skipSync;
    }

    @Override
    public Object marshal(InputStream data) throws Exception {

        XmlPullParser parser;
        XmlPullParserFactory pullFactory;
        List<StoolRecord> result;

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

        result = new ArrayList<StoolRecord>();

        // go through group
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // One iteration for each child of group; the loop ends at the group's end tag.
            String thingName;

            // Reset for each thing; a thing without app-specific data keeps empty strings and
            // fails the format check below.
            String note = "";
            String appFormat = "";
            String formatTag = "";
            String summary = "";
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

                            if ("app-specific".equals(dataName)) {
                                // Reads the app-specific children until its end tag; elements such
                                // as when are skipped, because the date comes from eff-date.
                                while ((parser.nextTag() == XmlPullParser.START_TAG)
                                        && (parser.getDepth() > thingNameDepth)) {
                                    String vName = parser.getName();
                                    if ("format-appid".equals(vName)) {
                                        appFormat = parser.nextText();
                                    } else if ("format-tag".equals(vName)) {
                                        formatTag = parser.nextText();
                                    } else if ("summary".equals(vName)) {
                                        summary = parser.nextText();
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
                                        // The tags text is read only to move the parser past that
                                        // element; it is not stored.
                                        parser.nextText();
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

            // The tag is compared with monitor_stool as resolved from this Context now, the same
            // string StoolRecord writes; a tag stored under a different resource value does not
            // match, and the thing is dropped.
            if ((appFormat.equalsIgnoreCase("myFitnessCompanion"))
                    && (formatTag.equalsIgnoreCase(context.getString(R.string.monitor_stool)))) {
                try {
                    // summary is written as "name (qualifier)"
                    String[] tmp = summary.split("\\(");
                    // Type 4 (normal) splits into "Type 4 " and "normal)", which gives the name
                    // Type 4 after trim and the qualifier normal once the parenthesis is removed.
                    // A summary with no opening parenthesis, or with more than one, gives a length
                    // other than 2, and the thing is dropped without a log entry.
                    if (tmp.length == 2) {
                        StoolRecord rec = new StoolRecord(context, date,
                                tmp[0].trim(), tmp[1].replace(")", ""), note);
                        result.add(rec);
                    }
                } catch (Exception ex) {
                    // An exception while building one record is logged and loses only that record;
                    // the loop goes on.
                    Log.e("MFC", "Stool: ", ex);
                }
            }
        }

        // Reached only if parsing finished; the stamp then marks the starting point of the next
        // incremental fetch.
        if (!skipSyncStamp) {
            AppUtil.saveCurrentTime(context,
                    "com.talmeria.stool.hv.last.sync");
        }
        if (AppConfig.debug) {
            Log.d("MFC",
                    "HealthVault Stool records imported: " + result.size());
        }

        return result;
    }
}
