/*
 * Models one cholesterol reading (date, four lipid values and their display values, note, tags)
 * and moves it to and from HealthVault. fetchCholesterolRecords builds a GetThings request whose
 * filter depends on whether a full pull or an incremental pull is wanted. It hands the response
 * stream to CholesterolRecordMarshaller, which builds the instances. toXml goes the other way,
 * writing one instance as cholesterol-profile XML followed by a common block. The getters expose
 * only the mmol values, note, tags and date, not the display values or units.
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
 * This class is an abstraction for the HealthVault cholesterol data model.
 * It provides basic marshalling support to serialize objects to the request
 * stream, and to deserialize them from the response stream.
 *
 */
public final class CholesterolRecord
{
	/**
	 * Sent as the type-id inside both request filters, so the server returns only things of this
	 * type.
	 */
	public static String cholesterolTypeId = "98f76958-e34f-459b-a760-83c1699add38";
	
	// Converted values
	private String units;
	/**
	 * Written unchanged into the units-code attribute of all four display elements, just as units
	 * fills their units attribute.
	 */
	private Object unitsCode;
	/**
	 * Each value and its Display twin are stored separately; toXml writes the value into mmolPerL
	 * and the twin into display, and the marshaller passes the same number for both.
	 */
	private double totalCholesterol;
	private double totalCholesterolDisplay;
	private double hdl;
	private double hdlDisplay;
	private double ldl;
	private double ldlDisplay;
	private double triglyceride;
	private double triglycerideDisplay;
	private String note;
	private String tags;

	private Calendar date;

	/**
	 * Stores every argument as given, with no conversion, range check or null check; date may be
	 * null here, but toXml needs it set.
	 */
	public CholesterolRecord(Calendar date, double totalCholesterol, double totalCholesterolDisplay,
		double hdl, double hdlDisplay, double ldl, double ldlDisplay, double triglyceride, double triglycerideDisplay,
		String units, String unitsCode, String note, String tags)
	{
		this.date = date;
		this.units = units;
		this.unitsCode = unitsCode;
		this.totalCholesterol = totalCholesterol;
		this.totalCholesterolDisplay = totalCholesterolDisplay;
		this.hdl = hdl;
		this.hdlDisplay = hdlDisplay;
		this.ldl = ldl;
		this.ldlDisplay = ldlDisplay;
		this.triglyceride = triglyceride;
		this.triglycerideDisplay = triglycerideDisplay;
		this.note = note;
		this.tags = tags;
	}

	/**
	 * Executes a request to download Cholesterol records from HealthVault.
	 * @return The records read from the response.
	 */
	public static List<CholesterolRecord> fetchCholesterolRecords(Context context, HealthVaultService service,
			Record record, boolean inProgress)
	{
		SimpleRequestTemplate template = new SimpleRequestTemplate(service.getConnection(),record.getPersonId(),
				record.getId());

		String xmlFilter = "";
		// When inProgress is true there is no date bound and the group max attribute caps the
		// result at 240 items; otherwise the filter asks only for things updated since the stored
		// last-sync time.
		if (inProgress)
		{
			xmlFilter = "<info><group max=\"240\"><filter><type-id>" + cholesterolTypeId + "</type-id>" +
				"</filter><format><section>core</section><xml/></format></group></info>";
		}
		else
		{
			// The marshaller saves the sync time under this same key string, so the two literals
			// must stay equal or incremental pulls will read a value that never changes.
			String lastSync = AppUtil.getStoredIsoDate(context, "com.talmeria.cholesterol.hv.last.sync");

			xmlFilter = "<info><group><filter><type-id>" + cholesterolTypeId +
				"</type-id><updated-date-min>" + lastSync +
				"</updated-date-min></filter><format><section>core</section><xml/></format></group></info>";
		}

		Request request = new Request();
		request.setMethodName("GetThings");
		request.setInfo(xmlFilter);

		// The cast is unchecked; it holds because the marshaller builds an ArrayList of
		// CholesterolRecord, and any parse failure is thrown from inside makeRequest.
		return (List<CholesterolRecord>) template.makeRequest(request, new CholesterolRecordMarshaller(inProgress,context));
	}

	public final String getNote()
	{
		return note;
	}

	public final Calendar getDate()
	{
		return date;
	}

	public final double getTotalCholesterol()
	{
		return totalCholesterol;
	}

	public final double getLdl()
	{
		return ldl;
	}

	public final double getHdl()
	{
		return hdl;
	}

	public final double getTriglyceride()
	{
		return triglyceride;
	}

	public final String getTags()
	{
		return tags;
	}

	/**
	 * Converts the record to an XML string for HealthVault.
	 */
	public final String toXml()
	{
		// Requires a non-null date; 256 is only the starting capacity and the builder grows as
		// needed.
		StringBuilder builder = new StringBuilder(256);
		// Calendar.MONTH is zero-based, so March gives 2 and is written as 3; HOUR_OF_DAY gives 0
		// to 23. Numbers use Double.toString, so 5.2 prints as 5.2. Only note and tags pass
		// through sanitizeText, and common is a sibling placed after the closing
		// cholesterol-profile tag.
		builder.append("<cholesterol-profile>")
			.append("<when><date><y>").append(date.get(Calendar.YEAR)).append("</y>")
			.append("<m>").append(date.get(Calendar.MONTH)+1).append("</m>")
			.append("<d>").append(date.get(Calendar.DAY_OF_MONTH)).append("</d></date>")
			.append("<time><h>").append(date.get(Calendar.HOUR_OF_DAY)).append("</h>")
			.append("<m>").append(date.get(Calendar.MINUTE)).append("</m>")
			.append("<s>").append(date.get(Calendar.SECOND)).append("</s></time></when>")
				
			.append("<ldl>").append("<mmolPerL>"+ ldl +"</mmolPerL>")
			.append("<display units=\"").append(units).append("\" units-code=\"").append(unitsCode).append("\">")
			.append(ldlDisplay).append("</display>")
			.append("</ldl>")

			.append("<hdl>").append("<mmolPerL>"+ hdl +"</mmolPerL>")
			.append("<display units=\"").append(units).append("\" units-code=\"").append(unitsCode).append("\">")
			.append(hdlDisplay).append("</display>")
			.append("</hdl>")

			.append("<total-cholesterol>").append("<mmolPerL>"+ totalCholesterol +"</mmolPerL>")
			.append("<display units=\"").append(units).append("\" units-code=\"").append(unitsCode).append("\">")
			.append(totalCholesterolDisplay).append("</display>")
			.append("</total-cholesterol>")
			
			.append("<triglyceride>").append("<mmolPerL>"+ triglyceride +"</mmolPerL>")
			.append("<display units=\"").append(units).append("\" units-code=\"").append(unitsCode).append("\">")
			.append(triglycerideDisplay).append("</display>")
			.append("</triglyceride>")

			.append("</cholesterol-profile>")
			.append("<common><note>").append(AppUtil.sanitizeText(note)).append("</note><tags>").append(AppUtil.sanitizeText(tags)).append("</tags></common>");

		return builder.toString();
	}
}
