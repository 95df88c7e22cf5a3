/*
 * Opens one of two dialogs, each seeded from SensorConfiguration's current state: the profile list
 * preselects profileIndex, and the edit field starts with macAddress. Both are shown through
 * configuration.fragmentManager, and any other control id opens nothing.
 */
package com.talmeria.activity;

import android.view.View;

import com.myfitnesscompanion.R;
import com.talmeria.gui.EditTextDialog;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;

/**
 * Opens the dialog of the tapped SensorConfiguration control: the profile list comes back in
 * onSelectDialogClick, the typed MAC address in onFinishEditDialog, both under the control's id.
 */
final class SensorConfigClickListener implements OnTextControlClickListener
{
	final SensorConfiguration configuration;

	SensorConfigClickListener(SensorConfiguration configuration)
	{
		this.configuration = configuration;
	}

	@Override
	public final void onTextControlClick(View view)
	{
		switch (view.getId())
		{
			case R.id.sensor_configuration_profile_textcontrol:
				new SingleChoiceDialogFragment(view.getId(), configuration.getString(R.string.setting_user),
						configuration.profiles, configuration.profileIndex).show(configuration.fragmentManager, "fragment_select");
				break;

			// The device-name control edits the MAC address, not deviceName; the dialog title is
			// the sensor_configuration_device text.
			case R.id.sensor_configuration_devicename_textcontrol:
				new EditTextDialog(view.getId(), configuration.getString(R.string.sensor_configuration_device),
						configuration.macAddress).show(configuration.fragmentManager, "fragment_edit");
				break;
		}
	}
}
