/*
 * Dialog button handler that sends Start back to state 11, the same state
 * FirstTimeDialogClickListener moves to, on any click.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

final class RetryDialogClickListener implements DialogInterface.OnClickListener {
    final Start start;

    RetryDialogClickListener(Start start) {
        this.start = start;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        start.handleState(11);
    }
}
