/*
 * Dispatches taps on the user profile screen's controls by view id. The name opens a text dialog,
 * units and gender open single-choice dialogs, height opens a two-number picker, weight a number
 * picker and birthday a date picker. Each dialog except the date picker gets the tapped view's id,
 * and each is seeded from UserProfile's profile or its controls. All are shown through its
 * fragmentManager, and unlisted ids do nothing.
 */
package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.DatePickerFragment;
import com.talmeria.gui.EditTextDialog;
import com.talmeria.gui.NumberPickerDialog;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.talmeria.gui.TwoNumberPickerDialog;
import com.myfitnesscompanion.R;

final class ProfileItemClickListener implements OnTextControlClickListener {
	final UserProfile profile;

	ProfileItemClickListener(UserProfile profile) {
		this.profile = profile;
	}

	@Override
	public final void onTextControlClick(View v) {
		String unitlabel;
		String[] items;
		
		switch (v.getId()) {
		case R.id.user_profile_username_editcontrol:
			// The header and the current text come from the username control itself, not from the
			// profile object.
			new EditTextDialog(v.getId(), profile.usernameControl.getHeader(), profile.usernameControl.getInput()).show(profile.fragmentManager, "fragment_edit_name");
			break;
		case R.id.user_profile_units_editcontrol:
			items = new String[] { profile.getString(R.string.metric),profile.getString(R.string.imperial) };
			// The value of getUnits is the selected index into {metric, imperial}. The
			// height and weight labels use the same 0/non-zero rule.
			new SingleChoiceDialogFragment(v.getId(), profile.getString(R.string.select), items, profile.profile.getUnits()).show(profile.fragmentManager, "fragment_select");
			break;
		case R.id.user_profile_gender_editcontrol:
			items = new String[] { profile.getString(R.string.gender_male),profile.getString(R.string.gender_female) };
			// getGender is passed in the same position as getUnits above, against the list {male,
			// female}.
			new SingleChoiceDialogFragment(v.getId(), profile.getString(R.string.select), items, profile.profile.getGender()).show(profile.fragmentManager, "fragment_select");
			break;
		case R.id.user_profile_height_editcontrol:
			switch (profile.profile.getUnits()) {
			case 0:
				items = new String[] { profile.getString(R.string.unit_meter), profile.getString(R.string.unit_centimeters) };
				break;

			default:
				items = new String[] { profile.getString(R.string.unit_feet), profile.getString(R.string.unit_inches) };
				break;
			}
			// The two labels depend only on whether getUnits is 0, as in the monitor settings
			// screen.
			new TwoNumberPickerDialog(v.getId(), profile.getString(R.string.user_general_height), items, profile.profile.getHeight()).show(profile.fragmentManager, "fragment_two_numberpicker");
			break;
		case R.id.user_profile_weight_editcontrol:
			unitlabel = profile.profile.getUnits() == 0 ? profile.getString(R.string.unit_kg) : profile.getString(R.string.unit_lbs);
			// The weight range stays 1..500 in both kg and lbs; the bounds do not change with the
			// unit.
			new NumberPickerDialog(v.getId(), profile.getString(R.string.weight), unitlabel, profile.profile.getWeight(), 1.0, 500.0).show(profile.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.user_profile_birthday_editcontrol:
			// For a new profile 0 is passed instead of reading getBirthDate. Unlike the other
			// dialogs, this one receives no view id.
			new DatePickerFragment(profile.newProfile?0:profile.profile.getBirthDate().getTimeInMillis()).show(profile.fragmentManager, "datePicker");
			break;
		}
	}
}
