/*
 * Holds one blood oxygen saturation reading and moves it to and from HealthVault. toXml renders
 * the reading as a blood-oxygen-saturation element followed by a common element holding note and
 * tags. fetchRecords issues a GetThings request for this type and lets OxygenMarshaller turn the
 * response into OxygenRecord objects. The constructor looks up the pulse unit label once, so toXml
 * needs no Context.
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

public final class OxygenRecord {

    /**
     * HealthVault thing type id sent in the type-id filter of fetchRecords.
     */
    static public String typeId = "3a54f95f-03d8-4f62-815f-f691fc94a500";
    private Calendar date;
    private double saturation;
    private int pulseRate;
    private String note;
    private String tags;
    private String pulseUnit;

    public OxygenRecord(Context context, Calendar date,
                        double saturation, int pulseRate, String note, String tags) {
        super();

        this.date = date;
        this.saturation = saturation;
        this.pulseRate = pulseRate;
        this.note = note;
        this.tags = tags;
        // context must be non-null, because the label is looked up here.
        this.pulseUnit = context.getString(R.string.unit_pulse);
    }

    public final String getNote() {
        return this.note;
    }

    public final Calendar getDate() {
        return this.date;
    }

    public final double getSaturation() {
        return this.saturation;
    }

    public final String getTags() {return this.tags;}

    /**
     * date must be set, or date.get throws NullPointerException. Calendar months start at zero, so
     * one is added: a March date gives 2, which is written as 3.
     */
    public final String toXml() {
        StringBuilder sb = new StringBuilder(256);

        sb.append("<blood-oxygen-saturation>");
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
        sb.append("<value>");
        // Written with Java's double formatting, so a saturation of 97 appears as 97.0.
        sb.append(this.saturation);
        sb.append("</value>");
        sb.append("</blood-oxygen-saturation>");
        sb.append("<common>");
        sb.append("<note>");
        sb.append(AppUtil.sanitizeText(this.note));
        sb.toString();
        sb.append("</note>");
        sb.append("<tags>");
        String outTags = this.tags;
        // With a pulse rate of 72 the tags become 72, a space, the unit label, a newline and then
        // the stored tags; at 0 or below, the tags are written unchanged.
        if (this.pulseRate > 0) {
            outTags = Integer.toString(this.pulseRate) + " " + this.pulseUnit + "\n" + this.tags;
        }
        sb.append(AppUtil.sanitizeText(outTags));
        sb.append("</tags>");
        sb.append("</common>");
        return sb.toString();
    }

    public static List<OxygenRecord> fetchRecords(Context context, HealthVaultService hvService,
                                                  Record alRec, boolean skipSync) {
        SimpleRequestTemplate rTmp;
        Request request;
        String info;
        List<OxygenRecord> result;

        rTmp = new SimpleRequestTemplate(hvService.getConnection(), alRec.getPersonId(), alRec.getId());
        // A full fetch asks for up to 240 things with no date filter; the incremental fetch asks
        // for things updated since the stored oximeter sync time.
        if (skipSync) {
            info = "<info><group max=\"240\"><filter><type-id>" + OxygenRecord.typeId
                    + "</type-id></filter><format><section>core</section><xml/>"
                    + "</format></group></info>";
        } else {
            info = "<info><group><filter><type-id>" + OxygenRecord.typeId + "</type-id>"
                    + "<updated-date-min>" +
                    AppUtil.getStoredIsoDate(context, "com.talmeria.oximeter.hv.last.sync")
                    + "</updated-date-min>"
                    + "</filter><format><section>core</section><xml/>" + "</format></group></info>";
        }
        request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(info);

        // skipSync is passed on so a full fetch leaves the sync time alone; the cast holds because
        // OxygenMarshaller returns a List of OxygenRecord.
        result = (List<OxygenRecord>) rTmp.makeRequest(request,
                new OxygenMarshaller(context, skipSync));

        return result;
    }

}
