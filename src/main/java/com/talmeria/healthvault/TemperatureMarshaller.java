/*
 * Turns a GetThings response for vital-sign things into a list of TemperatureRecord objects,
 * keeping only readings coded as temperature. marshal walks each thing with nested depth-bounded
 * loops. eff-date gives the date, and vital-signs-results gives the code from title, the reading
 * from value and the unit from unit text. common gives note and tags, and every other subtree is
 * skipped. Each kept record takes its title from the localized monitor_temperature string rather
 * than from the XML. After a successful incremental parse, it saves the current time under the
 * temperature sync key read by TemperatureRecord.fetchTemperatures. Any exception is rethrown
 * unchanged.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class TemperatureMarshaller implements RequestMarshaller {
    private final Context context;
    /**
     * Only when false does marshal save a new sync time.
     */
    private final boolean fullLoad;

    TemperatureMarshaller(Context context, boolean fullLoad) {
        this.context = context;
        this.fullLoad = fullLoad;
    }

    @Override
    public Object marshal(InputStream stream) {
        XmlPullParser xpp;
        int depth;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace handling is off, so wc:info is matched as a literal prefixed name.
            factory.setNamespaceAware(false);
            xpp = factory.newPullParser();
            xpp.setInput(stream, "utf8");

            // These calls position the parser on the group element whose children are the returned
            // things, skipping the status subtree.
            XmlUtils.nextStartTag(xpp, "response");

            XmlUtils.nextStartTag(xpp, "status");
            XmlUtils.skipSubTree(xpp);

            XmlUtils.nextStartTag(xpp, "wc:info");
            XmlUtils.nextStartTag(xpp, "group");

            String unit;
            String note;
            String tags;
            double value;
            Calendar date;
            String code;
            List<TemperatureRecord> list = new ArrayList<>();

            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                // All fields are reset for each child of group so nothing from one thing leaks
                // into the next. unit and code start empty rather than null, so the
                // equalsIgnoreCase check below and getUnitIndex later do not hit null.
                unit = "";
                note = "";
                tags = "";
                value = 0;
                date = null;
                code = "";

                if ("thing".equals(xpp.getName())) {
                    // Depth of the thing element; a start tag at or above it ends the field loop.
                    depth = xpp.getDepth();

                    while (xpp.nextTag() == XmlPullParser.START_TAG) {
                        if (xpp.getDepth() > depth) {
                            if ("eff-date".equals(xpp.getName())) {
                                date = AppUtil.parseHealthVaultDate(xpp.nextText());
                            } else if ("data-xml".equals(xpp.getName())) {
                                int dataDepth = xpp.getDepth();

                                while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > dataDepth) {
                                    if ("vital-signs".equals(xpp.getName())) {
                                        while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > depth) {
                                            if ("vital-signs-results".equals(xpp.getName())) {
                                                while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > depth) {
                                                    // The title branch consumes code/value itself, so
                                                    // the value branch below reads the measured value
                                                    // rather than the code.
                                                    if ("title".equals(xpp.getName())) {
                                                        while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > depth) {
                                                            if ("code".equals(xpp.getName())) {
                                                                // Depth of code bounds this loop, so only code's own
                                                                // value child is taken as the code string.
                                                                int nameDepth = xpp.getDepth();
                                                                while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > nameDepth) {
                                                                    if ("value".equals(xpp.getName())) {
                                                                        code = xpp.nextText();
                                                                    } else {
                                                                        XmlUtils.skipSubTree(xpp);
                                                                    }
                                                                }
                                                            } else {
                                                                XmlUtils.skipSubTree(xpp);
                                                            }
                                                        }
                                                    } else if ("value".equals(xpp.getName())) {
                                                        value = AppUtil.stringToDouble(xpp.nextText());
                                                    } else if ("unit".equals(xpp.getName())) {
                                                        // The unit keeps whatever text the response carries,
                                                        // and getUnitIndex later compares it with Celcius.
                                                        int unitDepth = xpp.getDepth();
                                                        while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > unitDepth) {
                                                            if ("text".equals(xpp.getName())) {
                                                                unit = xpp.nextText();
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

                // Keeps a reading only when its value is positive and its code equals tmp in any
                // case; toXml writes Tmp, so records written by this app pass. Things with another
                // code, or with value 0, are dropped without a log entry.
                if (value > 0 && code.equalsIgnoreCase("tmp")) {
                    // The title comes from resources, not the XML, and toXml later writes it into
                    // the title text.
                    list.add(new TemperatureRecord(date, value, unit, note, tags, context.getString(R.string.monitor_temperature)));
                }
            }

            // Runs only for incremental loads and only after the whole stream parsed; a thrown
            // exception skips it, so the next incremental fetch starts from the same stored time.
            if (!fullLoad) {
                AppUtil.saveCurrentTime(context, "com.talmeria.temperature.hv.last.sync");
            }

            if (AppConfig.DEBUG) {
                Log.d("MFC", "HealthVault Temperature records imported: " + list.size());
            }
            return list;
        } catch (Throwable e) {
            // Returning RuntimeException lets the call follow throw, so the method needs no return
            // after the catch.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast never fails and checked exceptions pass through marshal
        // undeclared.
        throw (T) thrown;
    }
}
