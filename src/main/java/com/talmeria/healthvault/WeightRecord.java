/*
 * Holds one weight reading in kilograms with date, note, tags and an optional display value and
 * units, fetches weights from HealthVault, and writes one back as weight XML. fetchWeights sends a
 * GetThings request for this type id. The request is either a full load capped at 240 things or an
 * incremental load filtered by the stored sync time. WeightMarshaller parses the reply, calling
 * parseKilograms for each weight element. toXml emits kilograms and the display value, puts the
 * units in both the units and units-code attributes, and follows with common note and tags.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.talmeria.util.AppUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WeightRecord
{
    private Calendar date;
    private double kilograms;
    private double displayValue;
    private String units;
    private String note;
    private String tags;

    /**
     * Weight thing type id used in both request filters.
     */
    public static String typeId = "3d34d87e-7fc1-4153-800f-f56592cb0d17";

    public WeightRecord(Calendar date, double kilograms, double displayValue,
                        String units, String note, String tags)
    {
        this.date = date;
        this.kilograms = kilograms;
        this.displayValue = displayValue;
        this.units = units;
        this.note = note;
        this.tags = tags;
    }

    /**
     * Used by WeightMarshaller; displayValue stays 0.0 and units stays null. Its argument order
     * differs from the other constructor, with date last.
     */
    public WeightRecord(double kilograms, String note, String tags,
                        Calendar date)
    {
        this.date = date;
        this.kilograms = kilograms;
        this.note = note;
        this.tags = tags;
    }

    /**
     * Expects the parser on a weight start tag and reads the kg text under its value child,
     * skipping every other subtree. For the usual layout, it returns with the parser on weight's
     * end tag, so the caller continues with the next sibling.
     */
    public static double parseKilograms(XmlPullParser xpp) throws IOException,
            XmlPullParserException
    {
        String valueAsText = "";
        int depth = xpp.getDepth();

        while (xpp.nextTag() == XmlPullParser.START_TAG
                && xpp.getDepth() > depth)
        {
            if ("value".equals(xpp.getName()))
            {
                int valueDepth = xpp.getDepth();
                while (xpp.nextTag() == XmlPullParser.START_TAG
                        && xpp.getDepth() > valueDepth)
                {
                    // If several kg elements appear, the last one read wins.
                    if ("kg".equals(xpp.getName()))
                    {
                        valueAsText = xpp.nextText();
                    }
                    else
                    {
                        XmlUtils.skipSubTree(xpp);
                    }
                }
            }
            else
            {
                XmlUtils.skipSubTree(xpp);
            }
        }

        // When no kg element was found, the text is empty and this throws NumberFormatException;
        // text such as 72.5 parses to 72.5.
        return Double.parseDouble(valueAsText);
    }

    public static List<WeightRecord> fetchWeights(Context context,
            HealthVaultService healthVault, Record record, boolean fullLoad)
    {
        String info;
        SimpleRequestTemplate requestTemplate =
                new SimpleRequestTemplate(healthVault.getConnection(),
                                            record.getPersonId(),
                                            record.getId());
        
        // A full load asks for up to 240 weight things with no date filter; an incremental one
        // adds updated-date-min from the stored time.
        if (fullLoad)
            info = "<info><group max=\"240\"><filter><type-id>" + typeId
                    + "</type-id></filter><format><section>core</section>"
                    + "<xml/></format></group></info>";
        else
        {
            // Same key WeightMarshaller writes after a successful incremental parse; the value is
            // inserted into the filter unchanged.
            String updatedDate = AppUtil.getStoredIsoDate(context, "com.talmeria.weight.hv.last.sync");
            info = "<info><group><filter><type-id>" + typeId
                    + "</type-id><updated-date-min>"
                    + updatedDate + "</updated-date-min></filter>"
                    + "<format><section>core</section><xml/></format>"
                    + "</group></info>";
        }
        
        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(info);
        
        WeightMarshaller responseMarshaller = new WeightMarshaller(fullLoad, context);

        // WeightMarshaller returns an ArrayList of WeightRecord, which this unchecked cast relies
        // on.
        return (List<WeightRecord>)requestTemplate.makeRequest(request,
            responseMarshaller);
    }

    public final String getNote()
    {
        return note;
    }

    public final Calendar getDate()
    {
        return date;
    }

    public final double getKilograms()
    {
        return kilograms;
    }

    /**
     * The only setter, letting callers replace kilograms before calling toXml.
     */
    public final void setKilograms(double kilograms)
    {
        this.kilograms = kilograms;
    }

    public final String getTags()
    {
        return tags;
    }
    
    /**
     * date must be non-null, which records read without an eff-date element do not satisfy.
     */
    public final String toXml()
    {
        StringBuilder builder = new StringBuilder(256);

        builder.append("<weight><when><date><y>");
        builder.append(date.get(Calendar.YEAR));
        builder.append("</y><m>");
        // Calendar months start at 0, so December (11) becomes 12.
        builder.append(date.get(Calendar.MONTH)+1);
        builder.append("</m><d>");
        builder.append(date.get(Calendar.DAY_OF_MONTH));
        builder.append("</d></date><time><h>");
        builder.append(date.get(Calendar.HOUR_OF_DAY));
        builder.append("</h><m>");
        builder.append(date.get(Calendar.MINUTE));
        builder.append("</m><s>");
        builder.append(date.get(Calendar.SECOND));
        builder.append("</s></time></when><value><kg>");
        builder.append(kilograms);
        builder.append("</kg>");
        builder.append("<display units=\"");
        builder.append(units);
        builder.append("\" units-code=\"");
        builder.append(units);
        builder.append("\">");
        builder.append(displayValue);
        builder.append("</display></value></weight>");
        builder.append("<common><note>");
        builder.append(AppUtil.sanitizeText(note));
        builder.append("</note><tags>");
        builder.append(AppUtil.sanitizeText(tags));
        builder.append("</tags></common>");

        return builder.toString();
    }
}
