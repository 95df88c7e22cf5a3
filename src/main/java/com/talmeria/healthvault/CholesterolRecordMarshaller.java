/*
 * Turns a GetThings response stream into a list of CholesterolRecord with a pull parser. marshal
 * walks response, skips status, enters wc:info and group, then reads each thing: its eff-date, and
 * from data-xml the cholesterol-profile values (through readMmolPerL) and the common note and
 * tags. A thing becomes a record only if at least one of the four values is positive. After the
 * loop it may store the current time as the last-sync point, and any failure is rethrown unchanged
 * through rethrow.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no parse state between calls; each marshal call builds its own parser and list.
 */
final class CholesterolRecordMarshaller implements RequestMarshaller
{
	/**
	 * Receives the caller's inProgress flag; when it is false, a successful marshal saves the
	 * current time as the new last-sync point.
	 */
	private final boolean updateLastSync;
	private final Context context;

	CholesterolRecordMarshaller(boolean updateLastSync, Context context)
	{
		this.updateLastSync = updateLastSync;
		this.context = context;
	}

	/**
	 * @see RequestMarshaller#marshal
	 */
	@Override
	public final Object marshal(InputStream responseStream)
	{
		XmlPullParserFactory factory;

		try {
			factory = XmlPullParserFactory.newInstance();
			// With namespaces off, a prefixed tag such as wc:info is compared as the literal
			// string, prefix included.
			factory.setNamespaceAware(false);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(responseStream, "utf8");
			// The status element is skipped without being inspected, so a failed status is not
			// detected here.
			XmlUtils.nextStartTag(parser, "response");
			XmlUtils.nextStartTag(parser, "status");
			XmlUtils.skipSubTree(parser);

			XmlUtils.nextStartTag(parser, "wc:info");
			XmlUtils.nextStartTag(parser, "group");

			List<CholesterolRecord> records = new ArrayList<CholesterolRecord>();

			double totalCholesterol;
			double hdl;
			double ldl;
			double triglyceride;
			Calendar date=null;
			String note;
			String tags;

			// nextTag skips whitespace and returns END_TAG at group's close, which ends the loop;
			// it throws on any other text content.
			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				// Reset for each child of group so values never carry over from the previous
				// thing.
				totalCholesterol = 0;
				hdl = 0;
				ldl = 0;
				triglyceride = 0;
				note = "";
				tags = "";
				date = null;

				if ("thing".equals(parser.getName()))
				{
					// Grab the data XML from each cholesterol entry
					int thingLevel = parser.getDepth();

					while (parser.nextTag() == XmlPullParser.START_TAG)
					{
						// Stops at a tag that is not inside the thing.
						if (parser.getDepth() <= thingLevel)
							break;

						if ("eff-date".equals(parser.getName()))
						{
							// nextText leaves the parser on eff-date's end tag, so continue moves
							// straight to the next sibling; date stays null if a thing has no
							// eff-date.
							date = AppUtil.parseHealthVaultDate(parser.nextText());
							continue;
						}
						if ("data-xml".equals(parser.getName()))
						{
							// Depth of data-xml, used to stop the child loop at a tag outside it.
							int xmlLevel = parser.getDepth();

							while (parser.nextTag() == XmlPullParser.START_TAG)
							{
								if (parser.getDepth() <= xmlLevel)
									break;

								if ("cholesterol-profile".equals(parser.getName()))
								{
									// Each value element's end tag is consumed by readMmolPerL,
									// and any other child is skipped whole.
									while (parser.nextTag() == XmlPullParser.START_TAG)
									{
										if (parser.getDepth() <= thingLevel)
											break;

										if ("ldl".equals(parser.getName()))
										{
											// Each value is the text of the element's mmolPerL
											// child, as CholesterolRecord writes it.
											ldl = readMmolPerL(parser);
											continue;
										}
										if ("hdl".equals(parser.getName()))
										{
											hdl = readMmolPerL(parser);
											continue;
										}
										if ("total-cholesterol".equals(parser.getName()))
										{
											totalCholesterol = readMmolPerL(parser);
											continue;
										}
										if ("triglyceride".equals(parser.getName()))
										{
											triglyceride = readMmolPerL(parser);
											continue;
										}
										XmlUtils.skipSubTree(parser);
									}
									continue;
								}
								if ("common".equals(parser.getName()))
								{
									// Keeps only note and tags; if a tag appears twice, the last
									// one wins.
									while (parser.nextTag() == XmlPullParser.START_TAG)
									{
										if (parser.getDepth() <= thingLevel)
											break;

										if ("note".equals(parser.getName()))
										{
											note = parser.nextText();
											continue;
										}
										if ("tags".equals(parser.getName()))
										{
											tags = parser.nextText();
											continue;
										}
										XmlUtils.skipSubTree(parser);
									}
									continue;
								}
								// Children of data-xml other than cholesterol-profile and common
								// are skipped with their subtrees.
								XmlUtils.skipSubTree(parser);
							}

							continue;
						}
						// Skips children of thing other than eff-date and data-xml.
						XmlUtils.skipSubTree(parser);
					}
				}
				else
					XmlUtils.skipSubTree(parser);

				// Example: a thing giving only ldl 3.1 yields a record with ldl 3.1, hdl, total
				// and triglyceride 0, all labelled mmol/L. A thing with every value missing or
				// zero is logged and dropped, and so is any non-thing child of group.
				if (totalCholesterol > 0 || hdl > 0 || ldl > 0 || triglyceride > 0)
					records.add(new CholesterolRecord(date,totalCholesterol,totalCholesterol,hdl,hdl,ldl,ldl,
						triglyceride, triglyceride,"mmol/L", "mmol-per-l",note,tags));
				else
					Log.w("MFC","HealthVault: Cholesterol invalid record read");
			}

			// If this is not a full sync, remember the sync time
			if (updateLastSync == false)
				AppUtil.saveCurrentTime(context, "com.talmeria.cholesterol.hv.last.sync");

			// Logs only the count, and only when the debug flag is on.
			if (AppConfig.DEBUG)
				Log.d("MFC","HealthVault Cholesterol records imported: "+records.size());

			return records;
		}
		catch (Throwable e)
		{
			// rethrow declares a RuntimeException return so the compiler accepts this throw; the
			// original exception, checked or not, is what escapes.
			throw rethrow(e);
		}
	}

	// Reads the mmolPerL child of a value element and leaves the parser on the value element's
	// end tag. Other children, such as display, are skipped.
	private static double readMmolPerL(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Returns 0 when there is no mmolPerL child; if there are several, the last one parsed
		// wins.
		double value = 0;
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if ("mmolPerL".equals(parser.getName()))
				value = AppUtil.stringToDouble(parser.nextText());
			else
				XmlUtils.skipSubTree(parser);
		}
		return value;
	}

	// Rethrows the throwable unchanged, checked exceptions included
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Within this generic method T is inferred as RuntimeException, so no checked exception
		// needs declaring. The cast is erased at runtime, so the original throwable itself is
		// thrown.
		throw (T) thrown;
	}
}
