// Stand-in for Google Play services' obfuscated availability check (com.google.android.gms.common,
// no registry serves it as a plain jar). Play services are not usable here: the check always
// answers 9 (the installed services are invalid), which Start answers with its "no Google Play"
// dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class a_2 {

	private a_2() {
	}

	/** The availability status: 0 is available; this stand-in always gives 9 (invalid). */
	public static int a(Context context) {
		return 9;
	}

	/** Whether the user can act on the status: true for every status but 0. */
	public static boolean b(int status) {
		// Every nonzero status counts here, while Play services count only a few, such as a
		// missing or outdated install.
		return status != 0;
	}

	/** A plain dialog that says Play services are not available. */
	public static Dialog a(int status, Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (status " + status + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
