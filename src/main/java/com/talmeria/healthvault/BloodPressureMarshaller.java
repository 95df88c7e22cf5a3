/*
 * Turns a GetThings XML response into a list of BloodPressureRecord objects for
 * BloodPressureRecord.fetchBloodPressures, which hands this marshaller to the request template.
 * marshal pulls through the stream with nested loops bounded by element depth. Each thing element
 * gives one reading, built from eff-date, the blood-pressure values and the common note and tags,
 * and every other subtree is skipped. After a successful parse of an incremental load, it stores
 * the current time under the blood pressure sync key that the next incremental request reads. Any
 * exception is rethrown unchanged through sneakyThrow.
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

final class BloodPressureMarshaller implements RequestMarshaller {
    /**
     * True for a full load; only when false does marshal record a new sync time.
     */
    private final boolean fullLoad;
    private final Context context;

    BloodPressureMarshaller(boolean fullLoad, Context context) {
        this.fullLoad = fullLoad;
        this.context = context;
    }

    @Override
    public Object marshal(InputStream stream) {
        XmlPullParser xpp;
        int depth;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespaces are off, so prefixed names such as wc:info are matched as literal
            // strings.
            factory.setNamespaceAware(false);
            xpp = factory.newPullParser();
            xpp.setInput(stream, "utf8");

            // These calls leave the parser on the group element whose children are the returned
            // things; the status subtree is skipped rather than read.
            XmlUtils.nextStartTag(xpp, "response");

            XmlUtils.nextStartTag(xpp, "status");
            XmlUtils.skipSubTree(xpp);

            XmlUtils.nextStartTag(xpp, "wc:info");
            XmlUtils.nextStartTag(xpp, "group");

            int systolic;
            int diastolic;
            int pulse;
            String note;
            String tags;
            Calendar date;
            List<BloodPressureRecord> list = new ArrayList<>();

            // Each pass handles one child of group and ends with either a new record or a skip;
            // the loop stops at the group's end tag.
            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                // Reset for every child so values from the previous thing never carry into the
                // next one.
                note = "";
                tags = "";
                systolic = 0;
                diastolic = 0;
                pulse = 0;
                date = null;

                if ("thing".equals(xpp.getName())) {
                    // Depth of the thing element; deeper start tags are its fields, and a start
                    // tag at or above it ends the field loop.
                    depth = xpp.getDepth();

                    while (xpp.nextTag() == XmlPullParser.START_TAG) {
                        if (xpp.getDepth() > depth) {
                            if ("eff-date".equals(xpp.getName())) {
                                date = AppUtil.parseHealthVaultDate(xpp.nextText());
                            } else if ("data-xml".equals(xpp.getName())) {
                                int dataDepth = xpp.getDepth();

                                while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > dataDepth) {
                                    if ("blood-pressure".equals(xpp.getName())) {
                                        while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > depth) {
                                            if ("systolic".equals(xpp.getName())) {
                                                systolic = AppUtil.stringToInt(xpp.nextText());
                                            } else if ("diastolic".equals(xpp.getName())) {
                                                diastolic = AppUtil.stringToInt(xpp.nextText());
                                            } else if ("pulse".equals(xpp.getName())) {
                                                pulse = AppUtil.stringToInt(xpp.nextText());
                                            } else {
                                                XmlUtils.skipSubTree(xpp);
                                            }
                                        }
                                    } else if ("common".equals(xpp.getName())) {
                                        while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > depth) {
                                            if ("note".equals(xpp.getName())) {
                                                note = xpp.nextText();
                                            } else if ("tags".equals(xpp.getName())) {
                                                tags = xpp.nextText();
                                            } else {
                                                XmlUtils.skipSubTree(xpp);
                                            }
                                        }
                                    } else {
                                        XmlUtils.skipSubTree(xpp);
                                    }
                                }
                            } else {
                                XmlUtils.skipSubTree(xpp);
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    XmlUtils.skipSubTree(xpp);
                }

                // A record is dropped only when both readings are zero or less: systolic 120 with
                // diastolic 0 is kept, while 0 and 0 is logged and skipped. Non-thing children
                // reach here still holding zeros, so they are logged the same way.
                if (systolic <= 0 && diastolic <= 0) {
                    Log.w("MFC", "HealthVault: BloodPressure invalid record read");
                    continue;
                }

                list.add(new BloodPressureRecord(date, systolic, diastolic, pulse, note, tags));
            }

            // Only incremental loads move the sync time, and only after the whole response parsed,
            // because an exception leaves the try block before this line.
            if (!fullLoad) {
                AppUtil.saveCurrentTime(context, "com.talmeria.bloodpressure.hv.last.sync");
            }

            if (AppConfig.DEBUG) {
                Log.d("MFC", "HealthVault BloodPressure records imported: " + list.size());
            }
            return list;
        } catch (Throwable e) {
            // Declaring a RuntimeException return lets this be written as a throw, so the compiler
            // needs no return statement after the catch.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked exceptions such as IOException leave
        // marshal without being wrapped or declared.
        throw (T) thrown;
    }
}
