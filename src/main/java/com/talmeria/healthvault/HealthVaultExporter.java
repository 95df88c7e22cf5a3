/*
 * Turns a stored Reading into HealthVault XML, sends it, and then records the outcome on the
 * reading. exportRecord is the entry point. It switches on the reading's monitor id, converts the
 * stored strings and units into the values each record class takes, calls that class's toXml, and
 * passes the result to uploadXml, which wraps it in a PutThings request. Prescriptions go through
 * uploadMedication, which calls updateXml instead when a matching HealthVault entry and its
 * version stamp are found. The shared instance keeps one Context and one DataStore, used for
 * string resources, for toasts and for saving the server flags after each export.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Exports records to HealthVault.
 */
public final class HealthVaultExporter {
    
	/**
	 * Context captured when the instance is first built; every method below uses it for string and
	 * array resources, and the upload methods also use it for toasts.
	 */
	private Context context = null;
	/**
	 * DataStore taken from the same Context; used only to persist the reading's server flags from
	 * exportRecord.
	 */
	private DataStore dataManager = null;

    /**
     * Process-wide instance, created lazily by getInstance.
     */
    private static HealthVaultExporter instance = null;

    private HealthVaultExporter(Context context) {
        this.context = context;
        this.dataManager = DataStore.getInstance(context);
    }
    
    /**
     * Returns the shared exporter and creates it on the first call. A Context passed on any later
     * call is ignored, because the first one stays in use for the life of the instance.
     */
    public static HealthVaultExporter getInstance(Context context) {
        if (instance == null) {
            instance = new HealthVaultExporter(context);
        }
        return instance;
    }
    
    /**
     * Build the generic note text.
     * @param mr Measurement record
     */
    private String buildNoteText(Reading mr) {
        // Fills the shared note template: the token 991 becomes the general category label picked
        // by the reading's category index, and 992 becomes the general remark label picked by its
        // remark index. 993 is filled below. String.replace swaps every occurrence, so a token
        // that repeats in the template is filled each time.
        String note = context.getString(R.string.microsoft_note)
    	        .replace("991", AppUtil.getArrayItem(context, R.array.category_general, mr.getCategory()))
    	        .replace("992", AppUtil.getArrayItem(context, R.array.remarks_general, mr.getRemark()));
        
        // When unfiled remarks are switched on, the user's free-text note is withheld and the
        // fixed unfiled-remarks string takes its place.
        if (!AppConfig.unfiledRemarks) {
            note = note.replace("993", mr.getNote());
        }
        else {
            note = note.replace("993", context.getString(R.string.remarks_unfiled));
        }
        
        return note;
    }

    /**
     * Creates a new thing in user's HealthVault.
     */
    @SuppressWarnings("all")
    private boolean uploadXml(HealthVaultService service, Record person, String typeId, String xml, String debugTag) {
        
        // Sends one new item of the given type and returns true only when the request completes
        // without an exception. The xml argument is placed inside data-xml exactly as given, so it
        // must already be well-formed and escaped. The type id goes into type-id, and debugTag
        // only labels log lines.
        boolean uploaded = false;
        StringBuilder sb = new StringBuilder();

        try {
            // Both objects are needed to build the request template. If either is null, the user
            // sees the not-authenticated toast, no request is built, and the method returns false.
            if (service == null || person == null) {
                AppUtil.broadcastToast(context, context.getString(R.string.healthvault_user_not_authenticated));
                return uploaded;
            }

            // The template is bound to this person's id and record id, so the item is written to
            // that record.
            SimpleRequestTemplate template = new SimpleRequestTemplate(service.getConnection(), person.getPersonId(), person.getId());

            // Request body shape: info > thing > type-id, data-xml. The builder is declared
            // outside the try so that the catch block can log whatever part of the body was built.
            sb.append("<info>").append("<thing>").append("<type-id>").append(typeId).append("</type-id>").append("<data-xml>").append(xml).append("</data-xml>")
                    .append("</thing>").append("</info>");

            Request request = new Request();
            request.setMethodName("PutThings");
            request.setInfo(sb.toString());

            // Any failure reported by the service arrives as an exception and jumps to the catch,
            // which leaves uploaded false.
            template.makeRequest(request);
          
            if (AppConfig.debug) {
                Log.d("MFC", debugTag + " uploaded to HealthVault: Person: " + person.getName());
            }

            uploaded = true;
        }
        catch (Exception e) {
            // Logs the stack trace, the tag and the XML body that was being sent. The body is
            // empty if the failure came before it was built, for example while creating the
            // template.
            Log.e("MFC", "HealthVaultExport: uploadXML: ", e);
            Log.e("MFC", "============================================");
            Log.e("MFC", debugTag + " NOT uploaded!: " + e.getMessage());
            Log.e("MFC", debugTag + " XML\n" + sb.toString());
            Log.e("MFC", "============================================");
        }
        
        return uploaded;
    }
    
