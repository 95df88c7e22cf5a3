/*
 * Holds one medication entry taken from a Reading and converts it to and from the app-specific XML
 * stored on HealthVault. The constructor derives display texts for dose and strength, and a
 * positional tags string of codes, from the Reading and its unit indexes. toXml writes the entry
 * time, a summary and the tags. fetchRecords sends a GetThings request whose response
 * MedicationResponseReader turns back into instances of this class by splitting the summary and
 * tags on " - " by position.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.talmeria.util.AppUtil;
import com.talmeria.data.Reading;
import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.myfitnesscompanion.R;

import java.util.Calendar;
import java.util.List;

public final class MedicationUpload
{
    private String  medicationName;

    private String  tags;

    private Reading data;

    private Calendar       calendar;

    private String   prescriber;

    private String   prescriptionId;

    private String   doseText;

    private String   strengthText;

    private String   form;

    private String   frequency;

    private String   note;

    private String  formatTag;

    /**
     * Used as the type-id filter in the fetchRecords request.
     */
    public static String   TYPE_ID = "a5033c9d-08cf-4204-9bd3-cb412ce39fc0";


    /**
     * ctx supplies the string and array resources. Each unit index in data must be -1 or a valid
     * position in its array, or the array lookup throws.
     */
    public MedicationUpload(Context ctx,Reading data)
    {
        this.data           = data;
        this.calendar       = data.getDateTime();
        this.prescriber     = data.getAnswer9();
        this.prescriptionId = data.getAnswer8();
        this.medicationName = data.getReading18();
        // Here the display label arrays are used; for example, reading1 "2" with unit1 -1 gives "2
        // " with a trailing space, and a valid index appends that label after the space.
        this.doseText       = data.getReading1() + " " + (data.getUnit1() == -1 ? "" : ctx.getResources().getStringArray(R.array.medication_dose)[data.getUnit1()]);
        this.strengthText   = data.getReading2() + " " + (data.getUnit2() == -1 ? "" : ctx.getResources().getStringArray(R.array.medication_strength)[data.getUnit2()]);
        this.form           = data.getAnswer7();
        this.frequency      = data.getReading20();
        this.note           = data.getNote();
        // Loaded from the same resource that MedicationResponseReader compares against when it
        // filters records.
        this.formatTag      = ctx.getString(R.string.monitor_medication);

        // Tags hold six " - " separated fields in a fixed order: dose, dose unit code, strength,
        // strength unit code, route code and frequency. The reader splits on " - " and reads them by
        // position, so the order must not change. These come from the code arrays, not from the
        // display labels used in doseText.
        tags                = data.getReading1();
        // An index of -1 writes an empty field but keeps the separator, so there are still six
        // fields and no position shifts: "2", -1, "500", -1, -1 and "daily" give "2 -  - 500 -  -
        // - daily", which splits into six fields.
        tags                += " - " + (data.getUnit1() == -1 ? "" : ctx.getResources().getStringArray(R.array.medication_dose_code)[data.getUnit1()]);
        tags                += " - " + data.getReading2();
        tags                += " - " + (data.getUnit2() == -1 ? "" : ctx.getResources().getStringArray(R.array.medication_strength_code)[data.getUnit2()]);
        tags                += " - " + (data.getRemark() == -1 ? "" : ctx.getResources().getStringArray(R.array.medication_route_code)[data.getRemark()]);
        tags                += " - " + data.getReading20();
    }

    /**
     * With full set, the request asks for at most 240 things of this type. Otherwise it asks only
     * for things updated since the time the reader last saved under the medication sync key. In
     * both cases MedicationResponseReader parses the response.
     */
    public static List<MedicationUpload> fetchRecords(Context ctx, HealthVaultService hvService, Record record, boolean full)
    {
        SimpleRequestTemplate dispatcher = new SimpleRequestTemplate(hvService.getConnection(), record.getPersonId(), record.getId());

        String info;

        if (full)
        {
            info = "<info><group max=\"240\"><filter><type-id>" +
            MedicationUpload.TYPE_ID +
            "</type-id></filter><format><section>core</section><xml/></format></group></info>";
        }
        else
        {
            info = "<info><group><filter><type-id>" +
            MedicationUpload.TYPE_ID +
            "</type-id><updated-date-min>" + AppUtil.getStoredIsoDate(ctx, "com.talmeria.medications.hv.last.sync") +
            "</updated-date-min></filter><format><section>core</section><xml/></format></group></info>";
        }

        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(info);

        // makeRequest returns the marshaller's Object, and this raw cast relies on
        // MedicationResponseReader returning a List of MedicationUpload.
        return (List) dispatcher.makeRequest(request,new MedicationResponseReader(ctx,full));
    }

    public Reading getData()
    {
         return data;
    }

    public String getMedicationName()
    {
        return medicationName;
    }

    /**
     * Builds the inner data-xml content: app-specific with the app id, format tag, time and
     * summary, then common with note and tags. calendar must be non-null when this is called.
     */
    public String toXml()
    {
        StringBuilder xmlString = new StringBuilder(256);

        xmlString.append("<app-specific><format-appid>myFitnessCompanion</format-appid><format-tag>").append(formatTag).append("</format-tag>");

        // The time is written as separate fields taken from the calendar in its own time zone, and
        // no zone is written.
        xmlString.append("<when>");
        xmlString.append("<date>");
        xmlString.append("<y>").append(calendar.get(Calendar.YEAR)).append("</y>");
        // Calendar months start at zero, so one is added; January is written as 1.
        xmlString.append("<m>").append(calendar.get(Calendar.MONTH) + 1).append("</m>");
        xmlString.append("<d>").append(calendar.get(Calendar.DAY_OF_MONTH)).append("</d>");
        xmlString.append("</date>");
        xmlString.append("<time>");
        xmlString.append("<h>").append(calendar.get(Calendar.HOUR_OF_DAY)).append("</h>");
        xmlString.append("<m>").append(calendar.get(Calendar.MINUTE)).append("</m>");
        xmlString.append("<s>").append(calendar.get(Calendar.SECOND)).append("</s>");
        xmlString.append("</time>");
        xmlString.append("</when>");

        //  Store the medication name, dose, strength, form and frequency
        xmlString.append("<summary>").append(AppUtil.sanitizeText(medicationName + " - " + doseText + " - " + strengthText + " - " + form + " - " + frequency)).append("</summary>");

        xmlString.append("</app-specific>");

        xmlString.append("<common>");
        xmlString.append("<note>").append(AppUtil.sanitizeText(note)).append("</note>");
        // The reader splits this text on " - ", so sanitizeText must leave that separator as it is
        // for the six positions to survive.
        xmlString.append("<tags>").append(AppUtil.sanitizeText(tags)).append("</tags>");
        xmlString.append("</common>");

        return xmlString.toString();
    }
}
