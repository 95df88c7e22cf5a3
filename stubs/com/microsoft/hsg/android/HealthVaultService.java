// Stand-in for the HealthVault SDK's HealthVaultService (com.microsoft.hsg.android), written for this project from its callers.
// The HealthVault platform can't be reached: connect succeeds once the service and shell URLs are
// set, the authorised people list holds one person with one record, and the connection answers
// from an in-memory store (com.microsoft.hsg.Connection).
package com.microsoft.hsg.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.hsg.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The application's link to HealthVault, one per application. */
public class HealthVaultService {

	public enum ConnectionStatus {
		NotConnected, Connected
	}

	private static HealthVaultService instance;

	private final Context appContext;
	private final HealthVaultSettings settings = new HealthVaultSettings(this);
	private final Connection connection = new Connection();
	private volatile ConnectionStatus status = ConnectionStatus.NotConnected;

	private HealthVaultService(Context appContext) {
		this.appContext = appContext;
	}

	/** Returns the service of this application, made on first use. */
	public static synchronized HealthVaultService initialize(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new HealthVaultService(appContext);
		}
		return instance;
	}

	public HealthVaultSettings getSettings() {
		return settings;
	}

	public ConnectionStatus getConnectionStatus() {
		return status;
	}

	/**
	 * Connects when the service and shell URLs are set. Like a call to the platform it ends later,
	 * on the main thread: the status becomes Connected and OnConnected is called, or onError when
	 * a URL is missing.
	 */
	public void connect(Context context, final HealthVaultInitializationHandler handler) {
		final boolean urlsSet = isSet(settings.serviceUrl) && isSet(settings.shellUrl);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (urlsSet) {
					status = ConnectionStatus.Connected;
					handler.OnConnected();
				} else {
					status = ConnectionStatus.NotConnected;
					handler.onError(new IllegalStateException("HealthVault service URL and shell URL must be set"));
				}
			}
		});
	}

	private static boolean isSet(String value) {
		return value != null && value.length() > 0;
	}

	/** The connection requests go through; null while not connected. */
	public Connection getConnection() {
		return status == ConnectionStatus.Connected ? connection : null;
	}

	/** The people who authorised this application: one person with one record. */
	public List<PersonInfo> getAuthorizedPeopleList() {
		if (status != ConnectionStatus.Connected) {
			throw new IllegalStateException("Not connected to HealthVault");
		}
		String personId = UUID.nameUUIDFromBytes("healthvault-person".getBytes()).toString();
		String recordId = UUID.nameUUIDFromBytes("healthvault-record".getBytes()).toString();
		String name = "HealthVault User";
		List<Record> records = new ArrayList<Record>();
		records.add(new Record(recordId, name, personId));
		List<PersonInfo> people = new ArrayList<PersonInfo>();
		people.add(new PersonInfo(name, records));
		return people;
	}

	/** Drops the connection; connect must be called again. */
	public void reset() {
		status = ConnectionStatus.NotConnected;
	}

	public String getAppId() {
		return settings.masterAppId;
	}
}
