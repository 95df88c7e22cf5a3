/*
 * Holds one insulin injection entry and carries it to and from HealthVault. fetchInsulinRecords
 * sends a GetThings request whose response InsulinResponseMarshaller turns into InsulinRecord
 * objects, and toXml renders an instance as the XML of one thing. Incremental fetches filter on
 * the last-sync time stored under com.talmeria.insulin.hv.last.sync, which the marshaller updates
 * after each incremental parse, so both classes share that key; a full sync leaves it untouched.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.myfitnesscompanion.R;
import com.talmeria.util.AppUtil;

import java.util.Calendar;
import java.util.List;

public final class InsulinRecord
{
    /**
     * Type id placed in the filter of both request variants built by fetchInsulinRecords.
     */
    public static String INSULIN_TYPE_ID = "184166be-8adb-4d9c-8162-c403040e31ad";
    private Calendar when;
    private String typeText;
    private String amount;
    private String displayAmount;
    private String note;
    private String tags;

    private String notePrefix;
    private String typeCode;
    /**
     * Display unit label from R.string.units, written as the units attribute of the display amount
     * in toXml.
     */
    private String units;

    public InsulinRecord(Context ctx, Calendar when, String type, String amount, String displayAmount, String notePrefix, String note, String tags)
    {
        this.when = when;
        this.typeText = type;
        this.amount = amount;
        this.displayAmount = displayAmount;

        this.units = ctx.getString(R.string.units);

        // Default values
        this.typeCode = type;
        this.notePrefix = notePrefix;
        this.note = note;
        this.tags = tags;
    }

    public static List<InsulinRecord> fetchInsulinRecords(Context context,
        HealthVaultService service, Record record, boolean fullSync)
    {
        // The request template is scoped to the record's person id and record id.
        SimpleRequestTemplate template = new SimpleRequestTemplate(service.getConnection(), record.getPersonId(), record.getId());
        String infoXml;
        // A full sync asks for up to 240 things with no date filter; otherwise only things updated
        // since the stored ISO date are requested, with no count limit.
        if (fullSync)
        {
            infoXml =
                "<info>" +
                        "<group max=\"240\">" +
                        "<filter>" +
                        "<type-id>" + INSULIN_TYPE_ID + "</type-id>" +
                        "</filter>" +
                        "<format>" +
                        "<section>core</section>" +
                        "<xml/>" +
                        "</format>" +
                        "</group>" +
                        "</info>";
        }
        else
        {
            infoXml =
                "<info>" +
                        "<group>" +
                        "<filter>" +
                        "<type-id>" + INSULIN_TYPE_ID + "</type-id>" +
                        "<updated-date-min>" + AppUtil.getStoredIsoDate(context, "com.talmeria.insulin.hv.last.sync") + "</updated-date-min>" +
                        "</filter>" +
                        "<format>" +
                        "<section>core</section>" +
                        "<xml/>" +
                        "</format>" +
                        "</group>" +
                        "</info>";
        }
        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(infoXml);

        // The cast relies on the marshaller returning a List of InsulinRecord; exceptions from
        // parsing come out of this method unchecked.
        List<InsulinRecord> insulinRecords = (List<InsulinRecord>)template.makeRequest(request, new
            InsulinResponseMarshaller(context, fullSync));
        return insulinRecords;
    }

    public String getNote()
    {
        return note;
    }

    public String getTypeText()
    {
        return typeText;
    }

    public String getDisplayAmount()
    {
        return displayAmount;
    }

    public Calendar getWhen()
    {
        return when;
    }

    public String getTags()
    {
        return tags;
    }

    /**
     * Builds the XML as a string in a fixed order: when, type, amount, then a common section with
     * note and tags.
     */
    public String toXml()
    {
        StringBuilder xml = new StringBuilder(256);
        // Calendar.MONTH counts from zero, hence the +1, so March is 2 and is written as 3; the
        // hour uses the 24-hour field.
        xml.append("<diabetes-insulin-injection-use>")
           .append("<when>")
           .append("<date>")
           .append("<y>").append(when.get(Calendar.YEAR)).append("</y>")
           .append("<m>").append(when.get(Calendar.MONTH) + 1).append("</m>")
           .append("<d>").append(when.get(Calendar.DAY_OF_MONTH)).append("</d>")
           .append("</date>")
           .append("<time>")
           .append("<h>").append(when.get(Calendar.HOUR_OF_DAY)).append("</h>")
           .append("<m>").append(when.get(Calendar.MINUTE)).append("</m>")
           .append("<s>").append(when.get(Calendar.SECOND)).append("</s>")
           .append("</time>")
           .append("</when>");
        // The code element is fixed to family wc, type insulin-type, version 1.
        xml.append("<type>")
           .append("<text>").append(typeText).append("</text>")
           .append("<code>")
           .append("<value>").append(typeCode).append("</value>")
           .append("<family>wc</family>")
           .append("<type>insulin-type</type>")
           .append("<version>1</version>")
           .append("</code>")
           .append("</type>");
        // IE holds the amount as given, while display pairs the display amount with the unit
        // label.
        xml.append("<amount>")
           .append("<IE>").append(amount).append("</IE>")
           .append("<display units=\"" + this.units + "\">" + displayAmount + "</display>")
           .append("</amount>")
           .append("</diabetes-insulin-injection-use>");
        xml.append("<common>")
           .append("<note>");
        // Inject MFC Injection note as the first part of the HV note
        note = notePrefix + "\n" + note;
        // Only the note and tags pass through AppUtil.sanitizeText.
        xml.append(AppUtil.sanitizeText(note)).append("</note>")
           .append("<tags>").append(AppUtil.sanitizeText(tags)).append("</tags>")
           .append("</common>");

        return xml.toString();
    }
}
