/*
 * Turns a HealthVault GetThings response into a list of OxygenRecord objects;
 * OxygenRecord.fetchRecords hands an instance to the request template and casts the result.
 * marshal walks each thing under the first group and takes its effective date, saturation value,
 * note and tags, keeping only things with a positive value. Unless the skip flag is set, it then
 * stores the current time under the oximeter sync key. fetchRecords reads that key back as the
 * updated-date-min of the next incremental request.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class OxygenMarshaller implements RequestMarshaller {
    /**
     * True for the full, unfiltered fetch, so such a fetch does not move the incremental sync
     * point.
     */
    private final boolean skipSyncStamp;
    private final Context context;

    OxygenMarshaller(Context c, boolean skipSync) {
        super();
        this.context = c;
        this.skipSyncStamp = skipSync;
    }

    @Override
    public Object marshal(InputStream data) throws Exception {

        XmlPullParser parser;
        XmlPullParserFactory pullFactory;
        List<OxygenRecord> result;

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

        result = new ArrayList<OxygenRecord>();

        // go through group
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // Each iteration handles one child of group; the loop ends at the group's end tag.
            String thingName;

            // Reset for each thing, so a thing without a value element ends with 0.0 and is
            // rejected below.
            String note = "";
            String assessment = "";
            double value = 0.0;
            Calendar date = null;

            thingName = parser.getName();

            if ("thing".equals(thingName)) {
                int thingNameDepth = parser.getDepth();
                while ((parser.nextTag() == XmlPullParser.START_TAG)
                        && (parser.getDepth() > thingNameDepth)) {
                    String propName = parser.getName();

                    // A missing eff-date leaves date null; OxygenRecord accepts that, but its
                    // toXml would then throw NullPointerException.
                    if ("eff-date".equals(propName)) {
                        String stringDate = parser.nextText();
                        date = AppUtil.parseHealthVaultDate(stringDate);

                    } else if ("data-xml".equals(propName)) {
                        int dataDepth = parser.getDepth();
                        while ((parser.nextTag() == XmlPullParser.START_TAG)
                                && (parser.getDepth() > dataDepth)) {
                            String dataName = parser.getName();

                            if ("blood-oxygen-saturation".equals(dataName)) {
                                // Reads the children of blood-oxygen-saturation until its end tag;
                                // only value is kept, and elements such as when are skipped.
                                while ((parser.nextTag() == XmlPullParser.START_TAG)
                                        && (parser.getDepth() > thingNameDepth)) {
                                    String vName = parser.getName();

                                    if ("value".equals(vName)) {
                                        String vStr = parser.nextText();
                                        value = AppUtil.stringToDouble(vStr);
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
                                        // The tags text is passed to OxygenRecord as its tags
                                        // argument.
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

            if (value > 0.0) {
                // Pulse rate is passed as 0, so toXml on a record built here never adds a pulse
                // line to the tags.
                OxygenRecord rec = new OxygenRecord(this.context, date, value, 0, note,
                        assessment);
                result.add(rec);
            } else {
                // Each non-thing child and each thing without a positive value logs this warning
                // once and is left out of the result.
                Log.w("MFC", "HealthVault: Sp02 invalid record read");
            }
        }

        // Saved only after a parse that threw no exception; fetchRecords then sends this time as
        // updated-date-min.
        if (!skipSyncStamp) {
            AppUtil.saveCurrentTime(context,
                    "com.talmeria.oximeter.hv.last.sync");
        }
        if (AppConfig.debug) {
            Log.d("MFC",
                    "HealthVault Sp02 records imported: " + result.size());
        }
        return result;
    }

}
