/*
 * Deletes one person's profile in the background behind an indeterminate, cancelable wait dialog.
 * It then closes the profile store, returns RESULT_OK with the person id of the first remaining
 * profile, and finishes UserProfile.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.myfitnesscompanion.R;

final class DeleteDataTask extends AsyncTask {
final UserProfile profile;
ProgressDialog progressDialog;

private DeleteDataTask(UserProfile profile) {
	super();
	this.profile = profile;
}

DeleteDataTask(UserProfile profile, byte ignored) {
	this(profile);
}

@Override
protected final Object doInBackground(Object... params) {
	// params[0] is the person id passed by DeleteConfirmClickListener.
	Integer[] parameters = (Integer[]) params;
	profile.profileStore.deleteProfile2(profile, parameters[0]);
	return null;
}

@Override
protected final void onPostExecute(Object result) {
	super.onPostExecute((Void) result);
	progressDialog.dismiss();
	profile.profileStore.close();
	// The id returned is that of the first entry of getAllProfiles2 after the deletion, read after
	// close().
	profile.setResult(Activity.RESULT_OK, new Intent().putExtra("com.talmeria.personid", profile.profileStore.getAllProfiles2().get(0).getPersonId()));
	profile.finish();
}

@Override
protected final void onPreExecute() {
	super.onPreExecute();
	progressDialog = ProgressDialog.show(profile, profile.getString(R.string.progress_dialog_wait), profile.getString(R.string.progress_dialog_deleting_data), true, true);
}

}
