/*
 * Turns a GetThings XML response for exercise things into a list of ExerciseRecord objects.
 * marshal reads the stream once with an XmlPullParser and moves past the response status to the
 * first group. For each thing child it gathers the effective date, activity, distance, duration,
 * named detail figures and the common note into local variables, then adds one record. If the
 * whole group parses without an exception and the sync is incremental, the current time is stored
 * through AppUtil under an exercise last-sync key.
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
 * Holds only the sync mode and the Context needed to store the sync time. All parse state lives in
 * locals of marshal, so an instance carries nothing from one call to the next.
 */
final class ExerciseMarshaller implements RequestMarshaller {
    /**
     * When true, the response counts as a full import and the stored last-sync time is left
     * unchanged. When false, a successful parse records the current time.
     */
    private final boolean fullSync;
    private final Context context;

    ExerciseMarshaller(boolean fullSync, Context context) {
        this.fullSync = fullSync;
        this.context = context;
    }

    /**
     * Returns a List of ExerciseRecord typed as Object, as RequestMarshaller requires. Each thing
     * child of the first group gives exactly one record, in document order, even with no exercise
     * data. A thing without eff-date still yields a record, with a null date and zero figures.
     */
    @Override
    public final Object marshal(InputStream inputStream) throws Exception
    {
        // These are per-record accumulators, reset at the top of each group child so that values
        // from one thing never reach the next record.
        double averageHeartrate = 0, duration = 0;
        double distance = 0, averageSpeed = 0, maxSpeed = 0;
        int steps = 0, calories = 0, minHeartrate = 0, maxHeartrate = 0;
        Calendar when = null;
        String note;
        String activity = "";
	    String activityCode = "";
        String activityUnits = "";
        String detailName = "";
        List<ExerciseRecord> records = new ArrayList<ExerciseRecord>();
        XmlPullParserFactory factory;
        XmlPullParser parser;
        int repeatDepth;

        // Parse the XML response with a streaming pull parser.
        factory = XmlPullParserFactory.newInstance();
        // With namespace awareness off, getName returns prefixed names as written, so wc:info is
        // matched as a literal string.
        factory.setNamespaceAware(false);
        parser = factory.newPullParser();
        parser.setInput(inputStream, "utf8");

        // The response must hold response, status, wc:info and group start tags in this order.
        // status is skipped whole so its children are never read as data. Only the first group is
        // imported.
        XmlUtils.nextStartTag(parser, "response");
        XmlUtils.nextStartTag(parser, "status");
        XmlUtils.skipSubTree(parser);
        XmlUtils.nextStartTag(parser, "wc:info");
        XmlUtils.nextStartTag(parser, "group");
        // An exception inside the group loop is logged below and passed on to the caller, so no
        // partial list is returned and the sync time is not saved.
        try {
            // Each pass handles one child of group. When nextTag returns the closing group tag
            // instead of a start tag, the import ends.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                steps = 0;
                averageHeartrate = 0;
                maxHeartrate = 0;
                minHeartrate = 0;
                calories = 0;
                maxSpeed = 0;
                averageSpeed = 0;
                when = null;
                note = "";
                activity = "";
	            activityCode = "";
                distance = 0;
                duration = 0;
                activityUnits = "";
                detailName = "";
                if ("thing".equals(parser.getName())) {

                    // repeatDepth is the depth of the thing element, and its fields sit at
                    // repeatDepth + 1. The nested loops below use it as a guard: a start tag at or
                    // above the thing's level stops a loop instead of being read as a field.
                    repeatDepth = parser.getDepth();
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if (parser.getDepth() <= repeatDepth) {
                            break;
                        }

                        if ("eff-date".equals(parser.getName())) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag. The following nextTag therefore moves to the next sibling
                            // without a skipSubTree call.
                            when = AppUtil.parseHealthVaultDate(parser.nextText());
                        } else if ("data-xml".equals(parser.getName())) {
                            // dataDepth bounds this loop to the children of data-xml. Only
                            // exercise and common are read here, and any other child is skipped
                            // whole.
                            int dataDepth = parser.getDepth();

                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                if (parser.getDepth() <= dataDepth) {
                                    break;
                                }

                                if ("exercise".equals(parser.getName())) {
                                    // This loop and the ones nested in it compare with
                                    // repeatDepth, the thing's depth, rather than their own
                                    // element's depth. Each one normally ends on the end tag of
                                    // its own element.
                                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                                        if (parser.getDepth() <= repeatDepth) {
                                            break;
                                        }

                                        if ("activity".equals(parser.getName())) {
                                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                                if (parser.getDepth() <= repeatDepth) {
                                                    break;
                                                }

                                                if ("text".equals(parser.getName())) {
                                                    activity = parser.nextText();
                                                } else if ("code".equals(parser.getName())) {
                                                    // The activity code is read from a value element
                                                    // inside code. Other children of code, and children
                                                    // of activity other than text and code, are skipped.
                                                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                                                        if (parser.getDepth() <= repeatDepth) {
                                                            break;
                                                        }

                                                        if ("value".equals(parser.getName())) {
	                                                        activityCode = parser.nextText();
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("distance".equals(parser.getName())) {
                                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                                if (parser.getDepth() <= repeatDepth) {
                                                    break;
                                                }

                                                if ("m".equals(parser.getName())) {
                                                    // Only the m child of distance is read. A distance
                                                    // given in any other child element leaves distance
                                                    // at 0.
                                                    distance = AppUtil.stringToDouble(parser.nextText());
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("duration".equals(parser.getName())) {
                                            duration = AppUtil.stringToDouble(parser.nextText());
                                        } else if ("detail".equals(parser.getName())) {
                                            // Each detail is read as a name and then a value. The
                                            // value is routed by the detailName set in the name
                                            // branch, so it only lands in the right field if name
                                            // comes first. detailName is reset per thing, not per
                                            // detail, so a detail without a name reuses the
                                            // previous detail's name.
                                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                                if (parser.getDepth() <= repeatDepth) {
                                                    break;
                                                }

                                                if ("name".equals(parser.getName())) {
                                                    // This loop has no depth guard and ends only at the
                                                    // end tag of name. The name is trimmed, so
                                                    // surrounding spaces do not stop the matches below.
                                                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                                                        if ("value".equals(parser.getName())) {
                                                            detailName = parser.nextText().trim();
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else if ("value".equals(parser.getName())) {
                                                    String value;
                                                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                                                        if (parser.getDepth() <= repeatDepth) {
                                                            break;
                                                        }

                                                        // Matching on detailName ignores case. For example,
                                                        // a detail named steps_count sets steps from
                                                        // AppUtil.stringToInt of its value text. A repeated
                                                        // name overwrites the earlier figure. An unmatched
                                                        // name is logged with its value and otherwise
                                                        // ignored.
                                                        if ("value".equals(parser.getName())) {
                                                            value = parser.nextText();
                                                            if (detailName.equalsIgnoreCase("steps_count")) {
                                                                steps = AppUtil.stringToInt(value);
                                                            } else if (detailName.equalsIgnoreCase("AverageHeartrate_BPM")) {
                                                                averageHeartrate = AppUtil.stringToDouble(value);
                                                            } else if (detailName.equalsIgnoreCase("MaximumHeartrate_BPM")) {
                                                                maxHeartrate = AppUtil.stringToInt(value);
                                                            } else if (detailName.equalsIgnoreCase("MinimumHeartrate_BPM")) {
                                                                minHeartrate = AppUtil.stringToInt(value);
                                                            } else if (detailName.equalsIgnoreCase("CaloriesBurned_calories")) {
                                                                calories = AppUtil.stringToInt(value);
                                                            } else if (detailName.equalsIgnoreCase("MaximumSpeed_m-per-s")) {
                                                                maxSpeed = AppUtil.stringToDouble(value);
                                                            } else if (detailName.equalsIgnoreCase("AverageSpeed_m-per-s")) {
                                                                averageSpeed = AppUtil.stringToDouble(value);
                                                            } else {
                                                                Log.e("MFC", "Exercise import: Unknown detailName: " + detailName + "  ====> " + value);
                                                            }
                                                        } else if ("units".equals(parser.getName())) {
                                                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                                                if (parser.getDepth() <= repeatDepth) {
                                                                    break;
                                                                }

                                                                // Units text is kept only for the two speed details,
                                                                // so activityUnits ends up holding the units of the
                                                                // last speed detail in the thing. Units of other
                                                                // details are read and dropped.
                                                                if ("text".equals(parser.getName())) {
                                                                    value = parser.nextText();
                                                                    if (detailName.equalsIgnoreCase("MaximumSpeed_m-per-s")) {
                                                                        activityUnits = value.trim();
                                                                    } else if (detailName.equalsIgnoreCase("AverageSpeed_m-per-s")) {
                                                                        activityUnits = value.trim();
                                                                    }
                                                                } else {
                                                                    XmlUtils.skipSubTree(parser);
                                                                }
                                                            }
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else {
                                            XmlUtils.skipSubTree(parser);
                                        }
                                    }
                                } else if ("common".equals(parser.getName())) {
                                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                                        if (parser.getDepth() <= repeatDepth) {
                                            break;
                                        }

                                        // Within common only the note is kept. The tags text is
                                        // consumed with nextText and dropped, so exercise records
                                        // carry no tags.
                                        if ("note".equals(parser.getName())) {
                                            note = parser.nextText();
                                        } else if ("tags".equals(parser.getName())) {
                                            parser.nextText();
                                        } else {
                                            XmlUtils.skipSubTree(parser);
                                        }
                                    }
                                } else {
                                    XmlUtils.skipSubTree(parser);
                                }
                            }
                        } else {
                            XmlUtils.skipSubTree(parser);
                        }
                    }
                }
                else {
                    // Group children that are not thing are skipped whole, and continue bypasses
                    // the add below, so they produce no record.
                    XmlUtils.skipSubTree(parser);
                    continue;
                }

                // A record is added only for thing children. Other group children are skipped.
                records.add(new ExerciseRecord(when, activity, activityCode, "", distance, "", 0.0, duration, averageHeartrate, maxHeartrate, minHeartrate, steps, calories, maxSpeed, averageSpeed, activityUnits, note));
            }
        }
        catch (Exception e)
        {
            Log.e("MFC", "Exercise: ", e);
            throw e;
        }

        // This is reached only when the whole group parsed without an exception. A full sync
        // leaves the stored time as it was; only an incremental sync writes the current time under
        // the exercise key.
        if (!fullSync)
            AppUtil.saveCurrentTime(context, "com.talmeria.exercise.hv.last.sync");

        if (AppConfig.debug)
            Log.d("MFC", "HealthVault Exercise records imported: "+records.size());

        // The list is never null. It is empty when the group holds no thing elements.
        return records;
    }
}
