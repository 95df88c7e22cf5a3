/*
 * Parses a GetThings response into OstomyUpload objects, keeping the things whose app-specific
 * section has the myFitnessCompanion app id and the ostomy format tag. It walks the same response,
 * status, wc:info and group path as the other readers and collects each thing's eff-date, summary
 * and common note. The summary written by OstomyUpload.toXml is split twice: on spaces for the
 * amount and unit, and on "|" for location and bag type. A record whose amount is not above zero,
 * or whose parsing fails, is dropped. After an incremental sync the current time is saved under
 * the ostomy sync key.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;
import com.myfitnesscompanion.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class OstomyResponseReader implements RequestMarshaller
{
    private final Context context;
    private final boolean fullSync;

    /**
     * Takes ctx first and fullSync second, the same order as MedicationResponseReader.
     */
    OstomyResponseReader(Context ctx,boolean fullSync)
    {
        this.context    = ctx;
        this.fullSync   = fullSync;
    }

    @Override
    public Object marshal(InputStream dataStream) throws Exception
    {
        XmlPullParser parser;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);

        parser = factory.newPullParser();
        parser.setInput(dataStream, "utf8");

        XmlUtils.nextStartTag(parser, "response");
        XmlUtils.nextStartTag(parser, "status");
        XmlUtils.skipSubTree(parser);

        XmlUtils.nextStartTag(parser, "wc:info");
        XmlUtils.nextStartTag(parser, "group");

        final List<OstomyUpload> recordList = new ArrayList<OstomyUpload>();

        while(parser.nextTag() == XmlPullParser.START_TAG)
        {
            // Reset for each thing so that no value carries over from the previous one.
            Calendar date = null;
            String note = "";
            int depth;
            String formatAppId = "";
            String formatTag = "";
            String summary = "";

            if ("thing".equals(parser.getName()))
            {
                depth = parser.getDepth();
                while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depth)
                {
                    if ("eff-date".equals(parser.getName()))
                    {
                        String iso8601Date;

                        iso8601Date = parser.nextText();
                        date = AppUtil.parseHealthVaultDate(iso8601Date);
                    }
                    else if ("data-xml".equals(parser.getName()))
                    {
                        int dataElementDepth;

                        dataElementDepth = parser.getDepth();
                        while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > dataElementDepth)
                        {
                            if ("app-specific".equals(parser.getName()))
                            {
                                while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depth)
                                {
                                    if ("format-appid".equals(parser.getName()))
                                    {
                                        formatAppId = parser.nextText();
                                    }
                                    else if ("format-tag".equals(parser.getName()))
                                    {
                                        formatTag = parser.nextText();
                                    }
                                    else if ("summary".equals(parser.getName()))
                                    {
                                        summary = parser.nextText();
                                    }
                                    else
                                    {
                                        XmlUtils.skipSubTree(parser);
                                    }
                                }
                            }
                            else if ("common".equals(parser.getName()))
                            {
                                while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depth)
                                {
                                    if ("note".equals(parser.getName()))
                                    {
                                        note = parser.nextText();
                                    }
                                    else if ("tags".equals(parser.getName()))
                                    {
                                        parser.nextText(); //  UNused
                                    }
                                    else
                                    {
                                        XmlUtils.skipSubTree(parser);
                                    }
                                }
                            }
                            else
                            {
                                XmlUtils.skipSubTree(parser);
                            }
                        }
                    }
                    else
                    {
                        XmlUtils.skipSubTree(parser);
                    }
                }
            }
            else
            {
                XmlUtils.skipSubTree(parser);
            }

            // The tag is loaded from the monitor_ostomy resource, the same one OstomyUpload
            // writes, and the comparison ignores case.
            if (formatAppId.equalsIgnoreCase("myFitnessCompanion") && formatTag.equalsIgnoreCase(context.getString(R.string.monitor_ostomy)))
            {
                String[] amountArray;
                String[] summaryArray;
                String bagType;
                String location;
                double amount;
                int    unitCode;

                try
                {
                    amountArray = summary.split(" ");
                    // Only field 0 of the space split is read as the amount, so spaces inside
                    // location or bag type don't affect it.
                    amount      = AppUtil.stringToDouble(amountArray.length > 0 ? amountArray[0] : "0");

                    //  Parse the unit - anything other than ml is taken as oz
                    String parsedUnits = amountArray.length >= 2 ? amountArray[1].trim() : "";
                    // unitCode 0 stands for ml and 1 for oz, the same coding OstomyUpload uses to
                    // choose its unit label.
                    unitCode = parsedUnits.equalsIgnoreCase(context.getString(R.string.unit_ml)) ? 0 : 1;

                    //  Parse the location and bag type
                    summaryArray    = summary.split("\\|");
                    // A summary written as "250.0 <ml label> | left | closed" splits on "|" into
                    // three parts, which trim to "left" and "closed"; with fewer parts the missing
                    // values are empty strings.
                    location        = summaryArray.length >= 2 ? summaryArray[1].trim() : "";
                    bagType         = summaryArray.length >= 3 ? summaryArray[2].trim() : "";

                    // An amount of zero or less drops the record without any log entry.
                    if (amount > 0)
                    {
                        recordList.add(new OstomyUpload(context, date, amount, unitCode, location, bagType, note));
                    }
                }
                catch(Exception ex)
                {
                    // A parse failure is logged and the record skipped; later things are still
                    // read.
                    Log.e("MFC","HealthVault: Ostomy invalid record read",ex);
                }
            }
        }

        if (!fullSync)
        {
            // Saved only on incremental syncs; fetchRecords reads this key as the updated-date
            // lower bound.
            AppUtil.saveCurrentTime(context, "com.talmeria.ostomy.hv.last.sync");
        }

        if (AppConfig.DEBUG)
        {
            Log.d("MFC", "HealthVault Ostomy records imported: " + recordList.size());
        }

        // Returned as an Object, possibly empty, and cast to a List by OstomyUpload.fetchRecords.
        return recordList;
    }
}
