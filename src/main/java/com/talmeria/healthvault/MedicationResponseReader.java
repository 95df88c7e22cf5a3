/*
 * Parses a GetThings XML response into a list of MedicationUpload objects, one for each thing
 * whose app-specific section has the myFitnessCompanion app id and the medication format tag. The
 * pull parser walks response, skips status, enters wc:info and group, and then reads each thing's
 * thing-id, eff-date, app-specific fields and common note and tags, skipping every other element.
 * A matching record is rebuilt into a Reading by splitting the summary and tags strings that
 * MedicationUpload.toXml wrote, and a failure in one record is logged without stopping the others.
 * After an incremental sync the current time is stored under the medication sync key, which
 * MedicationUpload.fetchRecords later reads as the lower bound for updated dates.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.data.Reading;
import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;
import com.myfitnesscompanion.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Passed to SimpleRequestTemplate.makeRequest as the marshaller; the list that marshal returns is
 * what MedicationUpload.fetchRecords hands back to its caller.
 */
final class MedicationResponseReader implements RequestMarshaller
{
    private final Context context;
    /**
     * True for a full sync; marshal records the sync time only when this is false.
     */
    private final boolean fullSync;

    MedicationResponseReader(Context ctx,boolean fullSync)
    {
        this.context = ctx;
        this.fullSync = fullSync;
    }

    @Override
    public Object marshal(InputStream dataStream) throws Exception
    {
        XmlPullParser parser;
        List<MedicationUpload> recordList;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);

        parser = factory.newPullParser();
        // An explicit encoding is passed, so the stream is decoded as UTF-8 whatever the XML
        // declaration says.
        parser.setInput(dataStream, "utf8");

        // These calls depend on this element order: the parser moves into response, then skips the
        // whole status element so that the search for wc:info starts after it.
        XmlUtils.nextStartTag(parser, "response");
        XmlUtils.nextStartTag(parser, "status");
        XmlUtils.skipSubTree(parser);

        XmlUtils.nextStartTag(parser, "wc:info");
        XmlUtils.nextStartTag(parser, "group");

        recordList = new ArrayList<MedicationUpload>();

        // Each pass handles one child of group; the loop ends at the first tag that is not a start
        // tag, which is normally the closing tag of group.
        while(parser.nextTag() == XmlPullParser.START_TAG)
        {
            // Every field is reset for each thing, so a thing with a missing element gets an empty
            // string or a null date rather than a value left over from the previous thing.
            String formatTag = "";
            String formatAppId = "";
            String tags = "";
            Calendar calendar = null;
            String note = "";
            String id = "";
            String version = "";
            String summary = "";
            int depth;

            if ("thing".equals(parser.getName()))
            {
                // depth marks the thing element; the inner loop stops at the first tag that is not
                // a start tag, or at one that is no deeper than thing.
                depth = parser.getDepth();
                while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > depth)
                {
                    if ("thing-id".equals(parser.getName()))
                    {
                        // The first attribute is read while the parser is still on the thing-id
                        // start tag; nextText then moves past the element, so these two calls
                        // can't be swapped.
                        version = parser.getAttributeValue(0);
                        id = parser.nextText();
                    }
                    else if ("eff-date".equals(parser.getName()))
                    {
                        String iso8601Date;

                        iso8601Date = parser.nextText();
                        // When a thing has no eff-date, calendar stays null and the Reading gets a
                        // null date.
                        calendar = AppUtil.parseHealthVaultDate(iso8601Date);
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
                // Children of group other than thing are skipped whole; their fields stay empty,
                // so the app id check below rejects them.
                XmlUtils.skipSubTree(parser);
            }

            // Only records written by this app with the medication tag are kept; the tag is loaded
            // from the same string resource that MedicationUpload writes, and the comparison
            // ignores case.
            if (formatAppId.equalsIgnoreCase("myFitnessCompanion") && formatTag.equalsIgnoreCase(context.getString(R.string.monitor_medication)))
            {
                String[] parsedTags;
                String[] parsedSummary;

                try
                {
                    // Both strings are split on " - " to undo the " - "
                    // separators from toXml, and trim removes the spaces. For example "2 - u - 500 - v - r -
                    // daily" gives six tag fields. In the summary, field 0 is the name and field 3
                    // is the form.
                    parsedSummary = summary.split(" - ");
                    parsedTags = tags.split(" - ");

                    Reading data = new Reading();
                    data.setExternalId(id);
                    data.setAnswer12(version);
                    data.setDateTime(calendar);
                    data.setReading18(parsedSummary.length > 0 ? parsedSummary[0].trim() : "");

                    //  Parse the tags
                    data.setReading1(parsedTags.length > 0 ? AppUtil.formatOneDecimal(AppUtil.stringToDouble(parsedTags[0].trim())) : "");
                    // Each unit code is looked up in the same code array that MedicationUpload
                    // indexed, and the index found is stored. When there are fewer than six
                    // fields, the later setters are skipped and those Reading values stay as the
                    // Reading was constructed.
                    if (parsedTags.length >= 2)
                    {
                        data.setUnit1(AppUtil.indexOfInArray(context, R.array.medication_dose_code, parsedTags[1].trim()));
                    }
                    // Strength goes through stringToDouble and formatOneDecimal, as the dose does,
                    // so the stored text is reformatted rather than copied from the tag.
                    data.setReading2(parsedTags.length >= 3 ? AppUtil.formatOneDecimal(AppUtil.stringToDouble(parsedTags[2].trim())) : "");
                    if (parsedTags.length >= 4)
                    {
                        data.setUnit2(AppUtil.indexOfInArray(context, R.array.medication_strength_code, parsedTags[3].trim()));
                    }
                    if (parsedTags.length >= 5)
                    {
                        data.setRemark(AppUtil.indexOfInArray(context, R.array.medication_route_code, parsedTags[4].trim()));
                    }
                    if (parsedTags.length >= 6)
                    {
                        data.setReading20(parsedTags[5].trim());
                    }

                    //  Read the form from the summary
                    data.setAnswer7(parsedSummary.length >= 4 ? parsedSummary[3].trim() : "");
                    data.setNote(note);

                    // The MedicationUpload constructor derives doseText, strengthText and tags
                    // again from this Reading, so a returned object can be written out again with
                    // toXml.
                    recordList.add(new MedicationUpload(context, data));
                }
                catch (Exception ex)
                {
                    // A record that throws while it is parsed is logged and dropped, and the loop
                    // goes on with the next thing.
                    Log.e("MFC", "Medication: ", ex);
                }
            }
        }

        // The time is saved only on incremental syncs, and it is taken when parsing ends rather
        // than when the request was sent; a full sync leaves the stored time as it was.
        if (!fullSync)
        {
            AppUtil.saveCurrentTime(context, "com.talmeria.medications.hv.last.sync");
        }

        if (AppConfig.DEBUG)
        {
            Log.d("MFC", "HealthVault Medication records imported: " + recordList.size());
        }

        // The list is empty when no thing matched, and fetchRecords casts it back to
        // List<MedicationUpload>.
        return recordList;
    }
}
