package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;

import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;
import com.myfitnesscompanion.R;

/**
 * This class prepares a non-continuous reading (ostomy) for saving and broadcasts that to whomever is listening. The
 * caller should get the instance and call recordReading() upon receiving a new reading.
 */
public final class OstomyRecorder {
    private static Context context;

    private static OstomyRecorder instance = null;

    /**
     * Spoken unit from the latest call. Unit code 0 is spoken as ml and any other code as oz.
     */
    private String assessmentUnit;

    private DataStore dataStore;

    private Reading reading;

    private Speaker speech;

    private OstomyRecorder(Context context) {
        // Static, and set only on the first getInstance call, so the first context is kept.
        OstomyRecorder.context = context;
        dataStore = DataStore.getInstance(context);
        speech = Speaker.getInstance(context);
    }

    public static OstomyRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new OstomyRecorder(context);
        }
        return instance;
    }

    private static void broadcastReading(Reading reading) {
        // broadcast the processed reading to the app
        Intent intent = new Intent();
        intent.setAction("com.talmeria.action.reading.processed");
        intent.putExtra("com.talmeria.action.reading.processed", reading);
        context.sendBroadcast(intent);
    }

    public final void recordReading(Reading reading) {
        // get the monitor definition (17: ostomy) to determine if it is activated
        MeasurementType monitorDef = dataStore.getMonitor2(17);
        if (!monitorDef.isActive()) {
            String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitorDef.getMonitorId());
            AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
        } else {
            this.reading = Reading.copyOf(reading);

            // The raw value is stored and spoken as received, with no rounding.
            final String assessmentOptions = this.reading.getReading1();
            final double assessmentValue = AppUtil.stringToDouble(assessmentOptions);

            // spoken unit depends on the selected measurement unit (ml/oz)
            assessmentUnit = monitorDef.getUnit1() == 0 ? context.getString(R.string.unit_speak_ml) : context
                    .getString(R.string.unit_speak_oz);

            // store the selected unit
            this.reading.setUnit1(monitorDef.getUnit1());
            this.reading.setMonitorId(17);
            this.reading.setAnswer2(this.reading.isManual() ? context.getString(R.string.measurement_is_manual) : context
                    .getString(R.string.measurement_is_automatic));
            // give the assessment a name to save it
            this.reading.setAssessment(context.getString(R.string.ostomy_assessment));

            // Test readings already have unit, classification and completion set, but are neither
            // saved nor spoken.
            if (this.reading.isTest()) {
                // test reading. update the ui and dont go forward
                AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));
                broadcastReading(this.reading);
            } else {
                // save the reading
                boolean saved = dataStore.putReadingAndSave(this.reading);
                // Alarm id is 99999000 plus monitor id 17.
                AppUtil.removeAlarm(context, 99999017);
                AppUtil.showToast(context, saved ? context.getString(R.string.measurement_succesfully_recorded) : context
                        .getString(R.string.measurement_not_recorded));

                if (monitorDef.getStatus() == 5) {
                    // clear missed measurement status
                    monitorDef.setStatus(6);
                    dataStore.putMonitor(monitorDef, true);
                }

                if (monitorDef.isVoiceActivated()) {
                    // speak the your x is y statement.
                    String statement = context.getString(R.string.ostomy_speak_yourostomy_fda).replace("991", this.reading.getReading1());
                    // 991 becomes the stored value and 992 the spoken unit name chosen above.
                    statement = statement.replace("992", assessmentUnit);
                    speech.speak(statement);
                }
                // broadcast the processed reading to the app
                broadcastReading(this.reading);
            }
        }
    }
}
