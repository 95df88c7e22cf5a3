/*
 * Parses a GetThings response for HbA1c things into HbA1cEntry objects. marshal reads the first
 * group of the response with an XmlPullParser. For each group child it collects the eff-date, the
 * HbA1C value and the common note and tags, and keeps only children whose value is above zero. An
 * incremental import then records the current time under the key that HbA1cEntry.fetchAll reads
 * for its next updated-date-min filter.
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

final class HbA1cMarshaller implements RequestMarshaller {
    private final boolean fullSync;
    private final Context context;

    HbA1cMarshaller(boolean fullSync, Context context) {
        this.fullSync = fullSync;
        this.context = context;
    }

    /**
     * No exception is caught here. Any parse failure leaves marshal before the sync time is saved,
     * so the next incremental import asks again from the previous date.
     */
    @Override
    public final Object marshal(InputStream inputStream) throws Exception
    {
        List<HbA1cEntry> entries = new ArrayList<HbA1cEntry>();
        double value = 0;
        Calendar when;
        String note, tags;
        XmlPullParserFactory factory;
        XmlPullParser parser;
        int repeatDepth;

        // Parse the XML response with a streaming pull parser.
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        parser = factory.newPullParser();
        parser.setInput(inputStream, "utf8");

        XmlUtils.nextStartTag(parser, "response");
        XmlUtils.nextStartTag(parser, "status");
        XmlUtils.skipSubTree(parser);
        XmlUtils.nextStartTag(parser, "wc:info");
        XmlUtils.nextStartTag(parser, "group");
        // Only the first group is read, and the loop ends at its end tag. All four fields are
        // reset for each child, so a missing element gives its default rather than the previous
        // entry's value.
        while(parser.nextTag() == XmlPullParser.START_TAG)
        {
            when = null;
            note = "";
            tags = "";
            value = 0;
            if ("thing".equals(parser.getName()))
            {
                // repeatDepth is the thing's depth. The inner loops treat a start tag at that
                // depth or above as the end of their data.
                repeatDepth = parser.getDepth();
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    if (parser.getDepth() <= repeatDepth)
                        break;

                    if ("eff-date".equals(parser.getName()))
                        when = AppUtil.parseHealthVaultDate(parser.nextText());
                    else if ("data-xml".equals(parser.getName()))
                    {
                        int dataDepth = parser.getDepth();

                        while (parser.nextTag() == XmlPullParser.START_TAG)
                        {
                            if (parser.getDepth() <= dataDepth)
                                break;

                            if ("HbA1C".equals(parser.getName()))
                            {
                                while (parser.nextTag() == XmlPullParser.START_TAG)
                                {
                                    if (parser.getDepth() <= repeatDepth)
                                        break;

                                    if ("value".equals(parser.getName()))
                                    {
                                        // The parsed figure is scaled by 100 and then passed to
                                        // AppUtil.roundToHundredths. For example, text 0.065 gives
                                        // about 6.5 before rounding.
                                        value = 100*AppUtil.stringToDouble(parser.nextText());
                                        value = AppUtil.roundToHundredths(value);
                                    }
                                    else
                                        XmlUtils.skipSubTree(parser);
                                }
                            }
                            else if ("common".equals(parser.getName()))
                            {
                                while (parser.nextTag() == XmlPullParser.START_TAG)
                                {
                                    if (parser.getDepth() <= repeatDepth)
                                        break;
                                    // Note and tags text are kept exactly as read, without
                                    // trimming.
                                    if ("note".equals(parser.getName()))
                                        note = parser.nextText();
                                    else if ("tags".equals(parser.getName()))
                                        tags = parser.nextText();
                                    else
                                        XmlUtils.skipSubTree(parser);
                                }
                            }
                            else
                                XmlUtils.skipSubTree(parser);
                        }
                    }
                    else
                        XmlUtils.skipSubTree(parser);
                }
            }
            else
                XmlUtils.skipSubTree(parser);

            // An entry needs a value above zero. A thing with no HbA1C value, or one that works
            // out to 0 or less, is dropped with a warning. when is not checked and may be null.
            if (value > 0)
                entries.add(new HbA1cEntry(when, value, note, tags));
            else
                Log.w("MFC", "HealthVault: HbA1c invalid record read");
        }

        // A full import leaves the stored time unchanged.
        if (!fullSync)
            AppUtil.saveCurrentTime(context, "com.talmeria.hba1c.hv.last.sync");

        if (AppConfig.debug)
            Log.d("MFC", "HealthVault HbA1c records imported: "+entries.size());

        // The list is never null. It is empty when no child passed the value check.
        return entries;
    } // marshal
}
