/*
 * Shows the premium features in a tabbed pager and runs the in-app subscription purchase, monthly
 * or yearly. onCreate starts billing setup. A successful setup queries the inventory through
 * InventoryListener, and the reply to its broadcast arrives in LicenseHolderReceiver, filling
 * orderId and licenseHolder. An upgrade button launches the purchase flow, whose result comes back
 * through onActivityResult into onBillingPurchaseFinished. That method picks the license holder
 * directly or through ShowDialogRunnable's dialog, and onSelectDialogClick then saves the holder
 * and order id, records the purchase and sales figures, and closes the screen.
 */
package com.talmeria.activity.premium;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.util.BillingHelper;
import com.android.vending.billing.util.BillingHelper.OnBillingPurchaseFinishedListener;
import com.android.vending.billing.util.BillingHelper.OnBillingSetupFinishedListener;
import com.android.vending.billing.util.BillingResult;
import com.android.vending.billing.util.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

/**
 * Displays list of advantages to purchasing premium version
 * 
 * 
 */
public class PremiumAdvantages extends SherlockFragmentActivity implements OnBillingPurchaseFinishedListener, OnBillingSetupFinishedListener,
		SingleChoiceListener {

	private ActionBar actionBar;

	/**
	 * Set false only when billing setup fails; onDestroy disposes the helper only while this is
	 * true.
	 */
	private boolean billingReady;
	private PremiumPagerAdapter pagerAdapter;
	private PageIndicator pageIndicator;
	private ViewPager viewPager;
	/**
	 * Last purchase delivered to onBillingPurchaseFinished. onSelectDialogClick reads it, so it
	 * must be set before that method runs.
	 */
	private Purchase purchase;

	private EasyTracker tracker;

	private BroadcastReceiver holderReceiver = new LicenseHolderReceiver(this);
	private BillingHelper billingHelper;

	/**
	 * Account names read once in onCreate; the selectedIndex in onSelectDialogClick indexes this
	 * array.
	 */
	String[] accountNames;
	/**
	 * Starts from the saved preference and may be replaced by LicenseHolderReceiver; a null or
	 * empty value means no holder is known yet.
	 */
	String licenseHolder;
	FragmentManager fragmentManager;
	String orderId;

	/**
	 * Make a note in preferences as to whether the current license needs to be
	 * saved or not.
	 * 
	 * @param show
	 */
	private void saveRenewPreference(final boolean show) {
		// Writes to the same preferences file that onCreate and onSelectDialogClick use.
		SharedPreferences preferences = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("com.talmeria.show.renew.license", show);
		editor.commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Forwarding the result here lets the billing helper finish the purchase flow it launched
		// and call onBillingPurchaseFinished.
		billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBillingPurchaseFinished(BillingResult result, Purchase info) {

		try {

			purchase = info;
			if (result.isFailure()) {
				Log.d("MFC", "Fail: onBillingPurchaseFinished: " + result.getMessage());

				String message = result.getMessage();
				// Only the text before the first period is shown: "Purchase failed. Try again"
				// toasts "Purchase failed", and a message with no period is shown whole.
				int pos = message.indexOf("."); // We only want the first sentence.
				if (pos >= 0) {
					AppUtil.showToast(this, message.substring(0, pos));
				} else {
					AppUtil.showToast(this, message);
				}

				// A failure is tracked only when the helper supplied a purchase.
				if (purchase != null) {
					tracker.send(MapBuilder.createEvent("Subscription", 
							purchase.getSku(), result.getMessage(), Long.valueOf(purchase.getPurchaseState())).build());
				}

			} else {

				if (result.isSuccess()) {

					// ask which account the license belongs to when there is a choice
					if ((licenseHolder == null || licenseHolder.length() == 0) && accountNames.length > 1) {
						// The dialog is a fragment, so it is shown on the UI thread.
						runOnUiThread(new ShowDialogRunnable(this));
					} else if (accountNames.length == 1) {
						// With a single account there is nothing to choose, so index 0 is taken
						// directly, under the same request code the dialog uses.
						onSelectDialogClick(123, 0);
					}

					if (purchase != null) {
						tracker.send(MapBuilder.createEvent("Subscription", 
								purchase.getSku(), result.getMessage(), Long.valueOf(purchase.getPurchaseState())).build());
					}
				}

			}

			// Runs after both failure and success; onDestroy clears the flag again.
			saveRenewPreference(true);

		} catch (Exception ex) {

			// Any exception in handling the purchase is reported to analytics, and the screen is
			// closed.
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("PremiumAdvantages-onBillingPurchaseFinished" + ex.getStackTrace(), ex),
			false).build());

			finish();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBillingSetupFinished(BillingResult result) {

		if (!result.isSuccess()) {
			// Oh noes, there was a problem.
			billingReady = false;
			AppUtil.showToastWithOptions(this, getString(R.string.billing_not_supported), true, true);
			finish();
		} else {
			// we now query the existing subscriptions
			billingHelper.queryInventoryAsync(new InventoryListener(this));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// Set the theme
		this.setTheme(R.style.MFC_Theme);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.premium_advantages);

		fragmentManager = this.getSupportFragmentManager();

		actionBar = getSherlock().getActionBar();

		// Show the up navigation
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The pager adapter supplies one PremiumPageFragment per feature, and the tab indicator
		// follows the pager.
		pagerAdapter = new PremiumPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.upgrade_premium_pager);
		viewPager.setAdapter(pagerAdapter);
		pageIndicator = (TabPageIndicator) findViewById(R.id.upgrade_premium_indicator);
		pageIndicator.setViewPager(viewPager);

		tracker = EasyTracker.getInstance(this);

		// google billing helper
		billingReady = true;
		billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

		// startSetup reports back to onBillingSetupFinished, which either finishes the activity or
		// starts the inventory query.
		billingHelper.startSetup(this);

		SharedPreferences preferences = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE);
		// The holder saved by an earlier purchase is loaded so that onBillingPurchaseFinished can
		// skip the account choice.
		licenseHolder = preferences.getString("com.talmeria.license.holder", null);
		List<String> accounts = AppUtil.getGoogleAccounts(this);
		accountNames = accounts.toArray(new String[0]);

		// Registered here and unregistered in onDestroy, so replies are received only while this
		// activity instance exists.
		registerReceiver(holderReceiver, new IntentFilter("com.talmeria.retrieved.license.holder"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		try {
			// Errors during teardown, including those from dispose or unregistering, are reported
			// to analytics rather than thrown.
			super.onDestroy();

			if (billingHelper != null && billingReady) {
				billingHelper.dispose();
			}
			billingHelper = null;

			unregisterReceiver(holderReceiver);

			// reset the renew-license flag
			saveRenewPreference(false);

		} catch (Exception ex) {

			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("PremiumAdvantages-onDestroy" + ex.getStackTrace(), ex),
			false).build());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSelectDialogClick(int requestCode, int selectedIndex) {

		// A known holder takes precedence, and the chosen index is used only when licenseHolder is
		// null or empty. With accounts {"a","b"}, no holder and index 1, the holder becomes "b".
		licenseHolder = licenseHolder == null || licenseHolder.length() <= 0 ? accountNames[selectedIndex] : licenseHolder;

		SharedPreferences preferences = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("com.talmeria.license.holder", licenseHolder);
		// purchase must be non-null here, because its order id is read without a check.
		editor.putString("com.talmeria.license.orderid", AppUtil.stripAfterDoubleDot(purchase.getOrderId()));
		editor.commit();

		if (AppConfig.debug) {
			Log.w("MFC", "PremiumAdvantages: Add new user account: " + licenseHolder);
		}

		AppUtil.addPurchase(this, licenseHolder, purchase);

		// record price
		String orderId = "";
		String sku = "";
		String category = "";
		double price = 0;

		Purchase i = purchase;
		// Price and category are set only for a purchase in state 0 with a known SKU; otherwise
		// the transaction is sent with an empty order id and a price of 0. A yearly purchase
		// records 29.99 USD under "yearly subscription".
		if (i != null && i.getSku().equalsIgnoreCase("mfc.subscription.monthly.p2") && i.getPurchaseState() == 0) {

			orderId = AppUtil.stripAfterDoubleDot(i.getOrderId());
			sku = i.getSku();
			category = "monthly subscription";
			price = 2.99;
		}

		if (i != null && i.getSku().equalsIgnoreCase("mfc.subscription.yearly.p1") && i.getPurchaseState() == 0) {

			orderId = AppUtil.stripAfterDoubleDot(i.getOrderId());
			sku = i.getSku();
			category = "yearly subscription";
			price = 29.99;
		}

		EasyTracker myTracker = EasyTracker.getInstance(this);

		// The transaction and its single item share orderId, which ties the analytics item to that
		// transaction; tax and shipping are sent as 0.
		myTracker.send(MapBuilder.createTransaction(orderId, "In-app Store", price, 0.0, 0.0, "USD").build());

		String affiliation = category;
		String currency = "USD";
		long quantity = 1;

		myTracker.send(
			MapBuilder.createItem(orderId, affiliation, sku, "Subscription", price, quantity, currency).build());

		AppUtil.showToast(this, getString(R.string.thanks_for_buying));

		finish();
	}

	/**
	 * Handles the purchase action bar's upgrade press
	 * 
	 * @param view
	 */
	public void onUpgradeMonthly(final View view) {

		String androidId;

		try {

			// The device's Android id becomes the developer payload of the purchase.
			androidId = AppUtil.getAndroidId(this);

			// User pressed the "Upgrade" button.
			String payload = androidId;

			// "subs" marks the product as a subscription; the result arrives in
			// onBillingPurchaseFinished by way of onActivityResult.
			billingHelper.launchPurchaseFlow(this, "mfc.subscription.monthly.p2", "subs", this, payload);

		} catch (Exception ex) {

			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("PremiumAdvantages-onUpgradeMonthly" + ex.getStackTrace(), ex),
			false).build());

			Log.e("MFC", "onUpgradeMonthly: ", ex);
		}
	}

	/**
	 * Handles the purchase action bar's upgrade press
	 * 
	 * @param view
	 */
	public void onUpgradeYearly(final View view) {

		String androidId;

		try {

			androidId = AppUtil.getAndroidId(this);

			// User pressed the "Upgrade" button.
			String payload = androidId;

			// Same flow as onUpgradeMonthly, for the yearly SKU.
			billingHelper.launchPurchaseFlow(this, "mfc.subscription.yearly.p1", "subs", this, payload);

		} catch (Exception ex) {

			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("PremiumAdvantages-onUpgradeYearly" + ex.getStackTrace(), ex),
			false).build());

			Log.e("MFC", "onUpgradeYearly: ", ex);
		}
	}
}
