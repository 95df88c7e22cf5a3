/*
 * Holds one temperature reading with date, value, unit, note, tags and display title, fetches
 * readings from HealthVault, and writes one back as vital-signs XML. fetchTemperatures sends a
 * GetThings request for this type id. The request is either a full load capped at 240 things or an
 * incremental load filtered by the stored sync time. TemperatureMarshaller turns the reply into
 * the list and refreshes that time. getUnitIndex maps the unit text to an index, and toXml emits
 * the reading with the Tmp code that the marshaller filters on.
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

public final class TemperatureRecord
{
    private Calendar date;
    private double value;
    private String unit;
    private String note;
    private String tags;
    private String title;
    
    /**
     * Vital-signs thing type id used in both request filters.
     */
    public static String typeId = "73822612-c15f-4b49-9e65-6af369e55c65";

    public TemperatureRecord(Calendar date, double value, String unit,
                             String note, String tags, String title)
    {
        this.date = date;
        this.value = value;
        this.unit = unit;
        this.note = note;
        this.tags = tags;
        this.title = title;
    }

    public static List<TemperatureRecord> fetchTemperatures(Context context,
            HealthVaultService healthVault, Record record, boolean fullLoad)
    {
        String info;
        SimpleRequestTemplate requestTemplate =
            new SimpleRequestTemplate(healthVault.getConnection(),
                                        record.getPersonId(),
                                        record.getId());
            
        // Full loads take up to 240 things with no date filter; incremental loads add
        // updated-date-min from the stored time.
        if (fullLoad)
            info = "<info><group max=\"240\"><filter><type-id>" + typeId
                    + "</type-id></filter><format><section>core</section>"
                    + "<xml/></format></group></info>";
        else
        {
            // Same key TemperatureMarshaller writes after a successful incremental parse; the
            // value goes into the filter text unchanged.
            String updatedDate = AppUtil.getStoredIsoDate(context, "com.talmeria.temperature.hv.last.sync");
            info = "<info><group><filter><type-id>" + typeId
                    + "</type-id><updated-date-min>"
                    + updatedDate + "</updated-date-min></filter>"
                    + "<format><section>core</section><xml/></format>"
                    + "</group></info>";
        }
        
        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(info);
        
        TemperatureMarshaller responseMarshaller = new TemperatureMarshaller(context, fullLoad);
        
        // The marshaller returns an ArrayList of TemperatureRecord, which this unchecked cast
        // relies on.
        return (List<TemperatureRecord>)requestTemplate.makeRequest(request,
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

    public final double getValue()
    {
        return value;
    }

    public final String getTags()
    {
        return tags;
    }

    /**
     * Returns 0 only when unit equals Celcius ignoring case and 1 otherwise, so an empty unit from
     * the marshaller gives 1; a null unit throws NullPointerException.
     */
    public final int getUnitIndex()
    {
        return unit.equalsIgnoreCase("Celcius")? 0 : 1;
    }

    /**
     * date must be non-null, and a reading parsed without an eff-date element has none.
     */
    public final String toXml()
    {
        StringBuilder builder = new StringBuilder(256);

        builder.append("<vital-signs><when><date><y>");
        builder.append(date.get(Calendar.YEAR));
        builder.append("</y><m>");
        // Calendar.MONTH is zero-based, so adding 1 turns January's 0 into 1.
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
        builder.append("<vital-signs-results><title><text>");
        builder.append(title); // Temperature
        builder.append("</text><code><value>Tmp</value><family>wc");
        builder.append("</family><type>vital-statistics</type>");
        builder.append("<version>1</version></code></title>");
        builder.append("<value>");
        // A double prints in Java's default form, so a value of 37 is written as 37.0.
        builder.append(value);
        builder.append("</value>");
        builder.append("<unit><text>");
        builder.append(unit);
        builder.append("</text>");
        builder.append("</unit>");
        builder.append("<text-value /></vital-signs-results>");
        builder.append("</vital-signs>");
        builder.append("<common><note>");
        builder.append(AppUtil.sanitizeText(note));
        builder.append("</note><tags>");
        builder.append(AppUtil.sanitizeText(tags));
        builder.append("</tags></common>");

        return builder.toString();
    }

}
