/*
 * Holds one heart-rate reading and converts it to and from HealthVault form. toXml produces the
 * data-xml body that the exporter uploads. fetchRecords sends a GetThings query for this type and
 * hands the response to HeartRateMarshaller, which builds the list of entries.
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

/**
 * Represents a heart rate record.
 */
public final class HeartRateEntry {
    
    /**
     * HealthVault type id, used both in the fetch filter here and in the exporter's upload
     * request.
     */
    public static String typeId = "b81eb4a6-6eac-4292-ae93-3872d6870994";

    private Calendar time  = null;
    private int value = 0;
    private String note = "";
    private String tags = "";
    
    public HeartRateEntry(Calendar time, int value, String note, String tags) {
        this.time = time;
        this.value = value;
        this.note = note;
        this.tags = tags;
    }
    
    /**
     * A full fetch asks for up to 240 items with no date bound. Otherwise only items updated since
     * the stored last-sync time are requested. The marshaller saves a new sync time only after
     * this second kind of fetch, so a full fetch leaves the stored time unchanged.
     */
    public static List<HeartRateEntry> fetchRecords(Context context, HealthVaultService service, Record person, boolean fetchFullData) {
        
        SimpleRequestTemplate template = new SimpleRequestTemplate(service.getConnection(), person.getPersonId(), person.getId());
        
        String query = null;
        
        // Full sync: import all records
        if(fetchFullData) {
            query = "<info>"
                + "<group max=\"240\">"
                + "<filter>"
                + "<type-id>" + HeartRateEntry.typeId + "</type-id>"
                + "</filter>"
                + "<format>"
                + "<section>core</section><xml/>"
                + "</format>" + "</group>"
                + "</info>";
        }
        
        // Append sync
        else {
            query = "<info>"
                + "<group>"
                + "<filter>"
                + "<type-id>" + HeartRateEntry.typeId + "</type-id>"
                + "<updated-date-min>"
                + AppUtil.getStoredIsoDate(context, "com.talmeria.cardio.hv.last.sync")
                + "</updated-date-min>"
                + "</filter>" 
                + "<format>"
                + "<section>core</section><xml/>"
                + "</format>"
                + "</group>"
                + "</info>";
        }
        
        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(query);

        // The marshaller is responsible for parsing data from service
        return (List<HeartRateEntry>) template.makeRequest(request, new HeartRateMarshaller(fetchFullData, context));
    }

    public final String getNote() {
        return note;
    }

    public final Calendar getTime() {
        return time;
    }

    public final int getValue() {
        return value;
    }

    public final String getTags() {
        return tags;
    }

    /**
     * Writes the heart-rate element followed by a sibling common element; the exporter places both
     * inside data-xml.
     */
    public final String toXml() {
        StringBuilder sb = new StringBuilder(256);
        
        // Calendar months count from 0, so one is added: a January date writes m as 1.
        sb.append("<heart-rate>")
            .append("<when><date><y>").append(this.time.get(Calendar.YEAR)).append("</y><m>").append(this.time.get(Calendar.MONTH) + 1)
            .append("</m><d>").append(this.time.get(Calendar.DAY_OF_MONTH)).append("</d></date>")
            .append("<time><h>").append(this.time.get(Calendar.HOUR_OF_DAY)).append("</h><m>")
            .append(this.time.get(Calendar.MINUTE)).append("</m><s>").append(this.time.get(Calendar.SECOND)).append("</s></time></when>");
        
        // A value of 0 or below leaves out the value element entirely.
        if (this.value > 0) sb.append("<value>").append(this.value).append("</value>");
        
        sb.append("</heart-rate>");
       
        // The note and tags pass through sanitizeText before being placed in the XML.
        sb.append("<common>")
        .append("<note>").append(AppUtil.sanitizeText(this.note)).append("</note>")
        .append("<tags>").append(AppUtil.sanitizeText(this.tags)).append("</tags>")
        .append("</common>");
        
        return sb.toString();
    }
}
