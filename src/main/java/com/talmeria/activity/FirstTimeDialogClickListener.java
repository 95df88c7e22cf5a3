/*
 * Dialog button handler that records in MyFitnessCompanionPrefs that the first-run dialog was
 * answered, by setting FirstTime to false, and then moves Start to state 11.
 */
package com.talmeria.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class FirstTimeDialogClickListener implements DialogInterface.OnClickListener {
    final Start start;

    FirstTimeDialogClickListener(Start start) {
        this.start = start;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences settings = start.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FirstTime", false);
        // commit writes synchronously, so the flag is stored before handleState(11) runs.
        editor.commit();
        start.handleState(11);
    }
}
