/*
 * Holds one blood pressure reading with its date, pulse, note and tags, fetches readings from
 * HealthVault, and serializes one back to XML. fetchBloodPressures builds a GetThings request for
 * this type id. The request is either a full load capped at 240 things or an incremental load
 * filtered by the last stored sync time. It hands the response to BloodPressureMarshaller, which
 * builds the list and updates that sync time. toXml writes the reading as a blood-pressure element
 * followed by a common element.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.talmeria.util.AppUtil;

import java.util.Calendar;
import java.util.List;

public final class BloodPressureRecord
{
    private Calendar date;
    private int systolic;
    private int diastolic;
    private int pulse;
    private String note;
    private String tags;
    
    /**
     * HealthVault thing type id put into every request filter that fetchBloodPressures builds.
     */
    public static String typeId = "ca3c57f4-f4c1-4e15-be67-0a3caf5414ed";

    public BloodPressureRecord(Calendar date, int systolic, int diastolic, 
                               int pulse, String note, String tags)
    {
        this.date = date;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.note = note;
        this.tags = tags;
    }

    public static List<BloodPressureRecord> fetchBloodPressures(Context context,
            HealthVaultService healthVault, Record record, boolean fullLoad)
    {
        String info;
        SimpleRequestTemplate requestTemplate =
            new SimpleRequestTemplate(healthVault.getConnection(),
                                        record.getPersonId(),
                                        record.getId());
            
        // A full load has no date filter and asks for at most 240 things; an incremental load asks
        // only for things updated since the stored sync time.
        if (fullLoad)
            info = "<info><group max=\"240\"><filter><type-id>" + typeId
                    + "</type-id></filter><format><section>core</section>"
                    + "<xml/></format></group></info>";
        else
        {
            // Reads the same preference key the marshaller writes after an incremental parse; the
            // value is inserted into the filter text as-is.
            String updatedDate = AppUtil.getStoredIsoDate(context, "com.talmeria.bloodpressure.hv.last.sync");
            info = "<info><group><filter><type-id>" + typeId
                    + "</type-id><updated-date-min>"
                    + updatedDate + "</updated-date-min></filter>"
                    + "<format><section>core</section><xml/></format>"
                    + "</group></info>";
        }
        
        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(info);
        
        BloodPressureMarshaller responseMarshaller = new BloodPressureMarshaller(fullLoad, context);
        
        // The marshaller returns an ArrayList of BloodPressureRecord, so this unchecked cast
        // matches what it builds.
        return (List<BloodPressureRecord>)requestTemplate.makeRequest(request,
                responseMarshaller);
    }
    
    public final Calendar getDate()
    {
        return date;
    }

    public final int getSystolic()
    {
        return systolic;
    }

    public final int getDiastolic()
    {
        return diastolic;
    }

    public final int getPulse()
    {
        return pulse;
    }

    public final String getNote()
    {
        return note;
    }

    public final String getTags()
    {
        return tags;
    }

    /**
     * date must be non-null; records read without an eff-date element have a null date and would
     * throw NullPointerException here.
     */
    public final String toXml()
    {
        StringBuilder builder = new StringBuilder(256);

        builder.append("<blood-pressure><when><date><y>");
        builder.append(date.get(Calendar.YEAR));
        builder.append("</y><m>");
        // Calendar months run from 0, so March (2) is written as <m>3</m>.
        builder.append(date.get(Calendar.MONTH)+1);
        builder.append("</m><d>");
        builder.append(date.get(Calendar.DAY_OF_MONTH));
        builder.append("</d></date><time><h>");
        builder.append(date.get(Calendar.HOUR_OF_DAY));
        builder.append("</h><m>");
        builder.append(date.get(Calendar.MINUTE));
        builder.append("</m><s>");
        builder.append(date.get(Calendar.SECOND));
        builder.append("</s></time></when>");
        builder.append("<systolic>");
        builder.append(systolic);
        builder.append("</systolic>");
        builder.append("<diastolic>");
        builder.append(diastolic);
        builder.append("</diastolic>");
        // Pulse is omitted when zero or negative, while systolic and diastolic are always written,
        // even as 0.
        if (pulse > 0)
        {
            builder.append("<pulse>");
            builder.append(pulse);
            builder.append("</pulse>");
        }
        builder.append("</blood-pressure>");
        builder.append("<common><note>");
        builder.append(AppUtil.sanitizeText(note));
        builder.append("</note><tags>");
        builder.append(AppUtil.sanitizeText(tags));
        builder.append("</tags></common>");

        return builder.toString();
    }

}
