/*
 * Handles the app's service broadcasts inside HealthCenterService, sending each action string to
 * one branch that reads the intent extras and calls a static HealthCenterService helper or starts
 * an import or export task. Processed readings are reported to the tracker and, unless paused,
 * start an ExportDataTask. Connectivity changes and upload requests start an export only while the
 * service's initialized flag is set. ExportDataTask sets that flag back in onPostExecute, so at
 * most one such export runs at a time.
 */
package com.talmeria.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.at;
import com.google.analytics.tracking.android.bd;
import com.google.analytics.tracking.android.v;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class ActionReceiver extends BroadcastReceiver {

	/**
	 * Owning service whose context, tracker, dataStore and initialized flag every branch reads or
	 * changes.
	 */
	final HealthCenterService service;

	ActionReceiver(HealthCenterService service) {
		super();
		this.service = service;
	}

	@Override
	@SuppressLint("NewApi")
	public final void onReceive(Context context, Intent intent) {
		try {
			// Overwritten on every broadcast before any branch runs, so service code that reads
			// context sees the receiver's latest one.
			this.service.context = context;
			String action = intent.getAction();
			if(action.equals("com.talmeria.action.reading.processed")) {
				// The reading extra uses the same key as the action name; a missing extra causes a
				// NullPointerException, which the catch below handles.
				Reading reading = (Reading)intent.getExtras().getSerializable("com.talmeria.action.reading.processed");
				// Test readings are never reported and never start an upload.
				if(!reading.isTest()) {
					this.service.tracker.a (at.a("Reading", "Manual", reading.getMonitorId() + "-" + AppUtil.getArrayItem(context, R.array.monitors, reading.getMonitorId()), (Long)null).a());
					if(!reading.isManual()) {
						this.service.tracker.a (at.a("Reading", "Sensor", reading.getSensorId() + "-" + this.service.dataStore.getHardwareName(Integer.valueOf(reading.getSensorId())), (Long)null).a());
					}
				}

				// Even a non-test reading starts no export while AppConfig.uploadPaused is set.
				if(!reading.isTest() && !AppConfig.uploadPaused) {
					(new ExportDataTask(this.service)).execute(new Integer[0]);
				}
			} else if((AppConfig.premiumLicense || AppConfig.goldLicense) && action.equals("com.talmeria.register.gcm")) {
				// Reached only while the premium or gold flag is set; otherwise this action
				// matches no later branch and the broadcast is ignored.
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				String androidId = AppUtil.getAndroidId(this.service.getApplicationContext());
				String registrationId = AppUtil.getGcmRegistrationId(this.service.getApplicationContext());
				HealthCenterService.updateGcm(this.service, email, androidId, registrationId);
			} else if(AppConfig.premiumLicense && action.equals("com.talmeria.add.server.notification")) {
				// Add and remove notification requests are handled only with the premium flag;
				// gold alone is not enough.
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				PatientRecord record = (PatientRecord)intent.getExtras().getSerializable("com.talmeria.add.server.notification");
				// The record's server id goes through AppUtil.safeIntToString before being sent.
				HealthCenterService.addNotification(this.service, email, record.getAccountHolder(), AppUtil.safeIntToString(record.getServerId()));
			} else if(AppConfig.premiumLicense && action.equals("com.talmeria.remove.server.notification")) {
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				PatientRecord record = (PatientRecord)intent.getExtras().getSerializable("com.talmeria.remove.server.notification");
				HealthCenterService.removeNotification(this.service, email, record.getAccountHolder(), AppUtil.safeIntToString(record.getServerId()));
			} else if(action.equals("com.talmeria.action.add.customer")) {
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				HealthCenterService.addCustomer(this.service, email);
			} else if(action.equals("com.talmeria.trial.check")) {
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				HealthCenterService.checkTrial(this.service, email);
			} else if(action.equals("com.talmeria.retrieve.licenses")) {
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				String androidId = AppUtil.getAndroidId(this.service.getApplicationContext());
				HealthCenterService.checkLicense(this.service, email, androidId);
			} else if(action.equals("com.talmeria.add.licenses")) {
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				// Each license extra is read with getSerializable and cast to String, so a value
				// of another type throws ClassCastException into the catch below.
				String orderId = (String)intent.getExtras().getSerializable("com.talmeria.license.orderid");
				String status = (String)intent.getExtras().getSerializable("com.talmeria.license.status");
				String origin = (String)intent.getExtras().getSerializable("com.talmeria.license.origin");
				String startDate = (String)intent.getExtras().getSerializable("com.talmeria.license.startdate");
				String endDate = (String)intent.getExtras().getSerializable("com.talmeria.license.enddate");
				String amount = (String)intent.getExtras().getSerializable("com.talmeria.license.amount");
				HealthCenterService.addLicense(this.service, email, orderId, status, origin, startDate, endDate, amount);
			} else if(action.equals("com.talmeria.update.expiry.date")) {
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				String orderId = (String)intent.getExtras().getSerializable("com.talmeria.license.orderid");
				String startDate = intent.getExtras().getString("com.talmeria.license.startdate");
				// Bundle.getInt returns 0 when the recurrence extra is absent, so a missing value
				// is passed on as 0.
				int recurrence = intent.getExtras().getInt("com.talmeria.license.recurrence");
				HealthCenterService.updateExpiryDate(this.service, email, orderId, startDate, recurrence);
			} else if(action.equals("com.talmeria.action.validate.device")) {
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				String androidId = AppUtil.getAndroidId(this.service.getApplicationContext());
				String deviceInfo = AppUtil.getDeviceInfo();
				String versionName = AppUtil.getAppVersionName(this.service.getApplicationContext());
				String registrationId = AppUtil.getGcmRegistrationId(this.service.getApplicationContext());
				HealthCenterService.validateDevice(this.service, email, androidId, deviceInfo, versionName, registrationId);
			} else if(action.equals("com.talmeria.retrieve.license.holder")) {
				String orderId = (String)intent.getExtras().getSerializable("com.talmeria.license.orderid");
				HealthCenterService.getLicenseHolder(this.service, orderId);
			} else if(action.equals("com.talmeria.action.remove.all.devices")) {
				String email = AppUtil.getAccountEmail(this.service.getApplicationContext());
				HealthCenterService.deleteAllDevices(this.service, email);
			} else if(action.equals("com.talmeria.action.import")) {
				PatientRecord record = (PatientRecord)intent.getExtras().getSerializable("com.talmeria.action.import");
				// An absent monitor extra becomes 0; the value is passed as the single Integer
				// parameter of ImportDataTask.
				int monitor = intent.getExtras().getInt("com.talmeria.activity.monitor");
				(new ImportDataTask(this.service, record)).execute(new Integer[]{Integer.valueOf(monitor)});
			} else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE") || action.equals("com.talmeria.action.upload.data")) {
				// A connectivity change and an explicit upload request are handled the same way,
				// and nothing happens while offline.
				if(AppUtil.isConnectedToInternet(context)) {
					// The flag is cleared before the task starts, so later events cannot start a
					// second export until ExportDataTask.onPostExecute sets it to true again.
					if(this.service.initialized) {
						this.service.initialized = false;
						(new ExportDataTask(this.service)).execute(new Integer[0]);
					}

					v.a().c();
				}
			}
		} catch (Exception e) {
			// Any exception from a branch ends here; it is reported and logged but not rethrown,
			// so the receiver keeps handling later broadcasts.
			this.service.tracker.a (at.a((new bd(this.service, null)).a ("HealthCenterService-onReceive: " + e.getStackTrace(), e), Boolean.valueOf(false)).a());
			Log.e("MFC", "HealthCenterService: onReceive", e);
		}
	}
}
