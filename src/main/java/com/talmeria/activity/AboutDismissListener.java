/*
 * Click handler for a dialog button that takes no action of its own, leaving the dialog to close
 * normally.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

final class AboutDismissListener implements DialogInterface.OnClickListener {

final AboutMyFitnessCompanion activity;

AboutDismissListener(AboutMyFitnessCompanion activity) {
this.activity = activity;
}

@Override
public final void onClick(DialogInterface dialogInterface, int i) {
// nothing to do, the dialog closes itself
}
}
