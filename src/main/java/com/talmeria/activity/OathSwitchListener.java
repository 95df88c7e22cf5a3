/*
 * Both switches of the account screen share this listener. It tells them apart by view id and
 * reads the new state from the SwitchControl. The Sync switch starts AddServerTask or
 * RemoveServerTask and does not wait for them.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.talmeria.gui.OnCheckedChangeClickListener;
import com.talmeria.gui.SwitchControl;
import com.myfitnesscompanion.R;

/**
 * Active on links an account that is not linked yet (OAuth) and lets Sync be changed; Active off
 * turns Sync off. Sync on subscribes to the provider's notifications, Sync off ends them.
 */
final class OathSwitchListener implements OnCheckedChangeClickListener {

	final ServerOathAccount account;

	OathSwitchListener(ServerOathAccount account) {
		this.account = account;
	}

	@SuppressLint("NewApi")
	@Override
	public final void onCheckedChangeClicked(View v) {
		boolean on = ((SwitchControl) v).isSwitchOn();
		switch (v.getId()) {
		case R.id.server_oath_active_switchcontrol:
			if (!on) {
				account.syncSwitch.setSwitchEnabled(false);
			} else if (!account.active) {
				account.startAuthentication();
			} else {
				account.syncSwitch.setSwitchEnabled(true);
			}
			break;
		case R.id.server_oath_sync_switchcontrol:
			AsyncTask<Object, Object, Boolean> task = on ? new AddServerTask(account) : new RemoveServerTask(account);
			// From Honeycomb on, execute() runs tasks one at a time, so the thread pool keeps this
			// task from queuing behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.execute();
			break;
		}
	}
}
