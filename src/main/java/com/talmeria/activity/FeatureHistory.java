/*
 * Shows a fixed what's-new list built once in onCreate, with one SessionSettings object per row
 * handed to FeatureHistoryAdapter. Tapping any row opens PremiumAdvantages, and the home button
 * closes the screen.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.SessionSettings;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

public class FeatureHistory extends SherlockListActivity 
{
	private ActionBar actionBar;

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(FeatureHistory.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setTheme(R.style.MFC_Theme);
		
		super.onCreate(savedInstanceState);

		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.setting_features);

		// Rows are shown in the order they are added here, newest release first.
		List<SessionSettings> sessionList = new ArrayList<SessionSettings>();

		// Only the first entry of each release sets a description. The entries that follow carry
		// just details and a drawable resource id set through setCustomId.
		SessionSettings featureList = new SessionSettings();
		featureList.setDescription(getString(R.string.new_version_3_0_4));
		featureList.setDetails(getString(R.string.new_version_3_0_4_item1));
        featureList.setCustomId(R.drawable.new_feature_medication);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDetails(getString(R.string.new_version_3_0_4_item2));
        featureList.setCustomId(R.drawable.new_feature_mfc);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDetails(getString(R.string.new_version_3_0_4_item4));
        featureList.setCustomId(R.drawable.new_feature_improvement);
		sessionList.add(featureList);

		// This entry uses the item3 string after item4, so the two appear in that order.
		featureList = new SessionSettings();
		featureList.setDetails(getString(R.string.new_version_3_0_4_item3));
        featureList.setCustomId(R.drawable.ad_excel);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDescription(getString(R.string.new_version_3_0_3));
		featureList.setDetails(getString(R.string.new_version_3_0_3_item1));
        featureList.setCustomId(R.drawable.new_feature_mfc);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDetails(getString(R.string.new_version_3_0_3_item2));
        featureList.setCustomId(R.drawable.new_feature_improvement);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		// The same bug-fix string is reused for two releases.
		featureList.setDetails(getString(R.string.new_version_bug_fixes));
        featureList.setCustomId(R.drawable.new_feature_bugfix);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDescription(getString(R.string.new_version_3_0_2));
		featureList.setDetails(getString(R.string.new_version_3_0_2_item1));
        featureList.setCustomId(R.drawable.new_feature_mfc);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDetails(getString(R.string.new_version_bug_fixes));
        featureList.setCustomId(R.drawable.new_feature_bugfix);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDescription(getString(R.string.new_version_3_0_0));
		featureList.setDetails(getString(R.string.new_version_3_0_0_item1));
        featureList.setCustomId(R.drawable.new_feature_mfc);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDetails(getString(R.string.new_version_3_0_0_item2));
		featureList.setCustomId(R.drawable.new_feature_bluetooth);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDetails(getString(R.string.new_version_3_0_0_item3));
        featureList.setCustomId(R.drawable.new_feature_fitbit);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDetails(getString(R.string.new_version_3_0_0_item4));
        featureList.setCustomId(R.drawable.new_feature_withings);
		sessionList.add(featureList);

		featureList = new SessionSettings();
		featureList.setDescription(getString(R.string.new_version_2_3_1));
		featureList.setDetails(getString(R.string.new_version_2_3_1_item1));
        featureList.setCustomId(R.drawable.new_feature_mfc);
		sessionList.add(featureList);

		// The cast holds because sessionList was created as an ArrayList.
		setListAdapter(new FeatureHistoryAdapter(FeatureHistory.this, FeatureHistory.this, (ArrayList<SessionSettings>) sessionList));
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) 
	{
		// position and id are ignored, so every row leads to the same screen.
		startActivity(new Intent(FeatureHistory.this, PremiumAdvantages.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				// finish handles the home button, and super is still called afterwards, as for any
				// other item.
				finish();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		// Recorded on every resume so AppConfig.MAIN_ACTIVITY names this screen while it is in
		// front. MFCService is started afterwards.
		AppConfig.MAIN_ACTIVITY = FeatureHistory.class;
		startService(new Intent(FeatureHistory.this, MFCService.class));
	}
}
