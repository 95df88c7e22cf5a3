/*
 * Supplies the fourteen pages of the premium pager and their tab icons. The page count comes from
 * titles.length, so titles, icons and the cases in PremiumPageFragment.onCreate must all stay the
 * same length. getIconResId indexes icons directly, while getPageTitle wraps the position with a
 * modulo.
 */
package com.talmeria.activity.premium;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.myfitnesscompanion.R;
import com.viewpagerindicator.IconPagerAdapter;

/**
 * Provides the titles and pages in the {@link PremiumAdvantages}.
 * 
 */
final class PremiumPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	/**
	 * Every title is a single space, so the tabs show icons with blank text.
	 */
	protected static final String[] titles = new String[] { " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };
	private int pageCount = titles.length;

	private static final int[] icons = new int[] { R.drawable.ad_mfc, R.drawable.ad_healthvault, R.drawable.ad_multiuser, R.drawable.ad_reminder,
			R.drawable.ad_continuous_recording, R.drawable.ad_hrz, R.drawable.ad_graphics, R.drawable.ad_audiocoach, R.drawable.ad_excel,
			R.drawable.ad_share, R.drawable.ad_fitbit, R.drawable.ad_withings, R.drawable.ad_fatsecret, R.drawable.ad_noads };

	/**
	 * Constructor
	 */
	public PremiumPagerAdapter(FragmentManager fragmentManager) {

		super(fragmentManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getIconResId(int index) {
		return icons[index];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {

		return pageCount;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Fragment getItem(int position) {

		// FragmentPagerAdapter calls this only when no fragment exists yet for the position, and
		// each such call builds a new page.
		return new PremiumPageFragment(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CharSequence getPageTitle(int position) {

		// The modulo keeps the index in range; for example, position 15 maps to titles[1].
		return titles[position % titles.length];
	}

}
