/*
 * Holds one stool log entry and moves it to and from HealthVault as app-specific data. toXml
 * writes the fields in the form StoolMarshaller reads back. fetchRecords sends a GetThings request
 * for this type and lets StoolMarshaller build the list. The format tag is taken from the
 * Context's monitor_stool string when the record is constructed.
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

public final class StoolRecord {

    /**
     * Thing type id used in the type-id filter of fetchRecords.
     */
    static public String typeId = "a5033c9d-08cf-4204-9bd3-cb412ce39fc0";
    private Calendar date;
    private String name;
    private String qualifier;
    private String note;
    private String formatTag;

    public StoolRecord(Context context, Calendar date, String name, String qualifier, String note) {
        super();

        this.date = date;
        this.name = name;
        this.qualifier = qualifier;
        this.note = note;
        // Stored so toXml can write it; StoolMarshaller accepts a thing only when this tag and the
        // app id both match.
        this.formatTag = context.getString(R.string.monitor_stool);
    }

    public final String getNote() {
        return this.note;
    }

    public final Calendar getDate() {
        return this.date;
    }

    public final String getQualifier() {
        return this.qualifier;
    }

    public final String getName() {return this.name;}

    /**
     * date must be non-null, or date.get throws; one is added to the month because Calendar months
     * start at zero.
     */
    public final String toXml() {
        StringBuilder sb = new StringBuilder(256);

        sb.append("<app-specific>");
        sb.append("<format-appid>myFitnessCompanion</format-appid>");
        sb.append("<format-tag>").append(formatTag).append("</format-tag>");
        sb.append("<when><date><y>");
        sb.append(date.get(Calendar.YEAR));
        sb.append("</y><m>");
        sb.append(date.get(Calendar.MONTH) + 1);
        sb.append("</m><d>");
        sb.append(date.get(Calendar.DAY_OF_MONTH));
        sb.append("</d></date><time><h>");
        sb.append(date.get(Calendar.HOUR_OF_DAY));
        sb.append("</h><m>");
        sb.append(date.get(Calendar.MINUTE));
        sb.append("</m><s>");
        sb.append(date.get(Calendar.SECOND));
        sb.append("</s></time></when>");
        // Written as the name, a space and the qualifier in parentheses, which the marshaller
        // splits on the opening parenthesis; a name or qualifier that itself contains one would
        // not survive that split.
        sb.append("<summary>" + name + " (" + qualifier + ")</summary>");
        sb.append("</app-specific>");
        sb.append("<common>");
        sb.append("<note>").append(AppUtil.sanitizeText(note)).append("</note>");
        sb.append("</common>");

        return sb.toString();
    }

    public static List<StoolRecord> fetchRecords(Context context, HealthVaultService hvService,
                                                 Record alRec, boolean skipSync) {
        SimpleRequestTemplate rTmp;
        Request request;
        String info;
        List<StoolRecord> result;

        rTmp = new SimpleRequestTemplate(hvService.getConnection(), alRec.getPersonId(), alRec.getId());
        // A full fetch asks for up to 240 things with no date filter; otherwise it asks for things
        // updated since the stored stool sync time.
        if (skipSync) {
            info = "<info><group max=\"240\"><filter><type-id>" + StoolRecord.typeId
                    + "</type-id></filter><format><section>core</section><xml/>"
                    + "</format></group></info>";
        } else {
            info = "<info><group><filter><type-id>" + StoolRecord.typeId + "</type-id>"
                    + "<updated-date-min>" +
                    AppUtil.getStoredIsoDate(context, "com.talmeria.stool.hv.last.sync")
                    + "</updated-date-min>"
                    + "</filter><format><section>core</section><xml/>" + "</format></group></info>";
        }
        request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(info);

        // skipSync reaches the marshaller so a full fetch does not move the sync time.
        result = (List<StoolRecord>) rTmp.makeRequest(request,
                new StoolMarshaller(context, skipSync));

        return result;
    }

}
