// Stand-in for the message bar library's helper (com.android.ui.DialogHelper): an alias of the
// message bar com.android.a.a_2.
package com.android.ui;

import android.app.Activity;

import com.android.a.a_2;
import com.android.a.d;

public final class DialogHelper {

	public static final String DIALOG_TYPE_ERROR = a_2.b;

	public static void showError(Activity activity, CharSequence message, d listener, String style) {
		a_2.a(activity, message, listener, style);
	}
}
