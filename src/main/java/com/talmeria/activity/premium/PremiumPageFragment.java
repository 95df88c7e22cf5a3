/*
 * Builds one page of the premium pager. In onCreate, the position given by PremiumPagerAdapter
 * selects a title, a description and an icon. onCreateView then lays these out in code as a
 * vertical stack of title, icon and description. Because onCreate fills the fields that
 * onCreateView reads, each page shows whatever the switch chose for its position.
 */
package com.talmeria.activity.premium;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.myfitnesscompanion.R;

/**
 * A fragment that contains a title and description, corresponding to a premium
 * feature that the end-user can buy.
 */
@SuppressLint("ValidFragment")
public final class PremiumPageFragment extends Fragment {

	/**
	 * The position arrives only through this constructor; PremiumPagerAdapter.getItem creates each
	 * page with its index.
	 */
	@SuppressLint("ValidFragment")
	public PremiumPageFragment(int position) {
		this.position = position;
	}

	/** Title of the page */
	private String title = "Title";
	/** Blurb of the page */
	private String blurb = "Blurb";
	/**
	 * Icon for the page
	 */
	private int iconRes = R.drawable.ad_mfc;

	/** The position of the page */
	private int position;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Positions 0 to 13 match the fourteen entries in PremiumPagerAdapter, and each case reads
		// a title and a blurb string and picks a drawable. Any other position keeps the default
		// icon and shows the number itself as title and blurb, for example "14".
		switch (position) {
		case 0:
			title = getActivity().getString(R.string.premium_go);
			blurb = getActivity().getString(R.string.premium_go_blurb);
			iconRes = R.drawable.premium_myfitnesscompanion;
			break;
		case 1:
			// getResources() and getActivity().getString() read the same resources, since the
			// fragment is already attached when onCreate runs.
			title = getResources().getString(R.string.premium_healthVault);
			blurb = getResources().getString(R.string.premium_healthVault_blurb);
			iconRes = R.drawable.premium_healthvault;
			break;
		case 2:
			title = getActivity().getString(R.string.premium_multiuser);
			blurb = getActivity().getString(R.string.premium_multiuser_blurb);
			iconRes = R.drawable.premium_multiuser;
			break;
		case 3:
			title = getActivity().getString(R.string.premium_reminders);
			blurb = getActivity().getString(R.string.premium_reminders_blurb);
			iconRes = R.drawable.premium_reminders;
			break;
		case 4:
			title = getActivity().getString(R.string.premium_recording);
			blurb = getActivity().getString(R.string.premium_recording_blurb);
			iconRes = R.drawable.premium_recording;
			break;
		case 5:
			title = getActivity().getString(R.string.premium_hrz);
			blurb = getActivity().getString(R.string.premium_hrz_blurb);
			iconRes = R.drawable.premium_hrz;
			break;
		case 6:
			title = getActivity().getString(R.string.premium_graphics);
			blurb = getActivity().getString(R.string.premium_graphics_blurb);
			iconRes = R.drawable.premium_charts;
			break;
		case 7:
			title = getActivity().getString(R.string.premium_coach);
			blurb = getActivity().getString(R.string.premium_coach_blurb);
			iconRes = R.drawable.premium_coach;
			break;
		case 8:
			title = getActivity().getString(R.string.premium_export);
			blurb = getActivity().getString(R.string.premium_export_blurb);
			iconRes = R.drawable.premium_reports;
			break;
		case 9:
			title = getActivity().getString(R.string.premium_share);
			blurb = getActivity().getString(R.string.premium_share_blurb);
			iconRes = R.drawable.premium_share;
			break;
		case 10:
			title = getActivity().getString(R.string.premium_fibit);
			blurb = getActivity().getString(R.string.premium_fitbit_blurb);
			iconRes = R.drawable.premium_fitbit;
			break;
		case 11:
			title = getActivity().getString(R.string.premium_withings);
			blurb = getActivity().getString(R.string.premium_withings_blurb);
			iconRes = R.drawable.premium_withings;
			break;
		case 12:
			title = getActivity().getString(R.string.premium_fatsecret);
			blurb = getActivity().getString(R.string.premium_fatsecret_blurb);
			iconRes = R.drawable.premium_fatsecret;
			break;
		case 13:
			title = getActivity().getString(R.string.premium_adfree);
			blurb = getActivity().getString(R.string.premium_adfree_blurb);
			iconRes = R.drawable.premium_noads;
			break;
		default:
			title = Integer.toString(position);
			blurb = Integer.toString(position);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Set the page title
		TextView titleView = new TextView(getActivity());
		// Every view is built in code instead of inflated from a layout, so all styling for the
		// page is set here.
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		// setTextAppearance copies only text attributes from the style, so gravity and padding are
		// set separately.
		titleView.setTextAppearance(getActivity(), R.style.MFC_BoldFont3);
		titleView.setText(title);
		// Padding values are in pixels, not density-independent units.
		titleView.setPadding(10, 10, 10, 10);

		// Set the page blurb
		TextView blurbView = new TextView(getActivity());
		blurbView.setGravity(Gravity.CENTER_HORIZONTAL);
		blurbView.setText(blurb);
		blurbView.setPadding(5, 5, 5, 5);

		ImageView imageView = new ImageView(getActivity());
		// The icon is set as the background, so with wrap-content parameters the view takes the
		// drawable's own size.
		imageView.setBackgroundResource(iconRes);

		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Centers the icon horizontally within the vertical LinearLayout.
		imageParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(imageParams);

		// Set the container
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		layout.setPadding(5, 5, 5, 5);
		// Children are stacked from the top in the order they are added: title, icon, blurb.
		layout.setGravity(Gravity.TOP);
		layout.addView(titleView);
		layout.addView(imageView);
		layout.addView(blurbView);

		return layout;
	}
}
