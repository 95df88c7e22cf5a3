/*
 * Holds one respiration vital-sign reading and moves readings to and from a health record. fetch
 * sends a GetThings request filtered by TYPE_ID and returns the list that RespirationMarshaller
 * builds from the response. toXml renders a reading as vital-signs XML followed by a common note
 * and tags block.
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

public final class RespirationRecord {
    private Calendar date;
    private double value;
    private String unit;
    private String note;
    private String tags;
    private String title;

    /**
     * Type id placed in the GetThings filter by fetch.
     */
    public static String TYPE_ID = "73822612-c15f-4b49-9e65-6af369e55c65";

    public RespirationRecord(Calendar date, double value, String note, String tags, String title, String unit) {
        this.date = date;
        this.value = value;
        this.unit = unit;
        this.note = note;
        this.tags = tags;
        this.title = title;
    }

    /**
     * Both query shapes ask only for the core section as XML, filtered by TYPE_ID. The full query
     * caps the group at 240 items. The update-only query sets no cap and uses the stored
     * respiration last-sync time as updated-date-min.
     */
    public static List<RespirationRecord> fetch(Context context, HealthVaultService service, Record record, boolean includeNew) {
        final SimpleRequestTemplate template = new SimpleRequestTemplate(service.getConnection(), record.getPersonId(), record.getId());

        String query;
        if (includeNew) {
            // Request all data, at most 240 items.
            query = "<info>" +
                    "<group max=\"240\">" +
                    "<filter><type-id>" + TYPE_ID + "</type-id></filter>" +
                    "<format><section>core</section><xml/></format>" +
                    "</group>" +
                    "</info>";
        } else {
            // Request updates only since last sync
            query = "<info>" +
                    "<group>" +
                    "<filter><type-id>" + TYPE_ID + "</type-id><updated-date-min>" + AppUtil.getStoredIsoDate(context, "com.talmeria.respiration.hv.last.sync") + "</updated-date-min></filter>" +
                    "<format><section>core</section><xml/></format>" +
                    "</group>" +
                    "</info>";
        }

        final Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(query);

        // The cast is unchecked: the element type rests on what RespirationMarshaller returns for
        // this response.
        @SuppressWarnings({"UnnecessaryLocalVariable", "unchecked"}) final List<RespirationRecord> records = (List<RespirationRecord>) template.makeRequest(request, new RespirationMarshaller(context, includeNew));

        return records;
    }

    public final String getNote() {
        return note;
    }

    public final Calendar getDate() {
        return date;
    }

    public final double getValue() {
        return value;
    }

    public final String getTags() {
        return tags;
    }

    /**
     * date must be non-null. Calendar.MONTH is zero-based, so MONTH 2 is written as <m>3</m>. note
     * and tags pass through AppUtil.sanitizeText, while title and unit are appended as given.
     * value prints in Java double form, so 16 becomes 16.0.
     */
    public final String toXml() {
        final StringBuilder sb = new StringBuilder(256);
        sb.append("<vital-signs>")
                .append("<when><date><y>").append(date.get(Calendar.YEAR)).append("</y><m>").append((date.get(Calendar.MONTH) + 1))
                .append("</m><d>").append(date.get(Calendar.DAY_OF_MONTH)).append("</d></date>")
                .append("<time><h>").append(date.get(Calendar.HOUR_OF_DAY)).append("</h><m>").append(date.get(Calendar.MINUTE))
                .append("</m><s>").append(date.get(Calendar.SECOND)).append("</s></time></when>")
                .append("<vital-signs-results><title><text>").append(title).append("</text><code><value>Res</value><family>wc</family><type>vital-statistics</type><version>1</version></code></title>")
                .append("<value>").append(value).append("</value>")
                .append("<unit><text>").append(unit).append("</text></unit>")
                .append("<text-value /></vital-signs-results>")
                .append("</vital-signs>")
                .append("<common><note>").append(AppUtil.sanitizeText(note)).append("</note><tags>").append(AppUtil.sanitizeText(tags)).append("</tags></common>");

        return sb.toString();
    }
}
