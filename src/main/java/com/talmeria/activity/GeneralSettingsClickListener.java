/*
 * Each of the three handled controls opens a SingleChoiceDialogFragment with the tag
 * fragment_select. It carries a title from a string resource, one of the name arrays held by
 * settings, and that array's current index as the preselected entry. Taps from any other view id
 * are ignored.
 */
package com.talmeria.activity;

import android.view.View;

import com.myfitnesscompanion.R;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;

/**
 * Opens the choice list of the tapped SettingGeneral control; the pick comes back in
 * SettingGeneral.onSelectDialogClick under the control's id.
 */
final class GeneralSettingsClickListener implements OnTextControlClickListener
{
	final SettingGeneral settings;

	GeneralSettingsClickListener(SettingGeneral settings)
	{
		this.settings = settings;
	}

	@Override
	public final void onTextControlClick(View view)
	{
		switch (view.getId())
		{
			// languageIndex is passed as the preselected position within languageNames.
			case R.id.general_configuration_language_textcontrol:
				new SingleChoiceDialogFragment(view.getId(), settings.getString(R.string.preference_language),
						settings.languageNames, settings.languageIndex).show(settings.fragmentManager, "fragment_select");
				break;

			// Notification choices come from notificationNames, with notificationIndex
			// preselected.
			case R.id.general_configuration_notifications_textcontrol:
				new SingleChoiceDialogFragment(view.getId(), settings.getString(R.string.preference_title_sensor_notification),
						settings.notificationNames, settings.notificationIndex).show(settings.fragmentManager, "fragment_select");
				break;

			// The separator choices come from cvsSeparatorNames, with cvsIndex preselected.
			case R.id.general_configuration_cvs_textcontrol:
				new SingleChoiceDialogFragment(view.getId(), settings.getString(R.string.preference_title_cvsseparators),
						settings.cvsSeparatorNames, settings.cvsIndex).show(settings.fragmentManager, "fragment_select");
				break;
		}
	}
}
