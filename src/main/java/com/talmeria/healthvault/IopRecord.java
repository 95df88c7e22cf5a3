/*
 * Represents one IOP measurement read from or written to HealthVault. fetchRecords builds a
 * GetThings request for the type in typeId, either capped at 240 items for a full sync or limited
 * to items updated since a stored date, and hands the response to IopRecordParser. toXml writes
 * the app-specific and common sections with the elements the parser reads back: format-appid,
 * format-tag, summary, note and tags.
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
 * HealthVault IOP reading object and business logic
 */
public final class IopRecord {
	/**
	 * Type id placed in the filter of every request this class builds.
	 */
	public static String typeId = "a5033c9d-08cf-4204-9bd3-cb412ce39fc0";

	private Calendar date;
	private double value;
	private String unit;
	private String note;
	private String tags;
	/**
	 * The unit and formatTag fields are only written out by toXml; no getter exposes them.
	 */
	private String formatTag;
	
	/**
	 * Initializes a new HealthVault IOP measurement object.
	 */
	public IopRecord(Calendar date, double value, String unit, String note, String tags, String formatTag) {
		this.date = date;
		this.value = value;
		this.unit = unit;
		this.note = note;
		this.tags = tags;
		this.formatTag = formatTag;
	}

	/**
	 * Sends a request to retrieve IOP records from HealthVault.
	 */
	public static List<IopRecord> fetchRecords(Context context, HealthVaultService service, Record record, boolean fullSync) {
		// The template targets the person and record ids taken from the given record.
		SimpleRequestTemplate template = new SimpleRequestTemplate(service.getConnection(), record.getPersonId(), record.getId());
		
		String infoXml;
		if (fullSync) {
			infoXml = "<info>"
					+ "<group max=\"240\">"
					+ "<filter>"
					+ "<type-id>" + typeId + "</type-id>"
					+ "</filter>"
					+ "<format>"
					+ "<section>core</section>"
					+ "<xml/>"
					+ "</format>"
					+ "</group>"
					+ "</info>";
		} else {
			// Incremental sync filters on items updated since the date saved under this key, which
			// the parser updates after each successful incremental fetch.
			String minDate = AppUtil.getStoredIsoDate(context, "com.talmeria.iop.hv.last.sync");
			infoXml = "<info>"
					+ "<group>"
					+ "<filter>"
					+ "<type-id>" + typeId + "</type-id>"
					+ "<updated-date-min>" + minDate + "</updated-date-min>"
					+ "</filter>"
					+ "<format>"
					+ "<section>core</section>"
					+ "<xml/>"
					+ "</format>"
					+ "</group>"
					+ "</info>";
		}
		Request request = new Request();
		request.setMethodName("GetThings");
		request.setInfo(infoXml);

		// The parser's marshal result is cast to the list type.
		return (List<IopRecord>) template.makeRequest(request, new IopRecordParser(context, fullSync));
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
	 * Constructs the XML record for the IopRecord type.
	 */
	public final String toXml() {
		StringBuilder editor = new StringBuilder(256);

		editor.append("<app-specific>");
		editor.append("<format-appid>").append("myFitnessCompanion").append("</format-appid>");
		editor.append("<format-tag>").append(formatTag).append("</format-tag>");
		editor.append("<when><date>");
		editor.append("<y>").append(date.get(Calendar.YEAR)).append("</y>");
		// Calendar.MONTH counts from 0, so March, stored as 2, is written as <m>3</m>.
		editor.append("<m>").append(date.get(Calendar.MONTH) + 1).append("</m>");
		editor.append("<d>").append(date.get(Calendar.DAY_OF_MONTH)).append("</d>");
		editor.append("</date><time>");
		editor.append("<h>").append(date.get(Calendar.HOUR_OF_DAY)).append("</h>");
		editor.append("<m>").append(date.get(Calendar.MINUTE)).append("</m>");
		editor.append("<s>").append(date.get(Calendar.SECOND)).append("</s>");
		editor.append("</time></when>");
		// The summary is the double followed by a space and the unit, for example "15.0 mmHg".
		editor.append("<summary>").append(value).append(" ").append(unit).append("</summary>");
		editor.append("</app-specific>");
		
		editor.append("<common>");
		// The note and tags pass through AppUtil.sanitizeText, while formatTag and unit are
		// appended as given.
		editor.append("<note>").append(AppUtil.sanitizeText(note)).append("</note>");
		editor.append("<tags>").append(AppUtil.sanitizeText(tags)).append("</tags>");
		editor.append("</common>");

		return editor.toString();
	}
}
