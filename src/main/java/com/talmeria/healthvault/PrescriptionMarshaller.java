/*
 * Parses a GetThings XML response into a list of Medication objects, one for each thing element
 * under group. XmlUtils first moves the pull parser past response/status, wc:info and group. Each
 * thing is then read by tag depth into method locals that are reset when the thing starts:
 * thing-id, eff-date, data-xml/medication and data-xml/common. The locals are copied into a
 * Reading, which is passed to the Medication constructor. Coded values are turned into indexes of
 * string-array resources. A parse failure is rethrown unchanged, while a failure building one
 * Medication is logged and only that thing is dropped.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;
import com.myfitnesscompanion.R;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * marshal reads the whole response stream and returns a List<Medication>. The context is needed
 * for the array and string resources and for the stored last-sync time.
 */
final class PrescriptionMarshaller implements RequestMarshaller {
    private final Context context;
    /**
     * Chooses whether marshal stores a new last-sync time. False saves the current time after a
     * successful parse, and true leaves the stored value as it was.
     */
    private final boolean includeNew;

    PrescriptionMarshaller(Context context, boolean includeNew) {
        this.context = context;
        this.includeNew = includeNew;
    }

    @Override
    public Object marshal(InputStream stream) {
        // Per-thing values are declared outside the loop and reset at the start of each thing, so
        // one thing's fields do not carry into the next. A field the thing lacks reaches the
        // Reading as an empty string, -1 or null.
        String tags = "";
        String note = "";
        String name = "";
        String genericName = "";
        String thingId = "";
        String thingIdVersionStamp = "";
        String doseValue = "";
        String strengthValue = "";
        String frequency = "";
        String indication = "";
        String daysSupply = "";
        String refills = "";
        String amountPrescribed = "";
        String substitution = "";
        String instructions = "";
        String prescribedBy = "";
        int unitOfMeasure = -1;
        int routes = -1;
        int strengthUnits = -1;
        int prescriptionCode = -1;
        Calendar when = null;
        Calendar datePrescribed = null;
        Calendar dateStarted = null;
        Calendar dateEnded = null;
        Calendar prescriptionExpiration = null;

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // Namespace handling is off, so element names keep their prefix and the wc:info lookup
            // below is matched against the literal prefixed name.
            parserFactory.setNamespaceAware(false);
            XmlPullParser parser = parserFactory.newPullParser();
            // The input encoding is named explicitly as utf8 when the stream is attached.
            parser.setInput(stream, "utf8");

            // Skip the response status.
            XmlUtils.nextStartTag(parser, "response");
            // Moves to the status element inside response and skips its whole subtree, so parsing
            // resumes before info; the status content is never examined.
            XmlUtils.nextStartTag(parser, "status");
            XmlUtils.skipSubTree(parser);

            // Parse the info tag.
            XmlUtils.nextStartTag(parser, "wc:info");

            // Parse the group tag.
            XmlUtils.nextStartTag(parser, "group");

            // Parse the thing objects.
            List<Medication> prescriptionList = new ArrayList<>();
            // Each pass handles one direct child of group. nextTag skips whitespace between
            // elements and returns END_TAG at the group close, which ends the loop.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                // Only thing elements produce a record; any other child of group takes the else
                // branch.
                if ("thing".equals(parser.getName())) {
                    tags = note = name = genericName = thingId = thingIdVersionStamp = doseValue = strengthValue = "";
                    frequency = indication = daysSupply = refills = amountPrescribed = substitution = instructions = prescribedBy = "";
                    unitOfMeasure = routes = strengthUnits = prescriptionCode = -1;
                    when = datePrescribed = dateStarted = dateEnded = prescriptionExpiration = null;
                    // Depth of the thing element. The loop below reads its children until nextTag
                    // reaches the thing's END_TAG, where the && stops before the depth test.
                    int startingDepth = parser.getDepth();

                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > startingDepth) {
                        if ("thing-id".equals(parser.getName())) {
                            // The version stamp is the first attribute of thing-id and must be
                            // read before nextText, which moves the parser to the END_TAG where
                            // attributes are gone. If thing-id has no attribute, the call throws
                            // and the outer catch ends the whole parse.
                            thingIdVersionStamp = parser.getAttributeValue(0);
                            thingId = parser.nextText();
                        } else if ("eff-date".equals(parser.getName())) {
                            // The eff-date text is converted by AppUtil.parseHealthVaultDate. This
                            // value becomes the Reading date unless a date-started value is found.
                            when = AppUtil.parseHealthVaultDate(parser.nextText());
                        } else if ("data-xml".equals(parser.getName())) {
                            // Within data-xml, only the medication and common children are read;
                            // any other child is skipped as a whole subtree.
                            int dataXmlDepth = parser.getDepth();

                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > dataXmlDepth) {
                                if ("medication".equals(parser.getName())) {
                                    // Walks the medication children. The loop ends at the closing
                                    // medication tag, where nextTag returns END_TAG and the depth
                                    // comparison is never evaluated.
                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > startingDepth) {
                                        if ("name".equals(parser.getName())) {
                                            // The display name comes from the text child of name;
                                            // every other child of name is skipped whole.
                                            int nameDepth = parser.getDepth();

                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > nameDepth) {
                                                if ("text".equals(parser.getName())) {
                                                    name = parser.nextText();
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("generic-name".equals(parser.getName())) {
                                            // Generic name is read the same way, from the text
                                            // child of generic-name.
                                            int genericNameDepth = parser.getDepth();

                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > genericNameDepth) {
                                                if ("text".equals(parser.getName())) {
                                                    genericName = parser.nextText();
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("dose".equals(parser.getName())) {
                                            // Only dose/structured is used. Its value child gives
                                            // the dose text and units/code/value gives the unit
                                            // index; other dose children are skipped.
                                            int doseDepth = parser.getDepth();

                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > doseDepth) {
                                                if ("structured".equals(parser.getName())) {
                                                    // Walks the children of structured and ends at
                                                    // structured's END_TAG.
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > doseDepth) {
                                                        if ("value".equals(parser.getName())) {
                                                            doseValue = parser.nextText();
                                                        } else if ("units".equals(parser.getName())) {
                                                            // doseDepth is reassigned to the units depth. The
                                                            // two loops below end on the END_TAG of code and of
                                                            // units respectively.
                                                            doseDepth = parser.getDepth();

                                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > doseDepth) {
                                                                if ("code".equals(parser.getName())) {
                                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > doseDepth) {
                                                                        if ("value".equals(parser.getName())) {
                                                                            String value = parser.nextText();
                                                                            // unitOfMeasure is the position of the code value in
                                                                            // the medication_dose_code array, as
                                                                            // AppUtil.indexOfInArray reports it, and not the
                                                                            // code text. The Reading keeps it as unit1.
                                                                            unitOfMeasure = AppUtil.indexOfInArray(context, R.array.medication_dose_code, value);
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
                                        } else if ("strength".equals(parser.getName())) {
                                            // Strength is read like dose. structured/value gives
                                            // strengthValue, and units/code/value is looked up in
                                            // medication_strength_code to give strengthUnits.
                                            int strengthDepth = parser.getDepth();

                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > strengthDepth) {
                                                if ("structured".equals(parser.getName())) {
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > strengthDepth) {
                                                        if ("value".equals(parser.getName())) {
                                                            strengthValue = parser.nextText();
                                                        } else if ("units".equals(parser.getName())) {
                                                            // Same reassignment as doseDepth above, so the
                                                            // nested loops stop at the END_TAG of code and then
                                                            // of units.
                                                            strengthDepth = parser.getDepth();

                                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > strengthDepth) {
                                                                if ("code".equals(parser.getName())) {
                                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > strengthDepth) {
                                                                        if ("value".equals(parser.getName())) {
                                                                            String value = parser.nextText();
                                                                            strengthUnits = AppUtil.indexOfInArray(context, R.array.medication_strength_code, value);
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
                                        } else if ("frequency".equals(parser.getName())) {
                                            int frequencyDepth = parser.getDepth();

                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > frequencyDepth) {
                                                // Frequency keeps the display text as written, with
                                                // no lookup into a resource array.
                                                if ("display".equals(parser.getName())) {
                                                    frequency = parser.nextText();
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("route".equals(parser.getName())) {
                                            int routeDepth = parser.getDepth();

                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > routeDepth) {
                                                if ("code".equals(parser.getName())) {
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > routeDepth) {
                                                        if ("value".equals(parser.getName())) {
                                                            String value = parser.nextText();
                                                            // The route code value becomes an index into
                                                            // medication_route_code. It is stored in the Reading
                                                            // through setRemark.
                                                            routes = AppUtil.indexOfInArray(context, R.array.medication_route_code, value);
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("indication".equals(parser.getName())) {
                                            int indicationDepth = parser.getDepth();

                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > indicationDepth) {
                                                if ("text".equals(parser.getName())) {
                                                    // Indication is the text child of indication, copied
                                                    // as is.
                                                    indication = parser.nextText();
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("date-started".equals(parser.getName())) {
                                            // The start date is read from
                                            // date-started/structured/date, where year, month and
                                            // day are separate y, m and d children.
                                            int dateStartedDepth = parser.getDepth();
                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > dateStartedDepth) {
                                                if ("structured".equals(parser.getName())) {
                                                    dateStartedDepth = parser.getDepth();
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > dateStartedDepth) {
                                                        if ("date".equals(parser.getName())) {
                                                            int dateDepth = parser.getDepth();
                                                            // Each component stays 0 when its element is absent.
                                                            // AppUtil.stringToInt converts the element text.
                                                            int year = 0;
                                                            int month = 0;
                                                            int day = 0;
                                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > dateDepth) {
                                                                if ("y".equals(parser.getName())) {
                                                                    year = AppUtil.stringToInt(parser.nextText());
                                                                } else if ("m".equals(parser.getName())) {
                                                                    month = AppUtil.stringToInt(parser.nextText());
                                                                } else if ("d".equals(parser.getName())) {
                                                                    day = AppUtil.stringToInt(parser.nextText());
                                                                } else {
                                                                    XmlUtils.skipSubTree(parser);
                                                                }
                                                            }

                                                            // Calendar.getInstance starts at the current moment,
                                                            // so only the year, month and day come from the
                                                            // response and the time of day is the parse time. m
                                                            // is one-based while Calendar.MONTH is zero-based: m
                                                            // of 3 gives MONTH 2, March. A missing m sets MONTH
                                                            // to -1, which the default lenient Calendar resolves
                                                            // to December of the year before.
                                                            dateStarted = Calendar.getInstance();
                                                            dateStarted.set(Calendar.YEAR, year);
                                                            dateStarted.set(Calendar.MONTH, month - 1);
                                                            dateStarted.set(Calendar.DAY_OF_MONTH, day);
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("date-discontinued".equals(parser.getName())) {
                                            // date-discontinued has the same shape as
                                            // date-started. Its result becomes dateEnded, which
                                            // reaches the Reading only as epoch milliseconds.
                                            int dateEndedDepth = parser.getDepth();
                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > dateEndedDepth) {
                                                if ("structured".equals(parser.getName())) {
                                                    dateEndedDepth = parser.getDepth();
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > dateEndedDepth) {
                                                        if ("date".equals(parser.getName())) {
                                                            int dateDepth = parser.getDepth();
                                                            int year = 0;
                                                            int month = 0;
                                                            int day = 0;
                                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > dateDepth) {
                                                                if ("y".equals(parser.getName())) {
                                                                    year = AppUtil.stringToInt(parser.nextText());
                                                                } else if ("m".equals(parser.getName())) {
                                                                    month = AppUtil.stringToInt(parser.nextText());
                                                                } else if ("d".equals(parser.getName())) {
                                                                    day = AppUtil.stringToInt(parser.nextText());
                                                                } else {
                                                                    XmlUtils.skipSubTree(parser);
                                                                }
                                                            }

                                                            dateEnded = Calendar.getInstance();
                                                            dateEnded.set(Calendar.YEAR, year);
                                                            dateEnded.set(Calendar.MONTH, month - 1);
                                                            dateEnded.set(Calendar.DAY_OF_MONTH, day);
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("prescribed".equals(parser.getName())) {
                                            // The prescribed/code/value text becomes an index into
                                            // medication_prescription_code. compliantDepth moves
                                            // to the code depth so that the inner loop ends at
                                            // code's END_TAG.
                                            int compliantDepth = parser.getDepth();
                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > compliantDepth) {
                                                if ("code".equals(parser.getName())) {
                                                    compliantDepth = parser.getDepth();
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > compliantDepth) {
                                                        if ("value".equals(parser.getName())) {
                                                            String value = parser.nextText();
                                                            prescriptionCode = AppUtil.indexOfInArray(context, R.array.medication_prescription_code, value);
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        } else if ("prescription".equals(parser.getName())) {
                                            // Reads the prescription children: prescriber,
                                            // prescribed date, amount, refills, expiration, days
                                            // supply, substitution and instructions. Any other
                                            // child is skipped whole.
                                            int prescriptionDepth = parser.getDepth();

                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > prescriptionDepth) {
                                                if ("prescribed-by".equals(parser.getName())) {
                                                    // prescribedBy is the full child of
                                                    // prescribed-by/name. These nested loops end on the
                                                    // END_TAG of name and of prescribed-by.
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > prescriptionDepth) {
                                                        if ("name".equals(parser.getName())) {
                                                            while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > prescriptionDepth) {
                                                                if ("full".equals(parser.getName())) {
                                                                    prescribedBy = parser.nextText();
                                                                } else {
                                                                    XmlUtils.skipSubTree(parser);
                                                                }
                                                            }
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else if ("date-prescribed".equals(parser.getName())) {
                                                    // The date-prescribed loops have no depth test. Each
                                                    // ends on the first END_TAG nextTag meets, which
                                                    // closes date, structured and date-prescribed in
                                                    // turn.
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG)) {
                                                        if ("structured".equals(parser.getName())) {
                                                            while ((parser.nextTag() == XmlPullParser.START_TAG)) {
                                                                if ("date".equals(parser.getName())) {
                                                                    int year = 0;
                                                                    int month = 0;
                                                                    int day = 0;
                                                                    while ((parser.nextTag() == XmlPullParser.START_TAG)) {
                                                                        if ("y".equals(parser.getName())) {
                                                                            year = AppUtil.stringToInt(parser.nextText());
                                                                        } else if ("m".equals(parser.getName())) {
                                                                            month = AppUtil.stringToInt(parser.nextText());
                                                                        } else if ("d".equals(parser.getName())) {
                                                                            day = AppUtil.stringToInt(parser.nextText());
                                                                        } else {
                                                                            XmlUtils.skipSubTree(parser);
                                                                        }
                                                                    }

                                                                    // Built like dateStarted, so the time of day is the
                                                                    // parse time and m is shifted down by one. It is
                                                                    // later written as yyyy-MM-dd text.
                                                                    datePrescribed = Calendar.getInstance();
                                                                    datePrescribed.set(Calendar.YEAR, year);
                                                                    datePrescribed.set(Calendar.MONTH, month - 1);
                                                                    datePrescribed.set(Calendar.DAY_OF_MONTH, day);
                                                                } else {
                                                                    XmlUtils.skipSubTree(parser);
                                                                }
                                                            }
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else if ("amount-prescribed".equals(parser.getName())) {
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG)) {
                                                        if ("display".equals(parser.getName())) {
                                                            // The amount is kept as its display text, not as a
                                                            // number or a code.
                                                            amountPrescribed = parser.nextText();
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else if ("refills".equals(parser.getName())) {
                                                    // Refills are kept as raw text; no conversion to a
                                                    // number happens here.
                                                    refills = parser.nextText();
                                                } else if ("prescription-expiration".equals(parser.getName())) {
                                                    // prescription-expiration holds y, m and d directly,
                                                    // without the structured/date wrapper the other
                                                    // dates use. The loop ends at its END_TAG.
                                                    int year = 0;
                                                    int month = 0;
                                                    int day = 0;
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG)) {
                                                        if ("y".equals(parser.getName())) {
                                                            year = AppUtil.stringToInt(parser.nextText());
                                                        } else if ("m".equals(parser.getName())) {
                                                            month = AppUtil.stringToInt(parser.nextText());
                                                        } else if ("d".equals(parser.getName())) {
                                                            day = AppUtil.stringToInt(parser.nextText());
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }

                                                    // Same Calendar construction as the other dates: the
                                                    // current time with year, month minus one and day
                                                    // overwritten.
                                                    prescriptionExpiration = Calendar.getInstance();
                                                    prescriptionExpiration.set(Calendar.YEAR, year);
                                                    prescriptionExpiration.set(Calendar.MONTH, month - 1);
                                                    prescriptionExpiration.set(Calendar.DAY_OF_MONTH, day);
                                                } else if ("days-supply".equals(parser.getName())) {
                                                    // Days supply stays as raw text.
                                                    daysSupply = parser.nextText();
                                                } else if ("substitution".equals(parser.getName())) {
                                                    // Unlike route, dose units and prescribed, the
                                                    // substitution code value is kept as raw text and
                                                    // not turned into an array index.
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG)) {
                                                        if ("code".equals(parser.getName())) {
                                                            while ((parser.nextTag() == XmlPullParser.START_TAG)) {
                                                                if ("value".equals(parser.getName())) {
                                                                    substitution = parser.nextText();
                                                                } else {
                                                                    XmlUtils.skipSubTree(parser);
                                                                }
                                                            }
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else if ("instructions".equals(parser.getName())) {
                                                    while ((parser.nextTag() == XmlPullParser.START_TAG)) {
                                                        if ("text".equals(parser.getName())) {
                                                            // Instructions come from the text child of
                                                            // instructions; other children are skipped.
                                                            instructions = parser.nextText();
                                                        } else {
                                                            XmlUtils.skipSubTree(parser);
                                                        }
                                                    }
                                                } else {
                                                    XmlUtils.skipSubTree(parser);
                                                }
                                            }
                                        }
                                    }
                                } else if ("common".equals(parser.getName())) {
                                    // Reads the common block of data-xml for note and tags. The
                                    // loop ends at common's END_TAG.
                                    while ((parser.nextTag() == XmlPullParser.START_TAG) && parser.getDepth() > dataXmlDepth) {
                                        if ("note".equals(parser.getName())) {
                                            note = parser.nextText();
                                        } else if ("tags".equals(parser.getName())) {
                                            tags = parser.nextText();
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
                    // Skips the non-thing child whole. continue bypasses record building, so no
                    // Medication is made for it.
                    XmlUtils.skipSubTree(parser);
                    continue;
                }

                // Add results to medication list
                try {
                    // Each thing becomes a Reading whose generic fields carry the medication
                    // values. For example, thing-id goes into external id and the version stamp
                    // into answer12. The filled Reading is then passed to the Medication
                    // constructor.
                    Reading record = new Reading();
                    record.setExternalId(thingId);
                    record.setAnswer12(thingIdVersionStamp);
                    record.setReading1(doseValue);
                    record.setUnit1(unitOfMeasure);
                    record.setReading2(strengthValue);
                    record.setUnit2(strengthUnits);
                    record.setRemark(routes);
                    record.setReading18(name);
                    record.setReading19(indication);
                    record.setReading20(frequency);
                    record.setDateTime(when);
                    record.setNote(note);
                    record.setAnswer11(genericName);
                    record.setQuestion5(daysSupply);
                    record.setQuestion6(substitution);
                    // The tags name the source, as in the imported readings; empty tags fall back to
                    // the server_microsoft_healthvault string resource.
                    record.setAnswer1((tags.length() > 0 ? tags : context.getString(R.string.server_microsoft_healthvault)));
                    record.setQuestion8(instructions);
                    record.setQuestion4(refills);
                    record.setQuestion3(amountPrescribed);
                    record.setAnswer9(prescribedBy);
                    // An absent prescribed element passes the -1 default to
                    // AppUtil.safeIntToString.
                    record.setAnswer10(AppUtil.safeIntToString(prescriptionCode));
                    // The later setDateTime call wins. It uses the start date when one was parsed,
                    // and otherwise the eff-date value, which is null if the thing had no
                    // eff-date.
                    record.setDateTime((dateStarted != null ? dateStarted : when));
                    // Dates are written as text with the pattern yyyy-MM-dd: a four-digit year,
                    // then a two-digit month and day. An absent date gives an empty string.
                    record.setQuestion2((prescriptionExpiration != null ? AppUtil.formatWithPattern(prescriptionExpiration, "yyyy-MM-dd") : ""));
                    record.setQuestion1((datePrescribed != null ? AppUtil.formatWithPattern(datePrescribed, "yyyy-MM-dd") : ""));
                    // The discontinued date is stored as epoch milliseconds, with 0 meaning that
                    // no date-discontinued element was present.
                    record.setBioDataLastReading((dateEnded != null ? dateEnded.getTimeInMillis() : 0));

                    // A Medication is added only if building the Reading and the Medication both
                    // succeed.
                    Medication medication = new Medication(context, record);
                    prescriptionList.add(medication);
                } catch (Exception e) {
                    // A failure while building one record drops only that thing: it is logged
                    // under the MFC tag and the outer loop moves to the next sibling.
                    Log.e("MFC", "Prescription: ", e);
                }
            }

            // Runs only when AppConfig.DEBUG is set. The logged sync value is the one stored
            // before the save below.
            if (AppConfig.DEBUG) Log.d("MFC", "HealthVault Prescription: " + AppUtil.getStoredIsoDate(context, "com.talmeria.prescriptions.hv.last.sync") + " Records imported: " + prescriptionList.size());

            // The current time becomes the new prescription last-sync value only when includeNew
            // is false, and only after every thing has been parsed. An exception jumps to the
            // catch and leaves the stored value unchanged.
            if (!includeNew) {
                AppUtil.saveCurrentTime(context, "com.talmeria.prescriptions.hv.last.sync");
            }

            // The list is empty when group had no thing children or when every Medication
            // construction failed.
            return prescriptionList;
        } catch (Throwable e) {
            // Any Throwable, including the pull parser's checked XmlPullParserException and
            // IOException, leaves marshal unwrapped through rethrow.
            throw rethrow(e);
        }
    }

    // Rethrows the original exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check and the original throwable propagates as is.
        // The RuntimeException return type lets the caller write throw rethrow(e), so that
        // statement ends the caller's control flow.
        throw (T) thrown;
    }
}
