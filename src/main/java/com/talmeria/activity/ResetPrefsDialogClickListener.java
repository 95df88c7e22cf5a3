/*
 * Dialog button handler for Start that writes to MyFitnessCompanionPrefs, the same preferences
 * file that FirstTimeDialogClickListener writes its flag to.
 */
package com.talmeria.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.talmeria.util.AppConfig;

/**
 * Clears the useGoogleServicesKey flag, then moves startup to state 12.
 */
final class ResetPrefsDialogClickListener implements DialogInterface.OnClickListener {
    final Start start;

    ResetPrefsDialogClickListener(Start start) {
        this.start = start;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = start.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppConfig.useGoogleServicesKey, false);
        // commit writes synchronously, so the flag is already cleared when handleState(12) runs.
        editor.commit();
        start.handleState(12);
    }
}
