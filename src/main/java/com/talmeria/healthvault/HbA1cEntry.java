/*
 * Holds one HbA1c reading, with its value, timestamp, note and tags, and moves readings to and
 * from HealthVault. fetchAll builds a GetThings request filtered on typeId, either full or limited
 * to items updated since the stored last-sync date. It hands the response stream to
 * HbA1cMarshaller, which builds the entries and, on an incremental import, updates that stored
 * date. toXml renders one entry as an HbA1C element followed by a common block.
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

public final class HbA1cEntry 
{
	private double value;
    private Calendar timestamp;
    private String note;
    /**
     * This field is public and not final. fetchAll reads it at call time to build the type-id
     * filter.
     */
    public static String typeId = "227f55fb-1001-4d4e-9f6a-8d893e07b451";
    private String tags;

    public HbA1cEntry(Calendar when, double value, String note, String tags) {
        this.timestamp = when;
        this.value = value;
        this.note = note;
        this.tags = tags;
    }

    @SuppressWarnings("unchecked")
    public static List<HbA1cEntry> fetchAll(Context context, HealthVaultService healthVaultService, Record record, boolean fullImport)
    {
        SimpleRequestTemplate healthVaultTemplate;
        Request request;
        String info, lastSyncDate;

        healthVaultTemplate = new SimpleRequestTemplate(healthVaultService.getConnection(), record.getPersonId(), record.getId());
        // A full import is capped at 240 things in the group. The incremental request has no max
        // attribute but adds updated-date-min, read from the key that HbA1cMarshaller writes after
        // an incremental import.
        if (fullImport) // full data sync
            info = "<info><group max=\"240\"><filter><type-id>"+ HbA1cEntry.typeId +"</type-id></filter><format><section>core</section><xml/></format></group></info>";
        else { // incremental import
            lastSyncDate = AppUtil.getStoredIsoDate(context, "com.talmeria.hba1c.hv.last.sync");
            info = "<info><group>" +
                    "<filter><type-id>" + HbA1cEntry.typeId + "</type-id><updated-date-min>" + lastSyncDate + "</updated-date-min></filter>" +
                    "<format><section>core</section><xml/></format></group>" +
                    "</info>";
        }
		request = new Request();
		request.setMethodName("GetThings");
		request.setInfo(info);

        // The unchecked cast relies on HbA1cMarshaller.marshal building a List of HbA1cEntry.
        return (List<HbA1cEntry>) healthVaultTemplate.makeRequest(request, new HbA1cMarshaller(fullImport, context));
    }

	public final String getNote() {
		return note;
	}
	
	public final Calendar getTimestamp() {
		return timestamp;
	}
	
	public final double getValue() {
		return value;
	}
	
	public final String getTags() {
		return tags;
	}

    /**
     * timestamp must be set. HbA1cMarshaller produces a null timestamp for a thing without
     * eff-date, and on such an entry the first get call throws NullPointerException.
     */
    public final String toXml() {
        StringBuilder str = new StringBuilder(256);

        // Calendar.MONTH is zero-based, so one is added: MONTH 0 is written as month 1. Hours come
        // from HOUR_OF_DAY, in the range 0 to 23.
        str.append("<HbA1C>")
                .append("<when><date><y>")
                .append(timestamp.get(Calendar.YEAR))
                .append("</y><m>")
                .append(timestamp.get(Calendar.MONTH)+1)
                .append("</m><d>")
                .append(timestamp.get(Calendar.DAY_OF_MONTH))
                .append("</d></date><time><h>")
                .append(timestamp.get(Calendar.HOUR_OF_DAY))
                .append("</h><m>")
                .append(timestamp.get(Calendar.MINUTE))
                .append("</m><s>")
                .append(timestamp.get(Calendar.SECOND))
                .append("</s></time></when>");

        // value is written as stored, through StringBuilder.append(double); entries from
        // HbA1cMarshaller hold the parsed figure times 100. Note and tags pass through
        // AppUtil.sanitizeText, and the common block follows the closing HbA1C tag as a sibling.
        str.append("<value>").append(value).append("</value>")
                .append("</HbA1C>")
                .append("<common><note>").append(AppUtil.sanitizeText(note))
                .append("</note><tags>").append(AppUtil.sanitizeText(tags))
                .append("</tags></common>");

        return str.toString();
    }
}
