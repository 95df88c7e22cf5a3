/*
 * Copies the switch state into account.active on every click, on or off, so the flag matches the
 * switch after each click.
 */
package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.OnCheckedChangeClickListener;
import com.talmeria.gui.SwitchControl;

/**
 * Keeps the account's active flag in step with the active switch.
 */
final class HvActiveSwitchListener implements OnCheckedChangeClickListener {

	final ServerMicrosoftHVAccount account;

	HvActiveSwitchListener(ServerMicrosoftHVAccount account) {
		this.account = account;
	}

	@Override
	public final void onCheckedChangeClicked(View v) {
		account.active = ((SwitchControl) v).isSwitchOn();
	}
}
