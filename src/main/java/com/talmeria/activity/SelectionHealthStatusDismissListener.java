/*
 * Closes the health status selection screen on any dialog button; the which argument is not read.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

final class SelectionHealthStatusDismissListener
  implements DialogInterface.OnClickListener {

    final SelectionHealthStatus activity;

    /*package*/ SelectionHealthStatusDismissListener(final SelectionHealthStatus activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
