/*
 * Parses the XML body of a HealthVault GetThings response into a list of BloodGlucoseReading
 * objects and returns it as the marshal result. marshal walks the response with a pull parser: it
 * steps past the status element, moves into the first group, and for each thing child collects the
 * id, effective date, mmol/L value, context and type text, note and tags into locals that start
 * fresh for each thing. Only things whose parsed value is above zero become readings. Once the
 * whole group has been read, the current time is stored as the glucose sync stamp, unless the
 * constructor flag says otherwise.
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

final class GlucoseMarshaller implements RequestMarshaller {

    /**
     * When true, marshal leaves the stored sync time untouched; it is set from the first
     * constructor argument.
     */
    private final boolean skipSyncStamp;
    /**
     * Used only in AppUtil.saveCurrentTime at the end of marshal; parsing itself does not need it.
     */
    private final Context context;

    GlucoseMarshaller(boolean skipSync, Context c) {
        super();
        this.skipSyncStamp = skipSync;
        this.context = c;
    }

    @Override
    public Object marshal(InputStream data) throws Exception {

        XmlPullParser parser;
        XmlPullParserFactory pullFactory;
        List<BloodGlucoseReading> result;

        // create parser
        pullFactory = XmlPullParserFactory.newInstance();
        // Namespace handling is off, so getName returns prefixed names such as wc:info as literal
        // strings, and they are matched that way.
        pullFactory.setNamespaceAware(false);
        parser = pullFactory.newPullParser();
        parser.setInput(data, "utf8");
        // move to skip root tag
        XmlUtils.nextStartTag(parser, "response");
        // check and skip the result status
        XmlUtils.nextStartTag(parser, "status");
        // The status content is never read by this method; parsing goes on to the info element
        // whatever the status says.
        XmlUtils.skipSubTree(parser);

        // check info record
        XmlUtils.nextStartTag(parser, "wc:info");
        XmlUtils.nextStartTag(parser, "group");
        // Stays empty when the group has no children; it is still returned, and the sync stamp is
        // still saved.
        result = new ArrayList<BloodGlucoseReading>();

        // go through group
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // nextTag returns START_TAG for each child of group and END_TAG at the group's end
            // tag, which ends the loop; any non-whitespace text between children makes nextTag
            // throw and aborts the whole marshal.
            String thingName;

            // These locals are reset for each child, so a field missing from one thing falls back
            // to an empty string, zero or a null date instead of carrying over from the previous
            // thing.
            String thingId = "";
            String pId = "";
            String note = "";
            String assessment = "";
            double value = 0.0;
            String code = "";
            String name = "";
            Calendar date = null;
            int thingNameDepth;

            thingName = parser.getName();
            if ("thing".equals(thingName)) {
                // Depth of the thing element; each nested loop below stops at its parent's end
                // tag, because nextTag then returns END_TAG.
                thingNameDepth = parser.getDepth();
                while ((parser.nextTag() == XmlPullParser.START_TAG)
                        && (parser.getDepth() > thingNameDepth)) {
                    String propName = parser.getName();

                    if ("thing-id".equals(propName)) {
                        // The first attribute of thing-id becomes thingId and the element text
                        // becomes pId; nextText leaves the parser on the thing-id end tag, so the
                        // next nextTag moves to the following sibling.
                        thingId = parser.getAttributeValue(0);
                        pId = parser.nextText();
                    } else if ("eff-date".equals(propName)) {
                        String stringDate = parser.nextText();
                        // If eff-date is absent, date stays null and is passed to the reading as
                        // null.
                        date = AppUtil.parseHealthVaultDate(stringDate);

                    } else if ("data-xml".equals(propName)) {
                        int dataDepth = parser.getDepth();
                        while ((parser.nextTag() == XmlPullParser.START_TAG)
                                && (parser.getDepth() > dataDepth)) {
                            String dataName = parser.getName();

                            if ("blood-glucose".equals(dataName)) {
                                int blDepth = parser.getDepth();
                                while ((parser.nextTag() == XmlPullParser.START_TAG) && (parser.getDepth() > blDepth)) {
                                    String vStr = parser.getName();
                                    if ("value".equals(vStr)) {
                                        int vDepth = parser.getDepth();
                                        while ((parser.nextTag() == XmlPullParser.START_TAG)
                                                && (parser.getDepth() > vDepth)) {
                                            String vVal = parser.getName();
                                            // Only the mmolPerL child is read and other unit
                                            // children are skipped, so a value given only in
                                            // another unit leaves value at 0.0 and the reading is
                                            // dropped below.
                                            if ("mmolPerL".equals(vVal)) {
                                                vStr = parser.nextText();
                                                value = AppUtil.stringToDouble(vStr);
                                            } else {
                                                XmlUtils.skipSubTree(parser);
                                            }
                                        }
                                    } else if ("measurement-context".equals(vStr)) {
                                        int vDepth = parser.getDepth();
                                        while ((parser.nextTag() == XmlPullParser.START_TAG)
                                                && (parser.getDepth() > vDepth)) {
                                            String vVal = parser.getName();
                                            if ("text".equals(vVal)) {
                                                // The measurement-context text becomes the reading's
                                                // name argument, and the glucose-measurement-type
                                                // text below becomes its code argument.
                                                name = parser.nextText();
                                            } else {
                                                XmlUtils.skipSubTree(parser);
                                            }
                                        }
                                    } else if ("glucose-measurement-type".equals(vStr)) {
                                        int vDepth = parser.getDepth();
                                        while ((parser.nextTag() == XmlPullParser.START_TAG)
                                                && (parser.getDepth() > vDepth)) {
                                            String vVal = parser.getName();
                                            if ("text".equals(vVal)) {
                                                code = parser.nextText();
                                            } else {
                                                XmlUtils.skipSubTree(parser);
                                            }
                                        }
                                    } else {
                                        XmlUtils.skipSubTree(parser);
                                    }
                                }

                            } else if ("common".equals(dataName)) {
                                // This loop ends on the common end tag, because every child start
                                // tag inside common is deeper than the thing; note and tags are
                                // read as plain text.
                                while ((parser.nextTag() == XmlPullParser.START_TAG)
                                        && (parser.getDepth() > thingNameDepth)) {
                                    String comName = parser.getName();

                                    if ("note".equals(comName)) {
                                        note = parser.nextText();
                                    } else if ("tags".equals(comName)) {
                                        // The tags text is passed to the reading as its assessment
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

            // A non-thing child, or a thing without a positive mmolPerL value, is dropped without
            // a log entry; a value parsed as 5.4 is kept, and one left at 0.0 is not.
            if (value > 0.0) {
                BloodGlucoseReading reading = new BloodGlucoseReading(
                        pId, thingId, value, note, name, code, date, assessment);
                result.add(reading);
            }
        }

        // The stamp is written only after every thing has been parsed; an exception anywhere above
        // leaves the previous sync time in place.
        if (!skipSyncStamp) {
            AppUtil.saveCurrentTime(this.context, "com.talmeria.bloodglucose.hv.last.sync");
        }
        if (AppConfig.debug) {
            Log.d("MFC",
                    "HealthVault BloodGlucose records imported: " + result.size());
        }

        // Returned as Object under the RequestMarshaller contract; the concrete type is an
        // ArrayList of BloodGlucoseReading.
        return result;
    }
}
