/*
 * Holds one ostomy output entry and writes it as app-specific XML whose summary packs the amount,
 * unit label, location and bag type into one string. fetchRecords sends a GetThings request
 * filtered by TYPE_ID and, for incremental syncs, by the last stored ostomy sync time.
 * OstomyResponseReader turns the response back into instances by splitting that summary.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.talmeria.util.AppUtil;
import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.myfitnesscompanion.R;

import java.util.Calendar;
import java.util.List;

public final class OstomyUpload
{
    private  Calendar date;

    private  String  location;

    private  String bagType;

    private double amount;

    private int    unitCode;

    private String note;

    private String formatTag;

    private String unitLabel;

    /**
     * Used as the type-id filter in the fetchRecords request.
     */
    public static String   TYPE_ID = "a5033c9d-08cf-4204-9bd3-cb412ce39fc0";

    /**
     * A unitCode of 0 selects the ml label and any other value selects the oz label. date must be
     * non-null before toXml is called.
     */
    public OstomyUpload(Context ctx,Calendar date,double amount,int unitCode,String location,String bagType,String note)
    {
        this.date       = date;
        this.amount     = amount;
        this.unitCode   = unitCode;
        this.note       = note;
        this.location   = location;
        this.bagType    = bagType;
        this.formatTag  = ctx.getString(R.string.monitor_ostomy);
        this.unitLabel  = unitCode == 0 ? ctx.getString(R.string.unit_ml) : ctx.getString(R.string.unit_oz);
    }

    /**
     * With full set, the request is capped at 240 things; otherwise only things updated since the
     * stored ostomy sync time are asked for, and the reader saves a new time after parsing.
     */
    public static List<OstomyUpload> fetchRecords(Context ctx, HealthVaultService hvService, Record record, boolean full)
    {
        SimpleRequestTemplate dispatcher = new SimpleRequestTemplate(hvService.getConnection(), record.getPersonId(), record.getId());

        String info;

        if (full)
        {
            info = "<info><group max=\"240\"><filter><type-id>" +
            OstomyUpload.TYPE_ID +
            "</type-id></filter><format><section>core</section><xml/></format></group></info>";
        }
        else
        {
            info = "<info><group><filter><type-id>" +
            OstomyUpload.TYPE_ID +
            "</type-id><updated-date-min>" + AppUtil.getStoredIsoDate(ctx, "com.talmeria.ostomy.hv.last.sync") +
            "</updated-date-min></filter><format><section>core</section><xml/></format></group></info>";
        }

        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(info);

        // The raw cast relies on OstomyResponseReader returning a List of OstomyUpload.
        return (List) dispatcher.makeRequest(request,new OstomyResponseReader(ctx,full));
    }

    public String getNote()
    {
         return note;
    }

    public Calendar getDate()
    {
        return date;
    }

    public double getAmount()
    {
        return amount;
    }

    public int getUnitCode()
    {
        return unitCode;
    }

    public String getBagType()
    {
        return bagType;
    }

    public String getLocation()
    {
        return location;
    }

    /**
     * The amount is written with Java's double formatting, so 250 becomes "250.0", and one space
     * separates it from the unit label, matching the reader's split on spaces. Location and bag
     * type follow after " | " separators, which the reader splits on "|".
     */
    public String toXml()
    {
        StringBuilder xmlString = new StringBuilder(256);

        xmlString.append("<app-specific><format-appid>myFitnessCompanion</format-appid><format-tag>").append(formatTag).append("</format-tag>");

        xmlString.append("<when>");
        xmlString.append("<date>");
        xmlString.append("<y>").append(date.get(Calendar.YEAR)).append("</y>");
        // Calendar months start at zero, so one is added.
        xmlString.append("<m>").append(date.get(Calendar.MONTH) + 1).append("</m>");
        xmlString.append("<d>").append(date.get(Calendar.DAY_OF_MONTH)).append("</d>");
        xmlString.append("</date>");
        xmlString.append("<time>");
        xmlString.append("<h>").append(date.get(Calendar.HOUR_OF_DAY)).append("</h>");
        xmlString.append("<m>").append(date.get(Calendar.MINUTE)).append("</m>");
        xmlString.append("<s>").append(date.get(Calendar.SECOND)).append("</s>");
        xmlString.append("</time>");
        xmlString.append("</when>");

        //  Store the amount, the measuring unit, location and bag type
        xmlString.append("<summary>").append(AppUtil.sanitizeText(amount + " " + unitLabel + " | " + location + " | " + bagType)).append("</summary>");

        xmlString.append("</app-specific>");

        xmlString.append("<common>");
        xmlString.append("<note>").append(AppUtil.sanitizeText(note)).append("</note>");
        // Unlike the medication entry, no tags element is written here.
        xmlString.append("</common>");

        return xmlString.toString();
    }
}
