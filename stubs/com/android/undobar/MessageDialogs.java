// Stand-in for the undo bar library's message helper (com.android.undobar.MessageDialogs): an alias
// of the message bar com.android.a.a_2.
package com.android.undobar;

import android.app.Activity;

import com.android.a.a_2;
import com.android.a.d;

public final class MessageDialogs {

	public static final String ERROR_STYLE = a_2.b;

	public static void show(Activity activity, CharSequence message, d listener, String style) {
		a_2.a(activity, message, listener, style);
	}
}