    /**
     * Updates a thing in user's HealthVault account.
     */
    @SuppressWarnings("all")
    private boolean updateXml(HealthVaultService service, Record person, String typeId, String versionStamp, String thingId, String xml, String debugTag) {
        
        // Same PutThings call as uploadXml, except that the thing also carries a thing-id with a
        // version-stamp attribute, so the request names an existing item. Returns true only when
        // no exception is thrown. A null service or person shows the toast and returns false.
        boolean updated = false;
        StringBuilder sb = new StringBuilder();

        try {
            if (service == null || person == null) {
                AppUtil.broadcastToast(context, context.getString(R.string.healthvault_user_not_authenticated));
                return updated;
            }

            SimpleRequestTemplate template = new SimpleRequestTemplate(service.getConnection(), person.getPersonId(), person.getId());

            // Body shape: info > thing > thing-id (version stamp as an attribute, id as text),
            // type-id, data-xml.
            sb	.append("<info>")
            	.append("<thing>")
            	.append("<thing-id version-stamp=\"").append(versionStamp).append("\">").append(thingId).append("</thing-id>")
            	.append("<type-id>").append(typeId).append("</type-id>")
            	.append("<data-xml>").append(xml).append("</data-xml>")
                .append("</thing>")
                .append("</info>");

            Request request = new Request();
            request.setMethodName("PutThings");
            request.setInfo(sb.toString());

            template.makeRequest(request);

            if (AppConfig.debug) {
                Log.d("MFC", debugTag + " update: " + person.getName());
            }

            updated = true;
        }
        catch (Exception e) {
            // Unlike uploadXml, only the exception message is logged here, with no stack trace or
            // request body.
            Log.e("MFC", "HealthVaultExport: updateXML: " + e.getMessage());
        }
        
        return updated;
    }
    
    /**
     * Uploads a prescription record, updating the matching HealthVault
     * entry when one is found.
     */
    private boolean uploadMedication(HealthVaultService service, Record person, Reading mr) {
        
        // Sends a prescription as a Medication item. A non-empty answer12 on the local reading
        // triggers a lookup of the person's remote medications. If one matches, its own answer12
        // is used as the version stamp for an update. With no answer12, or no remote match, a new
        // item is uploaded.
        boolean uploaded = false;

        // Built once and reused by whichever of update or upload runs.
        Medication medication = new Medication(context, mr);

        // Record already carries a HealthVault version stamp
        if (mr.getAnswer12() != null && mr.getAnswer12().length() > 0) {
            // Full fetch of the person's medications. An empty list leaves versionStamp null,
            // which leads to a fresh upload.
            List<Medication> hvMedications = Medication.fetchMedications(context, service, person, true);
            String versionStamp = null;
            
            for (Medication med : hvMedications) {
                // Matches on external id, ignoring case, and stops at the first match. The stamp
                // sent is the one read back from the service, not the one stored on the local
                // reading.
                if (med.getEntry().getExternalId().equalsIgnoreCase(mr.getExternalId())) {
                    versionStamp = med.getEntry().getAnswer12();
                    break;
                }
            }
            
            // Update entry if exists
            if (versionStamp != null) {
                // The reading's external id is sent as the thing-id.
                uploaded = updateXml(service, person, Medication.TYPE_ID, versionStamp, mr.getExternalId(), medication.toXml(), "Medication");
            }
            else {
                uploaded = uploadXml(service, person, Medication.TYPE_ID, medication.toXml(), "Medication");
            }
        }
        // Upload new entry
        else {
            uploaded = uploadXml(service, person, Medication.TYPE_ID, medication.toXml(), "Medication");
        }
        
        return uploaded;
    }
 
    // ====================================================================
    // Exporting records
    // ====================================================================

