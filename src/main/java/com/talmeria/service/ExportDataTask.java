/*
 * Background task that uploads a person's not-yet-uploaded readings to two configured servers,
 * first server 2 and then server 3. It skips all work when no person id is stored or the device is
 * offline. Server 2 readings are exported one at a time with a broadcast per result, while server
 * 3 readings are handed as one list to ReadingUploadTask. When the task ends, whatever the result,
 * it sets the service's initialized flag and broadcasts import completion.
 */
package com.talmeria.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.at;
import com.google.analytics.tracking.android.bd;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.Reading;
import com.talmeria.fitbit.ReadingUploadTask;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.Iterator;
import java.util.List;

final class ExportDataTask extends AsyncTask {

	private Context context;
	/**
	 * Reassigned for each server, so it holds only the list of the server being processed.
	 */
	private List<Reading> readings;
	final HealthCenterService service;

	public ExportDataTask(HealthCenterService service) {
		super();
		this.service = service;
		this.context = service.getApplicationContext();
	}

	private Boolean exportReadings() {
		try {
			int personId = this.service.dataStore.getPersonId();
			// A person id of zero or less means no person is stored, so nothing is uploaded.
			if(personId <= 0) {
				return Boolean.valueOf(false);
			}

			if(!AppUtil.isConnectedToInternet(this.context)) {
				return Boolean.valueOf(false);
			}

			// Server 2: HealthVault
			PatientRecord server;
			server = this.service.dataStore.getServer2(2);
			// Server 2 needs an active, auto-sync entry plus a premium or gold license or a valid
			// trial.
			if(server.isActive() && server.isAutoSync() && (AppConfig.premiumLicense || AppConfig.goldLicense || AppUtil.isTrialValid(this.context))) {
				this.readings = this.service.dataStore.getNotUploadedReadings2(personId, 2);
				String result;
				if(this.readings.size() == 0) {
					if(AppConfig.debugLogging) {
						Log.d("MFC", "HealthCenterService: HealthVault: No readings to upload");
					}
				} else {
					if(AppConfig.debugLogging) {
						Log.d("MFC", "HealthCenterService: HealthVault:  Readings to be uploaded: " + this.readings.size());
					}

					// Readings are exported only after initHealthVault succeeds; otherwise a
					// single not-authenticated broadcast replaces the per-reading ones.
					if(HealthCenterService.initHealthVault(this.service)) {
						this.service.tracker.a (at.a ("Server", "Export", "HealthVault", Long.valueOf((long)this.readings.size())).a());
						Iterator<Reading> iterator = this.readings.iterator();

						while(iterator.hasNext()) {
							Reading reading = iterator.next();
							// Each reading is exported and reported on its own, so three readings
							// give three uploaded or not-uploaded broadcasts, and one failure does
							// not stop the rest.
							boolean uploaded = this.service.licenseStore.exportRecord(this.service.healthVault, this.service.healthRecord, reading);
							if(uploaded) {
								result = "com.talmeria.action.reading.uploaded";
							} else {
								result = "com.talmeria.action.reading.notuploaded";
							}

							HealthCenterService.broadcastAction(this.context, result);
						}
					} else {
						if(AppConfig.debugLogging) {
							Log.e("MFC", "HealthCenterService: HealthVault: User not authenticated");
						}

						HealthCenterService.broadcastAction(this.context, "com.talmeria.server.user.not.authenticated");
					}
				}
			}

			// Server 3: Fitbit
			server = this.service.dataStore.getServer2(3);
			// Unlike server 2, a gold license alone does not enable this server; premium or a
			// valid trial is required.
			if(server.isActive() && server.isAutoSync() && (AppConfig.premiumLicense || AppUtil.isTrialValid(this.context))) {
				this.readings = this.service.dataStore.getNotUploadedReadings2(personId, 3);
				if(this.readings.size() == 0) {
					if(AppConfig.debugLogging) {
						Log.d("MFC", "HealthCenterService: FitBit: no readings to upload");
					}
				} else {
					if(AppConfig.debugLogging) {
						Log.d("MFC", "HealthCenterService: FitBit: Readings to be uploaded: " + this.readings.size());
					}

					// The upload runs as a separate task, so a true result here means only that
					// the upload was started.
					this.service.tracker.a (at.a ("Server", "Export", "Fitbit", Long.valueOf((long)this.readings.size())).a());
					(new ReadingUploadTask(this.context, this.readings)).execute(new Void[0]);
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole export; server 3 is skipped if the failure happened
			// during server 2.
			this.service.tracker.a (at.a((new bd(this.context, null)).a ("HealthCenterService-ExportDataTask-doInBackground: " + e.getStackTrace(), e), Boolean.valueOf(false)).a());
			if(AppConfig.debugLogging) {
				Log.e("MFC", "HealthCenterService: ExportDataTask: broadcastreceiver: ", e);
			}
			return Boolean.valueOf(false);
		}

		return Boolean.valueOf(true);
	}

	@Override
	protected final Object doInBackground(Object ... params) {
		return this.exportReadings();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Runs whether the export returned true or false, re-enabling the connectivity-triggered
		// export in ActionReceiver.
		this.service.initialized = true;
		this.context.sendBroadcast(new Intent ("com.talmeria.action.import.completed"));
	}

	@Override
	protected final void onPreExecute() {
	}
}
