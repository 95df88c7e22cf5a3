/*
 * Turns a GetThings response for weight things into a list of WeightRecord objects with kilograms,
 * date, note and tags. marshal walks each thing with depth-bounded loops and hands the weight
 * element to WeightRecord.parseKilograms, passing the result through AppUtil.roundToHundredths. It
 * reads note and tags from common and skips everything else. Non-positive weights are logged and
 * dropped. After a successful incremental parse, it saves the current time under the weight sync
 * key used by WeightRecord.fetchWeights. Any exception is rethrown unchanged.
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

final class WeightMarshaller implements RequestMarshaller {
    private final boolean fullLoad;
    private final Context context;

    WeightMarshaller(boolean fullLoad, Context context) {
        this.fullLoad = fullLoad;
        this.context = context;
    }

    @Override
    public Object marshal(InputStream stream) {
        XmlPullParser xpp;
        int depth;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespaces are off, so wc:info matches as a literal name.
            factory.setNamespaceAware(false);
            xpp = factory.newPullParser();
            xpp.setInput(stream, "utf8");

            // These calls leave the parser on the group element, with the status subtree skipped.
            XmlUtils.nextStartTag(xpp, "response");

            XmlUtils.nextStartTag(xpp, "status");
            XmlUtils.skipSubTree(xpp);

            XmlUtils.nextStartTag(xpp, "wc:info");
            XmlUtils.nextStartTag(xpp, "group");

            String note;
            String tags;
            double kilograms;
            Calendar date;

            List<WeightRecord> list = new ArrayList<>();

            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                // Reset for every child, so a thing without a weight keeps 0 and fails the check
                // below instead of reusing an earlier value.
                note = "";
                tags = "";
                kilograms = 0;
                date = null;

                if ("thing".equals(xpp.getName())) {
                    depth = xpp.getDepth();

                    while (xpp.nextTag() == XmlPullParser.START_TAG) {
                        if (xpp.getDepth() > depth) {
                            if ("eff-date".equals(xpp.getName())) {
                                date = AppUtil.parseHealthVaultDate(xpp.nextText());
                            } else if ("data-xml".equals(xpp.getName())) {
                                int dataDepth = xpp.getDepth();

                                while (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getDepth() > dataDepth) {
                                    if ("weight".equals(xpp.getName())) {
                                        // parseKilograms consumes the whole weight element. A
                                        // missing kg value makes it throw NumberFormatException,
                                        // which ends the entire import rather than just one
                                        // record.
                                        kilograms = WeightRecord.parseKilograms(xpp);
                                        kilograms = AppUtil.roundToHundredths(kilograms);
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

                // Zero or negative weights, and non-thing children that still hold 0, are logged
                // and skipped. The four-argument constructor leaves displayValue and units unset.
                if (kilograms > 0) {
                    list.add(new WeightRecord(kilograms, note, tags, date));
                } else {
                    Log.w("MFC", "HealthVault: Weight invalid record read");
                }
            }

            // Only incremental loads move the stored time, and only once parsing has finished
            // without an exception.
            if (!fullLoad) {
                AppUtil.saveCurrentTime(context, "com.talmeria.weight.hv.last.sync");
            }

            if (AppConfig.DEBUG) {
                Log.d("MFC", "HealthVault Weight records imported: " + list.size());
            }
            return list;
        } catch (Throwable e) {
            // The RuntimeException return type lets this be a throw statement, so no return is
            // needed after the catch.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions leave marshal unwrapped and undeclared.
        throw (T) thrown;
    }
}
