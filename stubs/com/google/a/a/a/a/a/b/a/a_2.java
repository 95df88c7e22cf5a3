// Stand-in for the Google API client's obfuscated Android account credential (com.google.a.a.a.a.a.b.a.a_2), written for this project from its callers.
package com.google.a.a.a.a.a.b.a;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

/** The Google account the Drive is used with, and the intent that picks it. */
public class a_2 {
	private final Context context;
	private final String scope;
	private String accountName;

	public a_2(Context context, String scope) {
		this.context = context;
		// The scope is stored but never read, so no token is ever asked for it.
		this.scope = scope;
	}

	/**
	 * The account picker; its result carries the picked name under
	 * AccountManager.KEY_ACCOUNT_NAME.
	 */
	public Intent a() {
		Account selected = accountName == null ? null : new Account(accountName, "com.google");
		return AccountManager.newChooseAccountIntent(selected, null, new String[] { "com.google" }, null, null, null, null);
	}

	/** Sets the account the Drive calls are made for. */
	public a_2 a(String accountName) {
		this.accountName = accountName;
		return this;
	}

	public String getAccountName() {
		return accountName;
	}

	public Context getContext() {
		return context;
	}
}
