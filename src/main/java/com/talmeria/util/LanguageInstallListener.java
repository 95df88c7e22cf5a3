/*
 * Dialog button action that opens a market search for the voice data of one language.
 */
package com.talmeria.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app market on a search for the SVOX voice of the given language.
 */
final class LanguageInstallListener implements DialogInterface.OnClickListener {
	private final String language;
	private final Context context;

	LanguageInstallListener(String language, Context context) {
		this.language = language;
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// For language L, the query is "svox L", URL-encoded so that the space and any other
		// special characters survive in the URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode("svox " + language)));
		context.startActivity(intent);
	}
}
