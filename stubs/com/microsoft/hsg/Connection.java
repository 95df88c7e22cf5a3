// Stand-in for the HealthVault SDK's Connection (com.microsoft.hsg), written for this project from its callers.
// The HealthVault platform can't be reached, so the connection keeps the things it is sent in memory,
// one list per record, and answers PutThings and GetThings from that store.
package com.microsoft.hsg;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Connection {

	/** One stored thing. */
	private static final class Thing {
		String id;
		String versionStamp;
		String typeId;
		String dataXml;
		long effDate;
		long updated;
	}

	private final Map<String, List<Thing>> records = new HashMap<String, List<Thing>>();

	/**
	 * Runs one platform method for the given record and returns the response XML. PutThings adds
	 * each thing of the info (or, with a thing-id, replaces that thing); GetThings returns the
	 * things of the asked type, newest first.
	 */
	public synchronized String execute(String personId, String recordId, String methodName, String info) throws Exception {
		// personId is never read here, so records are kept by recordId alone, while HealthVault
		// checks the person's access to the record.
		List<Thing> things = records.get(recordId);
		if (things == null) {
			things = new ArrayList<Thing>();
			records.put(recordId, things);
		}
		if ("PutThings".equals(methodName)) {
			return putThings(things, info);
		} else if ("GetThings".equals(methodName)) {
			return getThings(things, info);
		}
		// Only PutThings and GetThings are served here, while HealthVault has many more methods,
		// such as DeleteThings.
		throw new IllegalArgumentException("Unsupported HealthVault method: " + methodName);
	}

	private static XmlPullParser parser(String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	private String putThings(List<Thing> things, String info) throws Exception {
		// The data-xml of each thing is kept as sent, so it is cut out of the text; the parser
		// checks that the whole info is well-formed and reads the thing-id and type-id.
		List<String> dataXmls = new ArrayList<String>();
		int from = 0;
		while (true) {
			int start = info.indexOf("<data-xml>", from);
			if (start < 0) {
				break;
			}
			int end = info.indexOf("</data-xml>", start);
			if (end < 0) {
				throw new IllegalArgumentException("data-xml is not closed");
			}
			dataXmls.add(info.substring(start + "<data-xml>".length(), end));
			from = end;
		}

		List<Thing> sent = new ArrayList<Thing>();
		XmlPullParser parser = parser(info);
		Thing thing = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("thing".equals(name)) {
				thing = new Thing();
				sent.add(thing);
			} else if (thing != null && "thing-id".equals(name)) {
				thing.versionStamp = parser.getAttributeValue(null, "version-stamp");
				thing.id = parser.nextText().trim();
			} else if (thing != null && "type-id".equals(name)) {
				thing.typeId = parser.nextText().trim();
			} else if (thing != null && "data-xml".equals(name)) {
				if (dataXmls.isEmpty()) {
					throw new IllegalArgumentException("data-xml not found");
				}
				thing.dataXml = dataXmls.remove(0);
				// The content is the thing's own data; skip it.
				int depth = parser.getDepth();
				while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
				}
			}
		}

		StringBuilder response = new StringBuilder("<response><status><code>0</code></status><wc:info xmlns:wc=\"urn:healthvault-replacement:PutThings\">");
		for (Thing t : sent) {
			if (t.typeId == null || t.dataXml == null) {
				throw new IllegalArgumentException("A thing needs a type-id and a data-xml");
			}
			t.effDate = effectiveDate(t.dataXml);
			t.updated = System.currentTimeMillis();
			t.versionStamp = UUID.randomUUID().toString();
			if (t.id == null || t.id.length() == 0) {
				t.id = UUID.randomUUID().toString();
				things.add(t);
			} else {
				// The sent version-stamp is not compared here, while HealthVault rejects an update
				// whose stamp is not the thing's current one.
				int index = indexOf(things, t.id);
				if (index < 0) {
					throw new IllegalArgumentException("No thing with id " + t.id);
				}
				things.set(index, t);
			}
			response.append("<thing-id version-stamp=\"").append(t.versionStamp).append("\">").append(t.id).append("</thing-id>");
		}
		return response.append("</wc:info></response>").toString();
	}

	private static int indexOf(List<Thing> things, String id) {
		for (int i = 0; i < things.size(); i++) {
			if (things.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The date of a thing is its first date element (y, m, d) with the time element that follows
	 * it (h, m, s); a thing without a date takes the time it was stored.
	 */
	private static long effectiveDate(String dataXml) throws Exception {
		XmlPullParser parser = parser("<data-xml>" + dataXml + "</data-xml>");
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "date".equals(parser.getName())) {
				Map<String, Integer> date = readNumbers(parser);
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(number(date, "y"), number(date, "m") - 1, number(date, "d"));
				event = parser.next();
				while (event == XmlPullParser.TEXT && parser.isWhitespace()) {
					event = parser.next();
				}
				if (event == XmlPullParser.START_TAG && "time".equals(parser.getName())) {
					Map<String, Integer> time = readNumbers(parser);
					calendar.set(Calendar.HOUR_OF_DAY, number(time, "h"));
					calendar.set(Calendar.MINUTE, number(time, "m"));
					calendar.set(Calendar.SECOND, number(time, "s"));
				}
				return calendar.getTimeInMillis();
			}
		}
		return System.currentTimeMillis();
	}

	/** Reads the number children of the element the parser is on, up to its end tag. */
	private static Map<String, Integer> readNumbers(XmlPullParser parser) throws Exception {
		Map<String, Integer> numbers = new HashMap<String, Integer>();
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return numbers;
			}
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				numbers.put(name, Integer.valueOf(parser.nextText().trim()));
			}
		}
	}

	private static int number(Map<String, Integer> numbers, String name) {
		Integer value = numbers.get(name);
		return value == null ? 0 : value.intValue();
	}

	private String getThings(List<Thing> things, String info) throws Exception {
		int max = Integer.MAX_VALUE;
		List<String> typeIds = new ArrayList<String>();
		long updatedMin = Long.MIN_VALUE;

		// Only max, type-id and updated-date-min are read here, and with no type-id nothing
		// matches. HealthVault's GetThings also filters by thing id and eff-date range, and with
		// no type filter it returns things of every type.
		XmlPullParser parser = parser(info);
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("group".equals(name)) {
				String maxText = parser.getAttributeValue(null, "max");
				if (maxText != null) {
					max = Integer.parseInt(maxText.trim());
				}
			} else if ("type-id".equals(name)) {
				typeIds.add(parser.nextText().trim());
			} else if ("updated-date-min".equals(name)) {
				updatedMin = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(parser.nextText().trim()).getTime();
			}
		}

		List<Thing> selected = new ArrayList<Thing>();
		for (Thing thing : things) {
			if (typeIds.contains(thing.typeId) && thing.updated >= updatedMin) {
				selected.add(thing);
			}
		}
		Collections.sort(selected, new Comparator<Thing>() {
			@Override
			public int compare(Thing a, Thing b) {
				return a.effDate == b.effDate ? 0 : (a.effDate > b.effDate ? -1 : 1);
			}
		});

		SimpleDateFormat effDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		StringBuilder response = new StringBuilder("<response><status><code>0</code></status><wc:info xmlns:wc=\"urn:healthvault-replacement:GetThings\"><group>");
		for (int i = 0; i < selected.size() && i < max; i++) {
			Thing thing = selected.get(i);
			response.append("<thing>")
				.append("<thing-id version-stamp=\"").append(thing.versionStamp).append("\">").append(thing.id).append("</thing-id>")
				.append("<type-id>").append(thing.typeId).append("</type-id>")
				.append("<eff-date>").append(effDateFormat.format(new Date(thing.effDate))).append("</eff-date>")
				.append("<data-xml>").append(thing.dataXml).append("</data-xml>")
				.append("</thing>");
		}
		return response.append("</group></wc:info></response>").toString();
	}
}
