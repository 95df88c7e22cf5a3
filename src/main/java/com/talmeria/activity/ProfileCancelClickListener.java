/*
 * Empty DialogInterface.OnClickListener: whatever button index arrives, onClick returns without
 * touching the dialog or the stored profile.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Does nothing. The profile reference is stored but not read.
 */
final class ProfileCancelClickListener implements DialogInterface.OnClickListener {
final UserProfile profile;

ProfileCancelClickListener(UserProfile profile) {
	this.profile = profile;
}

@Override
public final void onClick(DialogInterface dialog, int which) {
	// do nothing
}

}
