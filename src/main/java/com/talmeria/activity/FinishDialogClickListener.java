/*
 * Dialog button handler that finishes the Start activity on any click, whichever button was
 * pressed.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

final class FinishDialogClickListener implements DialogInterface.OnClickListener {
    final Start start;

    FinishDialogClickListener(Start start) {
        this.start = start;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        start.finish();
    }
}
