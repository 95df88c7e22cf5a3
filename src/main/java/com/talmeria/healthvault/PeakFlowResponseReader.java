/*
 * Parses a GetThings response of peak-flow things into PeakFlowUpload objects. For each thing it
 * reads the eff-date, the pef, fev1 and fev6 values inside peak-flow, and the common note and
 * tags, and skips other elements. A thing is kept when any of the three values is above zero, and
 * its peak flow is multiplied by 60 before it is stored. No app id or format tag is checked here,
 * unlike the medication and ostomy readers; after an incremental sync the current time is saved
 * under the peak flow sync key.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class PeakFlowResponseReader implements RequestMarshaller
{
    private final boolean fullSync;

    private final Context context;

    /**
     * Takes fullSync first and ctx second, the reverse of the other readers' constructors, which
     * PeakFlowUpload.fetchRecords follows.
     */
    PeakFlowResponseReader(boolean fullSync,Context ctx)
    {
        this.fullSync   = fullSync;
        this.context    = ctx;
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

        final List<PeakFlowUpload> recordList = new ArrayList<PeakFlowUpload>();

        while(parser.nextTag() == XmlPullParser.START_TAG)
        {
            // Values start at 0, so a missing pef, fev1 or fev6 counts as absent in the check
            // after parsing.
            Calendar date = null;
            double flowPerSecond = 0;
            double fev1Liters = 0;
            double fev6Liters = 0;
            String note = "";
            String tags = "";
            int depth;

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
                            if ("peak-flow".equals(parser.getName()))
                            {
                                while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depth)
                                {
                                    // Only liters-per-second is read from pef, and any other child
                                    // of pef is skipped.
                                    if ("pef".equals(parser.getName()))
                                    {
                                        while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depth)
                                        {
                                            if ("liters-per-second".equals(parser.getName()))
                                            {
                                                flowPerSecond = AppUtil.stringToDouble(parser.nextText());
                                            }
                                            else
                                            {
                                                XmlUtils.skipSubTree(parser);
                                            }
                                        }
                                    }
                                    else if ("fev1".equals(parser.getName()))
                                    {
                                        // Only the liters child of fev1 is read; fev6 below is
                                        // handled the same way.
                                        while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depth)
                                        {
                                            if ("liters".equals(parser.getName()))
                                            {
                                                fev1Liters = AppUtil.stringToDouble(parser.nextText());
                                            }
                                            else
                                            {
                                                XmlUtils.skipSubTree(parser);
                                            }
                                        }
                                    }
                                    else if ("fev6".equals(parser.getName()))
                                    {
                                        while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depth)
                                        {
                                            if ("liters".equals(parser.getName()))
                                            {
                                                fev6Liters = AppUtil.stringToDouble(parser.nextText());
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
                                        tags = parser.nextText();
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

            // One positive value is enough: pef 0 with fev1 3.2 is kept with a flow of 0. A pef of
            // 8.5 is stored as 8.5 × 60 = 510.0. Children of group that are not thing elements end
            // up here with all three values at zero.
            if (flowPerSecond > 0 || fev1Liters > 0 || fev6Liters > 0)
            {
                //  Peak flow is kept per minute locally
                recordList.add(new PeakFlowUpload(date, flowPerSecond * 60.0, fev1Liters, fev6Liters, note, tags));
            }
            else
            {
                // Dropped records are logged as warnings, with no details about the record.
                Log.w("MFC","HealthVault: PeakFlow invalid record read");
            }
        }

        if (!fullSync)
        {
            // Saved only on incremental syncs, under the key that PeakFlowUpload.fetchRecords
            // reads.
            AppUtil.saveCurrentTime(context, "com.talmeria.peakflow.hv.last.sync");
        }

        if (AppConfig.DEBUG)
        {
            Log.d("MFC", "HealthVault PeakFlow records imported: " + recordList.size());
        }

        // The list may be empty; fetchRecords casts it to a List of PeakFlowUpload.
        return recordList;
    }
}
