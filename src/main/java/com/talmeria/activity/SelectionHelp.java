/*
 * Shows a list of five help video titles, with a one-time welcome dialog. onCreate resolves the
 * titles once, and onResume puts them into the list, shows the dialog while the FirstTimeHelp
 * preference is true or unset, and attaches SelectionHelpItemListener to the rows. playVideo opens
 * a video id, first with the YouTube app scheme and then with a web URL.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.service.MFCService;
import com.myfitnesscompanion.R;

/**
 * This activity presents a list of help videos.
 */
public class SelectionHelp extends SherlockListActivity {
	private String[] videoNames;
	private ActionBar actionBar;

	/**
	 * Plays the video in the YouTube app, or in the browser if that fails.
	 */
	void playVideo(String videoId) {
		// If startActivity throws, for example ActivityNotFoundException when nothing handles the
		// vnd.youtube scheme, the catch opens the YouTube web page for the same id. An exception
		// from that second call is not caught.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
			intent.putExtra("VIDEO_ID", videoId);
			intent.putExtra("force_fullscreen", true);
			startActivity(intent);
		} catch (Exception ex) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);

		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.setting_help);

		// The array order fixes list positions 0 to 4.
		videoNames = new String[] { getString(R.string.video_firsttime), getString(R.string.video_monitor_setup), getString(R.string.video_healthvault_setup), getString(R.string.video_forad15_setup),
				getString(R.string.video_and_setup) };
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppUtil.updateLocale2(this);

		AppConfig.MAIN_ACTIVITY = SelectionHelp.class;
		startService(new Intent(this, MFCService.class));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.sherlock_spinner_dropdown_item, videoNames);
		setListAdapter(adapter);

		// First time help message
		SharedPreferences preference = getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE);
		// The default is true, so the dialog appears on every resume until something stores false
		// under FirstTimeHelp.
		boolean firsttime = preference.getBoolean("FirstTimeHelp", true);
		if (firsttime == true) {
			new AlertDialog.Builder(this).setTitle("myFitnessCompanion").setIcon(R.drawable.logo_mfc).setMessage(getString(R.string.firsttime_message))
					.setPositiveButton(getString(R.string.ok), new SelectionHelpPrefsListener(this)).show();
		}

		// Listen for clicks on the video list
		this.getListView().setOnItemClickListener(new SelectionHelpItemListener(this));
	}
}
