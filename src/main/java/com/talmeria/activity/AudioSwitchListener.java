/*
 * Reacts only when the SwitchControl is switched on; switching it off does nothing here. The
 * cancelable dialog is stored in settings.progressDialog before checkTtsData starts the check, so
 * the later callbacks find it already set.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.view.View;

import com.myfitnesscompanion.R;
import com.talmeria.gui.OnCheckedChangeClickListener;
import com.talmeria.gui.SwitchControl;

/**
 * Turning audio on checks the speech engine's voice data; SettingGeneral then speaks a test
 * sentence (onActivityResult, onInit), which also closes the progress dialog.
 */
final class AudioSwitchListener implements OnCheckedChangeClickListener
{
	final SettingGeneral settings;

	AudioSwitchListener(SettingGeneral settings)
	{
		this.settings = settings;
	}

	@Override
	public final void onCheckedChangeClicked(View parentView)
	{
		if (((SwitchControl) parentView).isSwitchOn())
		{
			settings.progressDialog = ProgressDialog.show(settings, "", settings.getString(R.string.one_moment), true, true);
			settings.checkTtsData();
		}
	}
}
