/*
 * Reads a GetThings response for heart-rate items into a list of HeartRateEntry objects. marshal
 * walks the response with a pull parser: it skips the status block, then reads each thing's
 * effective date, value, note and tags. Only entries with a positive value are kept. After an
 * incremental fetch it stores the current time under the same key that HeartRateEntry.fetchRecords
 * reads for its next query.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses heart rate records from a GetThings response.
 */
final class HeartRateMarshaller implements RequestMarshaller {

    /**
     * False for an incremental fetch, which is the only case where the sync time is saved.
     */
    private final boolean fullSync;
    private final Context context;

    HeartRateMarshaller(boolean fullSync, Context context) {
        this.fullSync = fullSync;
        this.context = context;
    }

    @Override
    @SuppressWarnings("all")
    public final Object marshal(InputStream stream) {

        List<HeartRateEntry> list = null;

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            // Namespace handling is off, so the prefixed wc:info element is matched by its literal
            // name.
            factory.setNamespaceAware(false);

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(stream, "utf8");

            // <response><status><wc:info><group>
            XmlUtils.nextStartTag(parser, "response");
            // The status block is skipped without being read.
            XmlUtils.nextStartTag(parser, "status");
            XmlUtils.skipSubTree(parser);
            XmlUtils.nextStartTag(parser, "wc:info");
            XmlUtils.nextStartTag(parser, "group");

            list = new ArrayList<HeartRateEntry>();

            // Read the "things"
            while (parser.nextTag() == XmlPullParser.START_TAG) {

                String remarks = "";
                String tags = "";
                Calendar time = null;
                int value = 0;
                
                if ("thing".equals(parser.getName())) {

                    // Depth of the thing element. The nested loops stop at the first end tag or
                    // once the depth falls back to this level.
                    int subTreeDepth = parser.getDepth();

                    while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > subTreeDepth) {

                        // Event time
                        if ("eff-date".equals(parser.getName())) {
                            // The effective date becomes the entry's time. A thing without one is
                            // kept with a null time.
                            time = AppUtil.parseHealthVaultDate(parser.nextText());
                        }

                        // Properties
                        else if ("data-xml".equals(parser.getName())) {
                            int propertiesDepth = parser.getDepth();

                            while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > propertiesDepth) {
                                
                                // Records
                                if ("heart-rate".equals(parser.getName())) {

                                    // Inside heart-rate only value is read; every other child is
                                    // skipped.
                                    while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > subTreeDepth) {
                                        
                                        if ("value".equals(parser.getName())) {
                                            value = AppUtil.stringToInt(parser.nextText());
                                        }
                                        else {
                                            XmlUtils.skipSubTree(parser);
                                        }
                                    }
                                }
                                else if ("common".equals(parser.getName())) {
                                    
                                    // From common only the note and tags are read.
                                    while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > subTreeDepth) {
                                        
                                        if ("note".equals(parser.getName())) {
                                            remarks = parser.nextText();
                                        }
                                        else if ("tags".equals(parser.getName())) {
                                            tags = parser.nextText();
                                        }
                                        else {
                                            XmlUtils.skipSubTree(parser);
                                        }
                                    }
                                }
                                else {
                                    XmlUtils.skipSubTree(parser);
                                }
                            }
                        } // End properties
                        else {
                            XmlUtils.skipSubTree(parser);
                        }
                    } // End thing
                }
                else {
                    XmlUtils.skipSubTree(parser);
                }

                // A value that parses to 0 or less drops the entry.
                if (value > 0) {
                    list.add(new HeartRateEntry(time, value, remarks, tags));
                } else {
                    Log.w("MFC", "HealthVault: HeartRate invalid record read");
                }
            }

            // Store the sync time
            if (this.fullSync == false) {
                // Saved only after the whole group has been parsed without error, so a failed
                // parse leaves the previous sync time in place.
                AppUtil.saveCurrentTime(this.context, "com.talmeria.cardio.hv.last.sync");
            }
            
            if (AppConfig.debug) Log.d("MFC", "HealthVault HeartRate records imported: " + list.size());

        }
        catch (Throwable t) {
            // Any failure, checked or not, is rethrown unchanged, so the caller of makeRequest
            // sees the original exception.
            throw sneakyThrow(t);
        }

        return list;
    } // End marshal

    // Rethrows the original throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the throwable is thrown as it is.
        // The RuntimeException return type only lets callers write throw in front of the call; the
        // method never returns normally.
        throw (T) thrown;
    }
}
