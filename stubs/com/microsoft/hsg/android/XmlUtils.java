// Stand-in for the HealthVault SDK's XmlUtils (com.microsoft.hsg.android), written for this project from its callers.
package com.microsoft.hsg.android;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Pull-parser steps used by the response readers. */
public class XmlUtils {

	/** Moves to the next tag, which must be the start tag with the given name. */
	public static void nextStartTag(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, name);
	}

	/** From a start tag, skips the element's content and leaves the parser on its end tag. */
	public static void skipSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, null);
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return;
			}
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Document ended inside an element", parser, null);
			}
		}
	}
}
