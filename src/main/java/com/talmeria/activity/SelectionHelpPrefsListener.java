/*
 * Responds to any press on the dialog it is attached to by writing FirstTimeHelp as false into the
 * app's private preferences file. The which argument is ignored, so every button has the same
 * effect.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class SelectionHelpPrefsListener
  implements DialogInterface.OnClickListener {

    final SelectionHelp help;

    /*package*/ SelectionHelpPrefsListener(final SelectionHelp help) {
        super();

        this.help = help;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Do not show the first-time help again
        final SharedPreferences mySharedPreferences = help.getSharedPreferences("MyFitnessCompanionPrefs",
          Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("FirstTimeHelp", false);
        // commit writes the change synchronously before onClick returns.
        editor.commit();
    }
}
