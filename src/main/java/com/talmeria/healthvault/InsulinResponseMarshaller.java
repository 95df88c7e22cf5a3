/*
 * Parses a GetThings response stream into a list of InsulinRecord objects with an XmlPullParser,
 * for InsulinRecord.fetchInsulinRecords. It walks past response and status, then reads each child
 * of the first group under wc:info as a thing, collecting eff-date, the type text and amount
 * values of diabetes-insulin-injection-use, and the note and tags of common. Things whose display
 * amount does not parse to a positive number are logged and dropped. After an incremental parse it
 * stores the current time as the next sync start, and any exception is rethrown unchanged.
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

final class InsulinResponseMarshaller implements RequestMarshaller
{
    private final Context context;
    /**
     * Decides whether the last-sync time is saved after parsing.
     */
    private final boolean fullSync;

    InsulinResponseMarshaller(Context context, boolean fullSync)
    {
        this.context = context;
        this.fullSync = fullSync;
    }

    public final Object marshal(InputStream stream)
    {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Without namespace support the parser reports prefixed names as they appear, so
            // "wc:info" is matched by its literal text.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(stream, "utf8");

            XmlUtils.nextStartTag(parser, "response");
            XmlUtils.nextStartTag(parser, "status");
            // The status element is skipped as a whole so the next search starts after it.
            XmlUtils.skipSubTree(parser);

            XmlUtils.nextStartTag(parser, "wc:info");
            XmlUtils.nextStartTag(parser, "group");

            List<InsulinRecord> insulinRecords = new ArrayList<InsulinRecord>();

            // Each start tag directly under group begins one entry; the loop ends when nextTag
            // reaches the group's end tag.
            while (parser.nextTag() == XmlPullParser.START_TAG)
            {
                // Set defaults
                int depthThing = 0, depthDataXml = 0, depthType = 0, depthAmount = 0;
                // Values are reset for every entry so a field missing from one thing never carries
                // over from the one before; when stays null if there is no eff-date.
                Calendar when = null;
                String typeText = "";
                String amount = "";
                String displayAmount = "";
                String note = "";
                String tags = "";
                double displayValue = 0;

                // A child of group that is not a thing is skipped whole and still reaches the
                // check below with its zero display value.
                if ("thing".equals(parser.getName()))
                {
                    depthThing = parser.getDepth();
                    while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depthThing)
                    {
                        if ("eff-date".equals(parser.getName()))
                        {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the enclosing loop moves on to the next sibling.
                            String effDate = parser.nextText();
                            when = AppUtil.parseHealthVaultDate(effDate);
                        }
                        else if ("data-xml".equals(parser.getName()))
                        {
                            depthDataXml = parser.getDepth();
                            while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depthDataXml)
                            {
                                if ("diabetes-insulin-injection-use".equals(parser.getName()))
                                {
                                    while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depthThing)
                                    {
                                        if ("type".equals(parser.getName()))
                                        {
                                            depthType = parser.getDepth();
                                            while (parser.nextTag() == XmlPullParser.START_TAG &&
                                                    parser.getDepth() > depthType)
                                            {
                                                if ("text".equals(parser.getName()))
                                                {
                                                    typeText = parser.nextText();
                                                }
                                                else
                                                {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        }
                                        else if ("amount".equals(parser.getName()))
                                        {
                                            depthAmount = parser.getDepth();
                                            while (parser.nextTag() == XmlPullParser.START_TAG &&
                                                    parser.getDepth() > depthAmount)
                                            {
                                                if ("IE".equals(parser.getName()))
                                                {
                                                    amount = parser.nextText();
                                                }
                                                else if ("display".equals(parser.getName()))
                                                {
                                                    displayAmount = parser.nextText();
                                                    // This parsed number alone decides whether the entry
                                                    // is kept.
                                                    displayValue = AppUtil.stringToDouble(displayAmount);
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
                                    while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depthThing)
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

                // A display amount of "4" keeps the entry, while a missing display leaves 0 and
                // the entry is only logged; type text, IE amount and note are not checked.
                if (displayValue > 0)
                {
                    // The note prefix is empty for parsed records.
                    insulinRecords.add(new InsulinRecord(this.context, when, typeText, amount, displayAmount, "", note, tags));
                }
                else
                {
                    Log.w("MFC", "HealthVault: Insulin invalid record read");
                }
            }

            // Saved only after the whole stream parsed, so an exception before this point leaves
            // the stored time as it was and the next incremental fetch asks for the same window
            // again.
            if(!fullSync)
            {
                AppUtil.saveCurrentTime(this.context, "com.talmeria.insulin.hv.last.sync");
            }
            if (AppConfig.debugLogging)
            {
                Log.d("MFC", "HealthVault Insulin records imported: " + insulinRecords.size());
            }
            return insulinRecords;
        }
        catch (Exception ex)
        {
            // sneakyThrow never returns, and the throw keyword here only tells the compiler that
            // this branch ends the method.
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at runtime, so the original exception, checked or
        // not, propagates without being wrapped or declared.
        throw (T) thrown;
    }
}
