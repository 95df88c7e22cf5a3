/*
 * Holds one peak-flow entry and writes it as HealthVault peak-flow XML with pef, fev1 and fev6
 * values plus a common note and tags. fetchRecords requests things of TYPE_ID, either capped at
 * 240 or filtered by the last stored peak flow sync time, and passes the response to
 * PeakFlowResponseReader, which builds instances of this class.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.talmeria.util.AppUtil;
import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;

import java.util.Calendar;
import java.util.List;

public final class PeakFlowUpload
{
    private  Calendar date;

    private  double flowPerSecond;

    private  double fev1;

    private  double fev6;

    private String note;

    private String tags;

    /**
     * Used as the type-id filter in the fetchRecords request.
     */
    public static String   TYPE_ID = "5d8419af-90f0-4875-a370-0f881c18f6b3";

    /**
     * Values are stored as given, with no unit conversion; PeakFlowResponseReader passes the peak
     * flow already multiplied by 60.
     */
    public PeakFlowUpload(Calendar date,double pefLitersPerSecond,double fev1Liters,double fev6Liters,String note,String tags)
    {
        this.date           = date;
        this.flowPerSecond  = pefLitersPerSecond;
        this.fev1           = fev1Liters;
        this.fev6           = fev6Liters;
        this.note           = note;
        this.tags           = tags;
    }

    /**
     * With full set, the request is capped at 240 things; otherwise only things updated since the
     * stored peak flow sync time are asked for.
     */
    public static List<PeakFlowUpload> fetchRecords(Context ctx,HealthVaultService hvService, Record record, boolean full)
    {
        SimpleRequestTemplate dispatcher = new SimpleRequestTemplate(hvService.getConnection(), record.getPersonId(), record.getId());

        String info;

        if (full)
        {
            info = "<info><group max=\"240\"><filter><type-id>" +
            PeakFlowUpload.TYPE_ID +
            "</type-id></filter><format><section>core</section><xml/></format></group></info>";
        }
        else
        {
            info = "<info><group><filter><type-id>" +
            PeakFlowUpload.TYPE_ID +
            "</type-id><updated-date-min>" + AppUtil.getStoredIsoDate(ctx, "com.talmeria.peakflow.hv.last.sync") +
            "</updated-date-min></filter><format><section>core</section><xml/></format></group></info>";
        }

        Request request = new Request();
        request.setMethodName("GetThings");
        request.setInfo(info);

        return (List) dispatcher.makeRequest(request,new PeakFlowResponseReader(full, ctx));
    }

    public String getNote()
    {
         return note;
    }

    public String getTags()
    {
         return tags;
    }

    public Calendar getDate()
    {
        return date;
    }

    public double getFlowPerSecond()
    {
        return flowPerSecond;
    }

    public double getFev1()
    {
        return fev1;
    }

    public double getFev6()
    {
        return fev6;
    }

    /**
     * Builds the peak-flow element and the common note and tags. date must be non-null.
     */
    public String toXml()
    {
        StringBuilder xmlString = new StringBuilder(256);

        xmlString.append("<peak-flow><when><structured>");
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
        xmlString.append("<f>").append("1").append("</f>");
        xmlString.append("</time>");
        xmlString.append("</structured></when>");

        // The values are written in Java's default double format, so 0 appears as "0.0", and
        // flowPerSecond is written exactly as it is stored.
        xmlString.append("<pef><liters-per-second>").append(flowPerSecond).append("</liters-per-second></pef>");
        xmlString.append("<fev1><liters>").append(fev1).append("</liters></fev1>");
        xmlString.append("<fev6><liters>").append(fev6).append("</liters></fev6>");
        xmlString.append("</peak-flow>");

        xmlString.append("<common>");
        xmlString.append("<note>").append(AppUtil.sanitizeText(note)).append("</note>");
        // Tags are sanitised in the same way as the note.
        xmlString.append("<tags>").append(AppUtil.sanitizeText(tags)).append("</tags>");
        xmlString.append("</common>");

        return xmlString.toString();
    }
}
