/*
 * Gets a GCM registration id in the background through playServicesHelper, keeps it as
 * start.savedKey and stores it with AppUtil. Any failure is sent to analytics and logged.
 * doInBackground returns true or false, but onPostExecute ignores the value, so the broadcast is
 * the only outward sign that registration has finished.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.util.AppUtil;

/**
 * Registers for GCM in the background and always broadcasts "com.talmeria.register.gcm" afterwards.
 */
final class GcmRegisterTask extends AsyncTask {
    final Start start;

    private GcmRegisterTask(Start start) {
        super();
        this.start = start;
    }

    GcmRegisterTask(Start start, byte ignored) {
        this(start);
    }

    private Boolean registerWithGcm() {
        try {
            // The helper is created once and kept on Start, so later runs reuse it.
            if (start.playServicesHelper == null) {
                start.playServicesHelper = com.google.android.gms.b.a_2.a(start);
            }
            start.savedKey = start.playServicesHelper.a("YOUR_GCM_SENDER_ID");
            AppUtil.storeGcmRegistrationId(start.context, start.savedKey);
            return true;
        } catch (Exception e) {
            start.tracker.send(MapBuilder.createException(new StandardExceptionParser(start, null)
                    .getDescription("Start-RegisterWithGoogleCloudTask-doInBackground: " + e.getMessage(), e), false).build());
            Log.e("MFC", "Error :" + e.getMessage());
            return false;
        } finally {
            // Sent from finally, on the background thread, after the success or failure path has
            // run.
            Intent mintent = new Intent("com.talmeria.register.gcm");
            start.sendBroadcast(mintent);
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return registerWithGcm();
    }

    /**
     * The Boolean result is not used.
     */
    @Override
    protected final void onPostExecute(Object msg) {
    }
}
