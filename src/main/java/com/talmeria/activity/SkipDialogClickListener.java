package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Skipping moves startup to state 8 for any button.
 */
final class SkipDialogClickListener implements DialogInterface.OnClickListener {
    final Start start;

    SkipDialogClickListener(Start start) {
        this.start = start;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        start.handleState(8);
    }
}
