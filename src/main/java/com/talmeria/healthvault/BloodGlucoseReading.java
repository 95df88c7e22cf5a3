/*
 * Holds one blood glucose measurement and converts it to and from HealthVault's XML. fetchReadings
 * builds a GetThings request whose filter selects items of BLOOD_GLUCOSE_TYPE_ID, either up to 240
 * of them or only those updated after the stored last-sync date. It passes the response to
 * GlucoseMarshaller, which turns it into the returned list. toXml goes the other way and writes a
 * blood-glucose element followed by a common element holding the note and tags. Only the second
 * constructor sets the display value, unit and category code that toXml writes.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.Calendar;
import java.util.List;

public final class BloodGlucoseReading {

    /**
     * Used as the type-id in both fetch filters; it is public, static and not final, so a change
     * made anywhere affects every later fetch.
     */
    public static String BLOOD_GLUCOSE_TYPE_ID = "879e7c04-4e8a-4707-9ad3-b054df467ce4";
    private String personId;
    private String recordId;
    private double valueMmol;
    private String note;
    private String bloodType;
    private String category;
    /**
     * The first constructor leaves this at "0", so toXml writes code value 0 for readings built
     * that way.
     */
    private String categoryCode = "0";
    private Calendar datum;
    private String assessment;
    /**
     * displayValue and displayUnit are set only by the second constructor; otherwise toXml writes
     * them as 0.0 and the text null.
     */
    private double displayValue;
    private String displayUnit;

    /**
     * Sets the person and record ids but not the display fields or categoryCode, which keep their
     * defaults.
     */
    public BloodGlucoseReading(String personId, String recordId, double valueMmol, String note, String category, String bloodType, Calendar dateTime, String assessment) {
        this.personId = personId;
        this.recordId = recordId;
        this.datum = dateTime;
        this.valueMmol = valueMmol;
        this.note = note;
        this.category = category;
        this.bloodType = bloodType;
        this.assessment = assessment;
    }

    /**
     * Sets no person or record id, so getPersonId and getRecordId return null for readings built
     * here.
     */
    public BloodGlucoseReading(Calendar datum, double valueMmol, double displayValue, String displayUnit, String category, String categoryCode, String note, String assessment, String bloodType) {
        this.datum = datum;
        this.valueMmol = valueMmol;
        this.displayValue = displayValue;
        this.displayUnit = displayUnit;
        this.category = category;
        this.categoryCode = categoryCode;
        this.note = note;
        this.assessment = assessment;
        this.bloodType = bloodType;
    }

    // A full sync fetches the latest 240 entries, otherwise only those updated since the last sync.
    public static List<BloodGlucoseReading> fetchReadings(Context context, HealthVaultService healthVaultService, Record userRecord, boolean fullSync) {
        // The template is bound to the service connection and to this record's person and record
        // id, so the request reads only that record.
        SimpleRequestTemplate requestTemplate = new SimpleRequestTemplate(healthVaultService.getConnection(), userRecord.getPersonId(), userRecord.getId());
        String infoFilter;
        if (fullSync) {
            // Asks for at most 240 items and returns only the core section as XML.
            infoFilter = "<info><group max=\"240\">" + "<filter>" + "<type-id>" + BLOOD_GLUCOSE_TYPE_ID + "</type-id>" + "</filter>" + "<format>" + "<section>core</section>" + "<xml/>" + "</format>" + "</group></info>";
        } else {
            // Limits the result to items updated on or after the ISO date stored under the
            // last-sync key.
            infoFilter = "<info><group>" + "<filter>" + "<type-id>" + BLOOD_GLUCOSE_TYPE_ID + "</type-id>" + "<updated-date-min>" + AppUtil.getStoredIsoDate(context, "com.talmeria.bloodglucose.hv.last.sync") + "</updated-date-min>" + "</filter>" + "<format>" + "<section>core</section>" + "<xml/>" + "</format>" + "</group></info>";
        }

        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(infoFilter);

        // The unchecked cast relies on GlucoseMarshaller returning a list of BloodGlucoseReading;
        // it gets fullSync and the context to do its work.
        List<BloodGlucoseReading> entries = (List<BloodGlucoseReading>) requestTemplate.makeRequest(request, new GlucoseMarshaller(fullSync, context));
        return entries;
    }

    public final double getValueMmol() {
        return this.valueMmol;
    }

    public final String getNote() {
        return this.note;
    }

    public final String getBloodType() {
        return this.bloodType;
    }

    public final String getCategory() {
        return this.category;
    }

    public final Calendar getDatum() {
        return this.datum;
    }

    public final String getAssessment() {
        return this.assessment;
    }

    /**
     * datum must be non-null. Date and time parts are written without padding, so 9:07:03 becomes
     * <h>9</h><m>7</m><s>3</s>. Only the note and tags pass through sanitizeText; all other values
     * are appended as they are.
     */
    public final String toXml() {
        StringBuilder buf = new StringBuilder(256);

        buf.append("<blood-glucose>");

        buf.append("<when>");
        buf.append("<date><y>").append(this.datum.get(Calendar.YEAR)).append("</y>");
        // Calendar.MONTH counts from zero, so one is added: January is written as 1.
        buf.append("<m>").append((this.datum.get(Calendar.MONTH) + 1)).append("</m>");
        buf.append("<d>").append(this.datum.get(Calendar.DAY_OF_MONTH)).append("</d></date>");
        buf.append("<time>");
        // HOUR_OF_DAY gives the 24-hour value, 0 to 23.
        buf.append("<h>").append(this.datum.get(Calendar.HOUR_OF_DAY)).append("</h>");
        buf.append("<m>").append(this.datum.get(Calendar.MINUTE)).append("</m>");
        buf.append("<s>").append(this.datum.get(Calendar.SECOND)).append("</s></time></when>");

        buf.append("<value><mmolPerL>").append(this.valueMmol).append("</mmolPerL>");
        // The same unit string fills both the units attribute and units-code.
        buf.append("<display units=\"").append(this.displayUnit).append("\" units-code=\"").append(this.displayUnit).append("\">").append(this.displayValue).append("</display>");
        buf.append("</value>");

        buf.append("<glucose-measurement-type><text>").append(this.bloodType).append("</text></glucose-measurement-type>");
        buf.append("<measurement-context><text>").append(this.category).append("</text>");
        buf.append("<code><value>").append(this.categoryCode).append("</value>");
        // Wraps categoryCode as a coded value of family wc, type glucose-measurement-context,
        // version 1.
        buf.append("<family>wc</family><type>glucose-measurement-context</type><version>1</version></code>");
        buf.append("</measurement-context>");

        buf.append("</blood-glucose>");

        // common follows blood-glucose as a sibling, so the result is a fragment with two
        // top-level elements rather than one document.
        buf.append("<common>");
        buf.append("<note>").append(AppUtil.sanitizeText(this.note)).append("</note>");
        buf.append("<tags>").append(AppUtil.sanitizeText(this.assessment)).append("</tags>");
        buf.append("</common>");

        // The full XML is logged only when DATA_DEBUG is on.
        if (AppConfig.DATA_DEBUG) {
            Log.d("MFC", "Blood glucose: " + buf.toString());
        }

        return buf.toString();
    }

    public final String getPersonId() {
        return this.personId;
    }

    public final String getRecordId() {
        return this.recordId;
    }

    @Override
    public final String toString() {
        StringBuffer info = new StringBuffer();
        info.append("=======================================\n");
        info.append("mValueMmol = ").append(this.valueMmol).append("\n");
        info.append("mDisplayValue = ").append(this.displayValue).append("\n");
        info.append("mDisplayUnit = ").append(this.displayUnit).append("\n");
        info.append("mNote = ").append(this.note).append("\n");
        info.append("mAssessment = ").append(this.assessment).append("\n");
        info.append("mCategory = ").append(this.category).append("\n");
        info.append("mCategoryCode = ").append(this.categoryCode).append("\n");
        info.append("mBloodType = ").append(this.bloodType).append("\n");
        if (this.datum != null) {
            // The date is printed in the default locale's format.
            info.append("datum = ").append(this.datum.getTime().toLocaleString()).append("\n");
        } else {
            info.append("datum = IS NULL NOT GOOD!!!\n");
        }
        info.append("=======================================\n");
        return info.toString();
    }
}
