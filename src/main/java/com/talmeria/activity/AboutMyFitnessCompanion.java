/*
 * An About screen that shows the app version, a membership label, a feedback mail link and an
 * underlined disclaimer label. onCreate fills all of these in one pass. The membership label comes
 * from the first AppConfig license flag that is set. onDisclaimer opens the disclaimer text in a
 * dialog. The home button finishes the activity, and a configuration change reapplies the locale
 * through AppUtil.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * <b>Purpose:</b> About screen showing version and membership type.<br>
 */
public class AboutMyFitnessCompanion extends SherlockActivity {

	private ActionBar actionBar;

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// Reapplies the app locale after a configuration change, so strings loaded later follow
		// the chosen language.
		AppUtil.updateLocale2( this );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// The theme has to be set before super.onCreate and setContentView, otherwise the layout
		// inflates without it.
		setTheme( R.style.MFC_Theme );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.about_myfitnesscompanion );

		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled( true );

		TextView tvAbout = ( TextView ) findViewById( R.id.about_mfc_version );
		String version = AppUtil.getAppVersionName( this );
		// The flags are checked in order free, premium, gold, silver, and the first true one wins.
		// If none is set, the label stays empty and the text ends in "()".
		String membershipType = "";
		if ( AppConfig.freeLicense ) {
			membershipType = getString( R.string.membership_free );
		}
		else if ( AppConfig.premiumLicense ) {
			membershipType = getString( R.string.membership_premium );
		}
		else if ( AppConfig.goldLicense ) {
			membershipType = getString( R.string.membership_gold );
		}
		else if ( AppConfig.silverLicense ) {
			membershipType = getString( R.string.membership_silver );
		}
		// For example, version "2.1" with the gold flag set gives the version string, a space,
		// "2.1 (" plus the gold label plus ")".
		tvAbout.setText( getString( R.string.version ) + " " + version + " (" + membershipType + ")" );

		TextView tvEmail = ( TextView ) findViewById( R.id.about_mfc_email );
		tvEmail.setText( Html.fromHtml( "<a href=\"mailto:" + "feedback@support.example" + "\">Send Feedback</a>" ) );
		// Without LinkMovementMethod the anchor produced by Html.fromHtml is drawn but taps on it
		// do nothing.
		tvEmail.setMovementMethod( LinkMovementMethod.getInstance() );

		TextView tvDisclaimer = ( TextView ) findViewById( R.id.about_mfc_disclaimer );
		SpannableString txt = new SpannableString( getString( R.string.disclaimers ) );
		// The underline spans the whole disclaimer string, from index 0 to its length.
		txt.setSpan( new UnderlineSpan(), 0, getString( R.string.disclaimers ).length(), 0 );
		tvDisclaimer.setText( txt );
		tvDisclaimer.setTextColor( Color.rgb( 5, 197, 207 ) );
	}

	/**
	 * <b>Purpose:</b> Show disclaimer pop up.
	 * @param v The clicked view.
	 */
	public void onDisclaimer( View v ) {
		// Shows the disclaimer message with the app logo and a single OK button handled by
		// AboutDismissListener.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setIcon( R.drawable.logo_mfc );
		builder.setMessage( R.string.disclaimer_mfc );
		builder.setTitle( getString( R.string.disclaimers ) );
		builder.setPositiveButton( R.string.ok, new AboutDismissListener( this ) );
		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int itemId = item.getItemId();
		switch ( itemId ) {
			case android.R.id.home: {
				// After finish, control still reaches the super call below.
				finish();
			}
			break;
		}
		return super.onOptionsItemSelected( item );
	}

}
