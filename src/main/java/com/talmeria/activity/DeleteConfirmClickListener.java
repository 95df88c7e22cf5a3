/*
 * Confirm-button handler of a delete dialog on the UserProfile screen. DeleteDataTask does the
 * deletion, the result and the closing of the screen.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

import com.talmeria.data.PersonProfile;

/**
 * On confirmation, runs DeleteDataTask with this person's getPersonId value.
 */
final class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
final UserProfile profile;
private final PersonProfile personProfile;

DeleteConfirmClickListener(UserProfile profile, PersonProfile personProfile) {
	this.profile = profile;
	this.personProfile = personProfile;
}

@Override
public final void onClick(DialogInterface dialog, int which) {
	// A new task is built on every click because an AsyncTask instance can be executed only once.
	DeleteDataTask deleteDataTask = new DeleteDataTask(profile, (byte) 0);
	deleteDataTask.execute(new Integer[] { personProfile.getPersonId() });
}

}