    /**
     * Generic method for exporting a measurement record.
     */
    public final boolean exportRecord(HealthVaultService service, Record person, Reading mr) {
        
        // Exports one reading and returns whether it counts as sent. The monitor id picks the
        // record type, and each case reads the fields that type uses, builds the record and
        // uploads it. For handled types, the HealthVault flag is set from the result only while
        // the HealthVault target is active, and the flags are saved either way.
        boolean uploaded = false;
        int recordType = mr.getMonitorId();
        String xml = null;
        String path = "";
        Calendar cal = null;

        double fDataValue = 0;
        double fDataSource = 0;
        
        // The reading's date and time, reused by every record built below, including the second,
        // waist record.
        cal = mr.getDateTime();
        
        switch (recordType) {
            // =========================================================
            // Weight
            // =========================================================
            case 0:

                // The value as entered stays in fDataValue. fDataSource receives the convertWeight
                // result for the stored unit and unit 0, which the case label below marks as
                // kilograms.
                fDataValue = AppUtil.stringToDouble(mr.getReading1());
                
                switch (mr.getUnit1()) {
                    case 1:
                        fDataSource = AppUtil.convertWeight(
                                1,
                                0, 
                                fDataValue);
                        path = context.getString(R.string.unit_lbs);
                        break;
                        
                    case 2:
                        fDataSource = AppUtil.convertWeight(
                                2,
                                0, 
                                fDataValue);
                        path = context.getString(R.string.unit_st);
                        break;
                        
                    // KG
                    case 0:
                        fDataSource = fDataValue;
                        path = context.getString(R.string.unit_kg);
                        break;

                    // An unknown unit leaves fDataSource at 0 and path empty, and the record is
                    // still built and sent with those values.
                    default:
                        break;
                }

                // Passed in order: the converted value, the value as entered, its unit label, the
                // user's note and the filled note template.
                WeightRecord wtRecord = new WeightRecord(
                        cal, 
                        fDataSource, 
                        fDataValue, 
                        path, 
                        mr.getNote(), buildNoteText(mr));
                xml = wtRecord.toXml();
                uploaded = uploadXml(service, person, WeightRecord.typeId, xml, "Weight");

                // Upload waist circumference
                fDataSource = AppUtil.stringToDouble(mr.getReading19());
                
                // A waist of zero or less, or a failed weight upload, sends no second record.
                if (uploaded && fDataSource > 0) {
                    // The waist unit follows the weight unit: unit 0 is treated as centimetres,
                    // and units 1 and 2 as inches.
                    switch(mr.getUnit1()) {
                        // CM
                        case 0:
                            // Centimetres to metres: a waist of 85 gives 0.85.
                            fDataValue = AppUtil.roundToHundredths(fDataSource * 0.01);
                            path = context.getString(R.string.unit_centimeters);
                            break;

                        case 1:
                        case 2:
                            // Inches to metres: 34 gives 34 × 0.0254 = 0.8636, which
                            // roundToHundredths then reduces to two decimals.
                            fDataValue = AppUtil.roundToHundredths(fDataSource * 0.0254);
                            path = context.getString(R.string.unit_inches);
                            break;

                        // Any other unit sends a value of 0. path is still empty here, because the
                        // weight switch above fell to its default for the same unit.
                        default:
                            fDataValue = 0;
                            break;
                    }
                
                    String tag = context.getString(R.string.weight_waist_circumference);
                    // Here the metre value comes first and the entered value second, because
                    // fDataSource now holds the entered waist and fDataValue the converted one.
                    WaistRecord waistRecord = new WaistRecord(
                        cal, 
                        fDataValue, 
                        fDataSource,
                        path,
                        tag);

                    xml = waistRecord.toXml();
                    // The return value and the exported flag follow the weight upload, so a
                    // successful weight is not sent again on a later attempt.
                    uploadXml(service, person, WaistRecord.typeId, xml, "BodyDimension");
                }
                
                break;

                // ====================================================
                // Blood pressure
                // ====================================================
            case 1:
                
                // Systolic and diastolic come from readings 3 and 4, and pulse from reading 2.
                // Only the two pressures pass through convertPressure with the stored unit and
                // unit 0; pulse is sent as stored.
                int systolic = (int)AppUtil.stringToInt(mr.getReading3());
                int diastolic = (int)AppUtil.stringToInt(mr.getReading4());
                int pulse = (int)AppUtil.stringToInt(mr.getReading2());
                
                systolic = (int) AppUtil.convertPressure(mr.getUnit1(),
                        0,
                        systolic);

                diastolic = (int) AppUtil.convertPressure(mr.getUnit1(),
                        0, 
                        diastolic);
                
                BloodPressureRecord bpRecord = new BloodPressureRecord(
                        cal, systolic, diastolic, pulse, mr.getNote(),
                        buildNoteText(mr));
                xml = bpRecord.toXml();
                uploaded = uploadXml(service, person, BloodPressureRecord.typeId, xml, "Blood Pressure");
                break;

                // ====================================================
                // Blood glucose
                // ====================================================
            case 2:

                fDataValue = 0;
                fDataSource = AppUtil.stringToDouble(mr.getReading1()); // mmol/L

                // The roles are the reverse of the weight case: fDataSource keeps the entered
                // value and fDataValue gets the converted one. Unit 1 goes through convertGlucose
                // and is labelled mg/dL, unit 0 is copied unchanged, and any other unit leaves
                // fDataValue at 0 and path empty.
                switch (mr.getUnit1()) {
                    case 1:
                        fDataValue = AppUtil.convertGlucose(1, 0, fDataSource, false);
                        path = context.getString(R.string.unit_mgdl);
                        break;

                        // mmol/L
                    case 0:
                        fDataValue = fDataSource;
                        path = context.getString(R.string.unit_mmoll);
                        break;

                    default:
                        break;
                }

                // The category label comes from the list for monitor 2, and its numeric index is
                // sent as the tag.
                String category = AppUtil.getCategoryName(context, 2, mr.getCategory());
                String tag = Integer.toString(mr.getCategory());
                // A sample-type value that parses to 0 means plasma; any other number means whole
                // blood.
                String sampleType = (AppUtil.stringToInt(mr.getReading16()) == 0) ? context
                        .getString(R.string.bloodglucose_type_plasma) : context
                        .getString(R.string.bloodglucose_type_wholeblood);

                // Built inline rather than with buildNoteText. Token 991 takes the glucose
                // category label, and 993 always takes the user's note, so the unfiled-remarks
                // setting does not change glucose notes.
                String note = context.getString(R.string.microsoft_note);
                note = note.replace("991", category);
                note = note.replace("992", AppUtil.getArrayItem(context, R.array.remarks_general, mr.getRemark()));
                note = note.replace("993", mr.getNote());

                BloodGlucoseReading bgRecord = new BloodGlucoseReading(
                        cal, fDataValue, fDataSource, path, category, tag,
                        mr.getNote(), note, sampleType);
                xml = bgRecord.toXml();
                uploaded = uploadXml(service, person, BloodGlucoseReading.BLOOD_GLUCOSE_TYPE_ID, xml, "Blood glucose");
                break;

                // ====================================================
                // Blood oxygen (SpO2)
                // ====================================================
            case 3:
                // Stored as a percentage and sent as a fraction: 97 becomes 0.97.
                fDataValue = (AppUtil.stringToDouble(mr.getReading1())) / 100;
                // pulse and note are declared in earlier cases. A switch block is one scope, so
                // later cases assign them without redeclaring, and wrapping an earlier case in
                // braces would stop this from compiling.
                pulse = (int)AppUtil.stringToInt(mr.getReading2());
                
                note = buildNoteText(mr);
                
                OxygenRecord oxyRecord = new OxygenRecord(context, cal, fDataValue, pulse, mr.getNote(), note);
                xml = oxyRecord.toXml();
                uploaded = uploadXml(service, person, OxygenRecord.typeId, xml, "Sp02");
                break;

                // ====================================================
                // Heart rate
                // ====================================================
            case 4:
                pulse = (int)AppUtil.stringToInt(mr.getReading2());
                note = buildNoteText(mr);
                HeartRateEntry hr = new HeartRateEntry(cal, pulse, mr.getNote(), note);
                xml = hr.toXml();
                uploaded = uploadXml(service, person, HeartRateEntry.typeId, xml, "Heart rate");
                break;

                // ====================================================
                // Temperature
                // ====================================================
            case 5:
                fDataValue = AppUtil.stringToDouble(mr.getReading1());
                // Unit 0 sends the literal Celcius label and every other unit sends the Fahrenheit
                // label; the value is sent unconverted.
                path = (mr.getUnit1() == 0) ? "Celcius" : "Fahrenheit";
                note = buildNoteText(mr);
                TemperatureRecord tmpRecord = new TemperatureRecord(cal, fDataValue, path, mr.getNote(), note, context.getString(R.string.monitor_temperature));
                xml = tmpRecord.toXml();
                uploaded = uploadXml(service, person, TemperatureRecord.typeId, xml, "Temperature");
                break;

                // ====================================================
                // Respiration
                // ====================================================
            case 6:
                // The respiration rate is read from reading 3, not reading 1.
                fDataValue = AppUtil.stringToDouble(mr.getReading3());
                note = buildNoteText(mr);
                RespirationRecord rRecord = new RespirationRecord(cal, fDataValue, mr.getNote(), note, context.getString(R.string.monitor_respiration), context.getString(R.string.unit_speak_respiration)); 
                xml = rRecord.toXml();
                uploaded = uploadXml(service, person, RespirationRecord.TYPE_ID, xml, "Respiration");
                break;

                // ====================================================
                // Cholesterol
                // ====================================================
            case 7:

                double cholesterol = 0;
                double hdl = 0;
                double ldl = 0;
                double tgl = 0;
                
                double cholesterolSource = 0;
                double hdlSource = 0;
                double ldlSource = 0;
                double tglSource = 0;
                
                double conversionDivider = 0;
                String unitName = "";
                String unitPath = "";

                cholesterol = AppUtil.stringToDouble(mr.getReading1());
                hdl = AppUtil.stringToDouble(mr.getReading2());
                ldl = AppUtil.stringToDouble(mr.getReading3());
                tgl = AppUtil.stringToDouble(mr.getReading4());
                
                // Four values are read in the stored unit. For unit 1 the originals go to the
                // Source variables and the main ones are converted; for unit 0 both hold the same
                // numbers. Any other unit zeroes the main values and leaves the unit name and path
                // empty.
                switch (mr.getUnit1()) {
                    // mg/dL
                    case 1:
                        // Total cholesterol, HDL and LDL share one divisor: 200 mg/dL / 38.6598 ≈
                        // 5.17.
                        conversionDivider = 38.6598;
                        cholesterolSource = cholesterol;
                        cholesterol = cholesterol / conversionDivider;
                        hdlSource = hdl;
                        hdl = hdl / conversionDivider;
                        ldlSource = ldl;
                        ldl = ldl / conversionDivider;
                        tglSource = tgl;
                        // Triglycerides use their own divisor: 150 / 88.57 ≈ 1.69.
                        tgl = tgl / 88.57;
                        unitName = "mg/dL";
                        unitPath = "mg-per-dl";
                        break;

                    // mmol/L
                    case 0:
                        cholesterolSource = cholesterol;
                        hdlSource = hdl;
                        ldlSource = ldl;
                        tglSource = tgl;
                        unitName = "mmol/L";
                        unitPath = "mmol-per-l";
                        break;

                    // Unknown unit: source values only
                    default:
                        cholesterolSource = cholesterol;
                        cholesterol = 0;
                        hdlSource = hdl;
                        hdl = 0;
                        ldlSource = ldl;
                        ldl = 0;
                        tglSource = tgl;
                        tgl = 0;
                        break;
                }

                note = buildNoteText(mr);

                CholesterolRecord chol = new CholesterolRecord(cal, cholesterol, cholesterolSource, hdl, hdlSource, ldl, ldlSource, tgl,
                                tglSource, unitName, unitPath, mr.getNote(), note);
                xml = chol.toXml();
                uploaded = uploadXml(service, person, CholesterolRecord.cholesterolTypeId, xml, "Cholesterol");
                break;
                
                // Asthma
            case 8:
                // Peak flow is divided by 60 and rounded: 420 becomes 7.0 and 450 becomes 7.5.
                double pef = AppUtil.roundToHundredths(AppUtil.stringToDouble(mr.getReading1()) / 60.0);
                double fev1 = AppUtil.stringToDouble(mr.getReading2());
                double fev6 = AppUtil.stringToDouble(mr.getReading3());
                
                // Asthma readings use their own template. 991 is the symptom category, 992 the
                // trigger picked by the remark index, and 993 the medication picked by reading 7,
                // so the user's note travels only as the separate note argument.
                note = context.getString(R.string.microsoft_note_asthma);
                note = note.replace("991", AppUtil.getArrayItem(context, R.array.category_asthma_symptoms, mr.getCategory()));
                note = note.replace("992", AppUtil.getArrayItem(context, R.array.asthma_trigger_array, mr.getRemark()));
                note = note.replace("993", AppUtil.getArrayItem(context, R.array.asthma_medication_array, AppUtil.stringToInt(mr.getReading7())));
                
                PeakFlowUpload pfRecord = new PeakFlowUpload(cal, pef, fev1, fev6, mr.getNote(), note);
                xml = pfRecord.toXml();
                uploaded = uploadXml(service, person, PeakFlowUpload.TYPE_ID, xml, "PeakFlow");
                break;
                
                // Exercise session
            case 9:
                String activityName = mr.getNote();
                
                String excercise_code = mr.getAnswer4();

                int distance = 0;
                double distance_miles = 0;
                double time = 0;
                String unit = "";
                int hearterAvg = 0;
                int hearterMin = 0;
                int hearterMax = 0;
                int steps = 0;
                double speedAvg = 0;
                double speedMax = 0;
                double calories = 0;
                
                // Unit 0 labels distance and speed in kilometres; any other unit labels them in
                // miles.
                unit = (mr.getUnit1() == 0) ? context.getString(R.string.unit_km) : context.getString(R.string.unit_mile);

                distance_miles = AppUtil.stringToDouble(mr.getReading17());
                // The entered distance is sent as-is in distance_miles, whatever its unit, and
                // again as whole metres from distanceToMeters.
                distance = AppUtil.distanceToMeters(mr.getUnit1(), distance_miles);

                // The duration text is parsed to seconds, then turned into minutes at one decimal:
                // 1845 s gives 30.75 before rounding.
                time = AppUtil.roundDecimals(AppUtil.parseDurationSeconds(mr.getReading16()) / 60.0, 1);

                speedAvg = AppUtil.stringToDouble(mr.getReading13());
                hearterAvg = (int) AppUtil.stringToInt(mr.getReading4());
                // For exercise, maximum and minimum heart rate are stored as the second and third
                // values, and average speed as the thirteenth.
                hearterMin = (int) AppUtil.stringToInt(mr.getReading3());
                hearterMax = (int) AppUtil.stringToInt(mr.getReading2());
                steps = (int) AppUtil.stringToInt(mr.getReading15());
                speedMax = AppUtil.stringToDouble(mr.getReading11());
                // Calories are read as a double but cast to int when the record is built, which
                // drops any fraction: 350.9 sends 350.
                calories = AppUtil.stringToDouble(mr.getReading1());

                String speedUnit = (mr.getUnit1() == 0) ? context.getString(R.string.unit_kmh) : context.getString(R.string.unit_mph);

                String exerciseNotes = mr.getAnswer3();

                // The user's note is passed twice, as the activity name and again in the fourth
                // argument. The exercise code comes from answer 4, and the free-text notes come
                // from answer 3.
                ExerciseRecord eRecord = new ExerciseRecord(
                        cal,
                        activityName,
                        excercise_code,
                        activityName,
                        distance,
                        unit,
                        distance_miles,
                        time,
                        hearterAvg,
                        hearterMax,
                        hearterMin,
                        steps,
                        (int) calories,
                        speedMax,
                        speedAvg,
                        speedUnit,
                        exerciseNotes);
                
                xml = eRecord.toXml();
                uploaded = uploadXml(service, person, ExerciseRecord.typeId, xml, "Exercise");
                break;
                
                // Intra ocular pressure
            case 10:
                fDataValue = AppUtil.stringToDouble(mr.getReading1());
                
                note = buildNoteText(mr);
                
                // The unit label is fixed at mmHg, and the value is sent as stored.
                IopRecord iop = new IopRecord(cal, fDataValue, "mmHg", mr.getNote(), note, context.getString(R.string.monitor_iop));
                xml = iop.toXml();
                uploaded = uploadXml(service, person, IopRecord.typeId, xml, "IOP");
                break;
                
                // Stool
            case 12:
                // The consistency label comes from the monitor-12 category list, and the volume
                // comes from the shared stool volume list indexed by remark. No note template is
                // used here.
                String consistency = AppUtil.getCategoryName(context, 12, mr.getCategory());
                String volume = AppUtil.getArrayItem(context, R.array.stool_volume, mr.getRemark());
                String exerciseNote = mr.getNote();
                
                StoolRecord stool = new StoolRecord(context, cal, consistency, volume, exerciseNote);
                xml = stool.toXml();
                uploaded = uploadXml(service, person, StoolRecord.typeId, xml, "Stool");
                break;
	        

            // Insulin injections
            case 14:
                
                String insulinName = mr.getQuestion1();
                // The stored dose is read at two scales. units is the value divided by 100 at two
                // decimals, and unitsDisplay is the raw value at one decimal, so a stored 850
                // yields 8.5 and 850 respectively.
                String units = AppUtil.doubleToStringRounded(AppUtil.stringToDouble(mr.getReading1()) / 100, 2);
                String unitsDisplay = AppUtil.doubleToStringRounded(AppUtil.stringToDouble(mr.getReading1()), 1);
                
                // Carbohydrates from reading 2 are inserted into this text as stored, followed by
                // the gram unit label.
                note = context.getString(R.string.carbs) + ": " + mr.getReading2() + " " + context.getString(R.string.unit_gram);
                String noteTxt = buildNoteText(mr);
                
                InsulinRecord insulin = new InsulinRecord(context, cal, insulinName, units, unitsDisplay, note, mr.getNote(), noteTxt);
                xml = insulin.toXml();
                uploaded = uploadXml(service, person, InsulinRecord.INSULIN_TYPE_ID, xml, "Insulin Injection");
                break;
                
            // Dietary intake
            case 15:
                FoodIntakeRecord foodRecord = new FoodIntakeRecord(context, mr);
                xml = foodRecord.toXml();
                uploaded = uploadXml(service, person, FoodIntakeRecord.foodTypeId, xml, "Dietary Intake");
                break;

            // Ostomy
            case 17:
                
                fDataValue = AppUtil.stringToDouble(mr.getReading1());
                // The ostomy unit index picks the unit label. The upload receives 0 only when that
                // label equals the millilitre string, ignoring case, and 1 otherwise.
                String output = AppUtil.getArrayItem(context, R.array.units_ostomy, mr.getUnit1());
                String bag = AppUtil.getCategoryName(context, 17, mr.getCategory());
                String description = AppUtil.getArrayItem(context, R.array.stool_volume, mr.getRemark());
                String ostomyNote = mr.getNote();
                
                int unitIndex = (output.equalsIgnoreCase(context.getString(R.string.unit_ml))) ? 0 : 1;
                
                OstomyUpload ostomy = new OstomyUpload(context, cal, fDataValue, unitIndex, bag, description, ostomyNote);
                xml = ostomy.toXml();
                uploaded = uploadXml(service, person, OstomyUpload.TYPE_ID, xml, "Ostomy");
                break;

            // HbA1c
            case 18:
                String hba1cNote = mr.getNote();
                String hba1cTags = mr.getAssessment();
                // Stored times 100: 650 is sent as 6.5. The tags come from the assessment field.
                double hba1c = AppUtil.stringToDouble(mr.getReading2()) / 100;
                HbA1cEntry hba1cEntry = new HbA1cEntry(cal, hba1c, hba1cNote, hba1cTags);
                xml = hba1cEntry.toXml();
                uploaded = uploadXml(service, person, HbA1cEntry.typeId, xml, "HbA1c");
                break;
	        
            // Medication
            case 19:
                // With medication switched off nothing is sent, yet the result is true, so the
                // reading is flagged as exported below whenever the target is active.
                if (AppConfig.medicationEnabled) {
                    MedicationUpload medUpload = new MedicationUpload(context, mr);
                    xml = medUpload.toXml();
                    uploaded = uploadXml(service, person, MedicationUpload.TYPE_ID, xml, "Medication");
                }
                else {
                    uploaded = true;
                }
                break;

            // Prescription
            case 30:
                // Prescriptions take the lookup-then-update path in uploadMedication. When
                // medication is disabled they count as exported, the same as case 19.
                if (AppConfig.medicationEnabled) {
                    uploaded = uploadMedication(service, person, mr);
                }
                else {
                    uploaded = true;
                }
                break;
                
            default:
                // Monitor ids without a case are flagged as sent and saved immediately, and the
                // method returns true without the active-target check used below.
                mr.setServerHealthVault(true);
                this.dataManager.updateReadingServerFlags(mr);
                return true;
        }
        
        // Store the upload result when the HealthVault target is active
        if (DataStore.getServer2(2).isActive()) {
            // When the target is inactive the flag keeps its previous value, but the save that
            // follows still runs.
            mr.setServerHealthVault(uploaded);
        }
        
        // Update the database flag
        this.dataManager.updateReadingServerFlags(mr);
        
        // The return value reflects the upload even when the stored flag was left unchanged.
        return uploaded;
    }
}
