/*
 * Runs as a sticky background service that turns app broadcasts into license-server requests and
 * turns the server's JSON answers into stored preferences and new broadcasts. onCreate calls
 * initialize, which registers one receiver for every app action and obtains the analytics tracker
 * and the shared data stores. The static request helpers each build a WebServiceTask tied to the
 * service, add form parameters and execute it against one endpoint. handleResponse parses an
 * answer, picks a branch by its action field, writes results to the app's shared preferences and
 * announces them by broadcast. initHealthVault separately connects to HealthVaultService and
 * selects the record stored for server 2.
 */
package com.talmeria.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.healthvault.HealthVaultExporter;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.PersonInfo;
import com.microsoft.hsg.android.Record;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HealthCenterService extends Service {

    /**
     * Every client gets this same binder from onBind, and it is built with this instance, so bound
     * callers reach the running service.
     */
    private final IBinder binder = new HealthCenterBinder(this); /*local binder for connecting to service*/
    /**
     * One receiver object serves every filter registered in initialize, so the single
     * unregisterReceiver call in onDestroy removes all of them together.
     */
    private BroadcastReceiver commandReceiver = new ActionReceiver(this); /*local command receiver*/
    
    Context context;

    /**
     * Set to true only as the last step of initialize, after the receivers, tracker and stores are
     * in place.
     */
    boolean initialized;
    
    /**
     * Assigned by initHealthVault when an authorized record's id equals the record id stored for
     * server 2.
     */
    Record healthRecord;
    HealthVaultService healthVault;
    DataStore dataStore;
    HealthVaultExporter licenseStore;

    /**
     * Null until initialize runs; getLicenseHolder and the error path of handleResponse send
     * events through it, so both need initialize to have run first.
     */
    EasyTracker tracker; /*analytics*/

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        if (AppConfig.DEBUG) Log.d("MFC", "HealthCenterService: onCreate");
        // Initializing in onCreate rather than onStartCommand registers the receivers once per
        // service instance, even when start requests arrive repeatedly.
        initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY makes the system recreate the service after killing it, which runs onCreate
        // and initialize again and so re-registers the receivers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
       // Android drops every filter registered for this receiver in one call, so the many
       // registerReceiver calls need only this one undo.
       unregisterReceiver(commandReceiver);
    }

    /**
     * The tracker must be assigned before any response arrives, because handleResponse reports its
     * failures through it and would fail again if it were null.
     */
    private void initialize(){
        //grab the tracker for google analytics
        tracker = EasyTracker.getInstance(this);

        //register for app level messages
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.register.gcm"));
        // Each filter is registered with the same commandReceiver, so that one receiver sees every
        // listed action and must tell them apart itself.
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.add.server.notification"));
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.remove.server.notification"));
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.action.reading.processed"));

        //server api
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.action.validate.account")); //validate account
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.action.add.customer")); //add customer
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.add.licenses")); //add licenses to account
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.trial.check")); //check if a trial license exists
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.retrieve.licenses")); //get list of licenses
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.retrieve.license.holder")); //get license holder

        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.action.validate.device")); //validate device
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.action.remove.all.devices")); //remove all devices

        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.update.expiry.date"));
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.updated.expiry.date"));

        //health vault api
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.action.upload.data"));
        registerReceiver(commandReceiver, new IntentFilter("com.tmed.action.update.healthstatus.questions"));
        registerReceiver(commandReceiver, new IntentFilter("com.talmeria.action.import"));


        //register receiver for network state changes
        registerReceiver(commandReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        //perform initialization
        dataStore = DataStore.getInstance(getApplicationContext());
        // dataStore must be set before a checkTrial answer arrives, because that branch of
        // handleResponse saves deactivated servers through it.
        licenseStore = HealthVaultExporter.getInstance(getApplicationContext());

        //mark as initialized
        initialized = true;
    }

    /**
     * Sends an intent that carries only the action string and no extras.
     */
    static void broadcastAction(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * A later answer with action addCustomer sets the add-new-customer-once flag to true in
     * handleResponse.
     */
    static void addCustomer(HealthCenterService service, String accountId) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.execute(new String[]{"https://api.example/rest/app/addCustomer"});
    }

    static void checkLicense(HealthCenterService service, String accountId, String deviceId) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.addParameter("deviceid", deviceId);
        task.execute(new String[]{"https://api.example/rest/app/checkLicense"});
    }

    /**
     * An empty registerId is sent as "unknown" so the parameter is never blank; a null registerId
     * throws a NullPointerException before any request is built.
     */
    static void updateGcm(HealthCenterService service, String accountId, String deviceId, String registerId) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.addParameter("deviceid", deviceId);
        task.addParameter("registerid", registerId.length() == 0 ? "unknown" : registerId);
        task.execute(new String[]{"https://api.example/rest/app/updateGCM"});
    }

    /**
     * The recurrence is sent as a decimal string, so 12 becomes "12"; the answer's expires value
     * overwrites the stored license expiry.
     */
    static void updateExpiryDate(HealthCenterService service, String accountId, String orderId, String startDate,
            int recurrence) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.addParameter("orderid", orderId);
        task.addParameter("startdate", startDate);
        task.addParameter("recurrence", Integer.toString(recurrence));
        task.execute(new String[]{"https://api.example/rest/app/updateExpiryDate"});
    }

    /**
     * A validateDevice answer carries expires and code, which handleResponse stores and
     * rebroadcasts.
     */
    static void validateDevice(HealthCenterService service, String accountId, String deviceId, String model,
            String version, String registerId) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.addParameter("deviceid", deviceId);
        task.addParameter("model", model);
        task.addParameter("version", version);
        task.addParameter("registerid", registerId);
        task.execute(new String[]{"https://api.example/rest/app/validateDevice"});
    }

    /**
     * Every value is passed through as the caller gave it; no formatting or checking happens here.
     */
    static void addLicense(HealthCenterService service, String accountId, String orderId, String paymentStatus,
            String origin, String startDate, String endDate, String amount) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.addParameter("orderid", orderId);
        task.addParameter("paymentstatus", paymentStatus);
        task.addParameter("origin", origin);
        task.addParameter("startdate", startDate);
        task.addParameter("enddate", endDate);
        task.addParameter("amount", amount);
        task.execute(new String[]{"https://api.example/rest/app/addLicense"});
    }

    /**
     * The checkTrial answer stores the trial flag and expiry and, when the trial is not valid,
     * deactivates servers 1, 2, 3 and 6.
     */
    static void checkTrial(HealthCenterService service, String accountId) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.execute(new String[]{"https://api.example/rest/app/checkTrial"});
    }

    static void addNotification(HealthCenterService service, String accountId, String userId, String serverId) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.addParameter("userid", userId);
        task.addParameter("serverid", serverId);
        task.execute(new String[]{"https://api.example/rest/app/addNotification"});
    }

    /**
     * An order id shorter than 10 characters, such as a 4-character one, sends no request: only an
     * analytics exception event is recorded, so no retrieved.license.holder broadcast follows.
     */
    static void getLicenseHolder(HealthCenterService service, String orderId) {
        // short order ids are not looked up; only report them
        if (orderId.length() < 10) {
            service.tracker.send(MapBuilder.createException(new StandardExceptionParser(service, null)
                    .getDescription("HealthCenterService-getLicenseHolder: Asking for Gold or Silver license holder", null),
                    false).build());
        } else {
            WebServiceTask task = new WebServiceTask(service);
            task.addParameter("orderid", orderId);
            task.execute(new String[]{"https://api.example/rest/app/getLicenseHolder"});
        }
    }

    static void removeNotification(HealthCenterService service, String accountId, String userId, String serverId) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.addParameter("userid", userId);
        task.addParameter("serverid", serverId);
        task.execute(new String[]{"https://api.example/rest/app/removeNotification"});
    }

    static void deleteAllDevices(HealthCenterService service, String accountId) {
        WebServiceTask task = new WebServiceTask(service);
        task.addParameter("accountid", accountId);
        task.execute(new String[]{"https://api.example/rest/app/deleteAllDevices"});
    }

    // handles the JSON answer of the license server, dispatched by its "action" field
    static void handleResponse(HealthCenterService service, String response) {
        // Any failure inside, such as malformed JSON, a missing key or a wrong value type, lands
        // in the catch block below, which broadcasts a web-server error.
        try {
            JSONObject json = new JSONObject(response);
            // An answer whose action matches none of the branches below is ignored without any
            // broadcast.
            String action = json.getString("action");
            if (action.equalsIgnoreCase("deleteAllDevices")) {
                service.sendBroadcast(new Intent("com.talmeria.action.removed.all.devices"));
            } else if (action.equalsIgnoreCase("validateDevice")) {
                // Both values are read before the switch, so if either key is missing nothing is
                // stored and the error path runs instead.
                long expires = json.getLong("expires");
                int code = json.getInt("code");
                switch (code) {
                    case 101:
                        // Code 101 sets the license version to 0; the expiry and code are still
                        // stored and broadcast after the switch.
                        AppUtil.setLicenseVersion(service, 0);
                        if (AppConfig.DEBUG) {
                            Log.e("MFC", "HealthCenterService: Installed on too many devices");
                        }
                        break;
                    case 104:
                        {
                            // The server's order id is compared with the stored one
                            // case-insensitively, so "ab12" and "AB12" count as equal and trigger
                            // no update.
                            String serverOrder = json.getString("order");
                            String localOrder = service.getSharedPreferences("MyFitnessCompanionPrefs", 0)
                                    .getString("com.talmeria.license.orderid", "");
                            if (!localOrder.equalsIgnoreCase(serverOrder)) {
                                String accountId = AppUtil.getAccountEmail(service.getApplicationContext());
                                // The stored expiry falls back to AppConfig.defaultLicenseExpiry
                                // when none has been saved yet.
                                String endDate = AppUtil.safeLongToString(service.getSharedPreferences("MyFitnessCompanionPrefs", 0)
                                        .getLong("com.talmeria.action.license.expires", AppConfig.defaultLicenseExpiry));
                                WebServiceTask task = new WebServiceTask(service);
                                task.addParameter("accountid", accountId);
                                task.addParameter("enddate", endDate);
                                task.addParameter("origin", "GooglePlay");
                                task.addParameter("orderid", localOrder);
                                // The update sends the local order id and stored expiry, so the
                                // server is told to take the device's values in place of its own.
                                task.execute(new String[]{"https://api.example/rest/app/updateLicense"});
                                // The text "991" in the status message is replaced by the local
                                // order id before the notification is shown.
                                AppUtil.showNotification(service.getApplicationContext(),
                                        service.getString(R.string.license_status_change).replace("991", localOrder));
                            }
                            if (AppConfig.DEBUG) {
                                Log.i("MFC",
                                        "HealthCenterService: Device registered: Order " + serverOrder + " ==> " + localOrder);
                            }
                            break;
                        }
                    case 301:
                        // Like code 101, this sets the license version to 0 and then falls to the
                        // shared storing steps after the switch.
                        AppUtil.setLicenseVersion(service, 0);
                        break;
                    case 401:
                        {
                            SharedPreferences.Editor editor = service.getSharedPreferences("MyFitnessCompanionPrefs", 0)
                                    .edit();
                            // Clearing this flag reverses what a successful addCustomer answer
                            // sets, so the customer is added again by the retry scheduled below.
                            editor.putBoolean("com.talmeria.action.add.new.customer.once", false);
                            editor.commit();
                            if (AppConfig.DEBUG) {
                                Log.e("MFC", "HealthCenterService: User not registered will try again...");
                            }
                            // The retry is scheduled with AppConfig.CUSTOMER_RETRY instead of
                            // adding the customer at once.
                            AppUtil.scheduleAddCustomer(service, AppConfig.CUSTOMER_RETRY, true);
                            break;
                        }
                    default:
                        // Any other code changes nothing here but is still stored and broadcast
                        // below.
                        break;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(expires);
                if (AppConfig.DEBUG) {
                    Log.w("MFC",
                            "HealthCenterService: validate: expires: " + AppUtil.formatDateWithTime(service.getApplicationContext(), calendar)
                            + "   code: " + code);
                }
                // These writes run for every code, so the stored expiry and code always match the
                // latest validateDevice answer.
                SharedPreferences.Editor editor = service.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
                editor.putLong("com.talmeria.action.license.expires", expires);
                editor.putInt("com.talmeria.action.license.code", code);
                editor.commit();
                Intent intent = new Intent("com.talmeria.action.validated.device");
                intent.putExtra("com.talmeria.action.license.code", code);
                // Receivers learn the code from this extra and do not have to read preferences.
                service.sendBroadcast(intent);
            } else if (action.equalsIgnoreCase("addCustomer")) {
                String customerId = json.getString("id");
                SharedPreferences.Editor editor = service.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
                // Marks the customer as added; only a validateDevice code 401 clears it again.
                editor.putBoolean("com.talmeria.action.add.new.customer.once", true);
                editor.commit();
                if (AppConfig.DEBUG) {
                    Log.i("MFC", "HealthCenterService: added or updated customer: " + customerId);
                }
            } else if (action.equalsIgnoreCase("checkTrial")) {
                // The trial flag and expiry are stored whether or not the trial is valid.
                boolean valid = json.getBoolean("valid");
                long expires = json.getLong("expires");
                SharedPreferences.Editor editor = service.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
                editor.putBoolean("com.talmeria.trial.valid", valid);
                editor.putLong("com.talmeria.trial.expires", expires);
                editor.commit();
                if (!valid) {
                    // trial ended: deactivate the servers
                    PatientRecord server1 = DataStore.getServer2(1);
                    server1.setActive(false);
                    service.dataStore.putServer(server1);
                    PatientRecord server2 = DataStore.getServer2(2);
                    server2.setActive(false);
                    service.dataStore.putServer(server2);
                    PatientRecord server3 = DataStore.getServer2(3);
                    server3.setActive(false);
                    service.dataStore.putServer(server3);
                    PatientRecord server6 = DataStore.getServer2(6);
                    server6.setActive(false);
                    service.dataStore.putServer(server6);
                }
                if (AppConfig.DEBUG) {
                    Log.i("MFC", "HealthCenterService: trial valid: " + valid);
                }
            } else if (action.equalsIgnoreCase("checkLicense")) {
                Intent intent = new Intent("com.talmeria.retrieved.licenses");
                // The whole answer is forwarded as a JSON string, leaving its parsing to the
                // receivers.
                intent.putExtra("com.talmeria.action.response.message", json.toString());
                service.sendBroadcast(intent);
            } else if (action.equalsIgnoreCase("getLicenseHolder")) {
                Intent intent = new Intent("com.talmeria.retrieved.license.holder");
                intent.putExtra("com.talmeria.action.response.message", json.toString());
                // This broadcast goes out before the id is read, so an answer without "id" still
                // reaches listeners and is then followed by the error broadcast as well.
                service.sendBroadcast(intent);
                String holderId = json.getString("id");
                SharedPreferences.Editor editor = service.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
                editor.putString("com.talmeria.license.holder", holderId);
                editor.commit();
                if (AppConfig.DEBUG) {
                    Log.i("MFC", "HealthCenterService: Update licenseholder: " + holderId);
                }
            } else if (action.equalsIgnoreCase("updateExpiryDate")) {
                // Overwrites the same expiry key that validateDevice answers write, so whichever
                // answer comes last wins.
                long expires = json.getLong("expires");
                SharedPreferences.Editor editor = service.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
                editor.putLong("com.talmeria.action.license.expires", expires);
                editor.commit();
                if (AppConfig.DEBUG) {
                    Log.w("MFC", "HealthCenterService: updateExpiryDate: expiryDate: " + AppUtil.formatDate(service, expires));
                }
            }
        } catch (Exception e) {
            // The raw response is logged together with the exception message for diagnosis.
            Log.e("MFC", "HealthCenterService: WebServiceTask: handleResponse: " + response + "\n" + e.getMessage());
            service.tracker.send(MapBuilder.createException(new StandardExceptionParser(service, null)
                    .getDescription("HealthCenterService-WebServiceTask-handleResponse" + e.getStackTrace(), e),
                    false).build());
            // Listeners get a generic error broadcast whatever failed, without details of the
            // cause.
            service.sendBroadcast(new Intent("com.talmeria.webserver.error"));
        }
    }

    // connects to HealthVault and looks up the record configured for server 2
    static boolean initHealthVault(HealthCenterService service) {
        // Stays false on both non-connected paths; the successful path returns early.
        boolean connected;
        // Returns false without touching HealthVaultService when server 2 is inactive.
        if (!DataStore.getServer2(2).isActive()) {
            if (AppConfig.DEBUG) {
                Log.w("MFC", " HealthCenterService: HealthVault Server not active...");
            }
            connected = false;
        } else {
            // The service instance is stored on the field before its connection status is checked.
            service.healthVault = HealthVaultService.initialize(service);
            if (service.healthVault.getSettings().getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected) {
                PatientRecord server = DataStore.getServer2(2);
                // Records of every authorized person are flattened into one list, so a match is
                // searched across all people.
                List<PersonInfo> authorizedPeopleList = service.healthVault.getAuthorizedPeopleList();
                List<Record> records = new ArrayList<>();
                Iterator<PersonInfo> iterator = authorizedPeopleList.iterator();
                while (iterator.hasNext()) {
                    for (Record record : iterator.next().getRecords()) {
                        records.add(record);
                    }
                }
                // The first record whose id equals server 2's record id wins; null ids on either
                // side are skipped instead of compared.
                for (Record record : records) {
                    if (record.getId() != null && server != null && server.getRecordId() != null
                            && record.getId().contentEquals(server.getRecordId())) {
                        service.healthRecord = record;
                        break;
                    }
                }
                // Returns true only when healthRecord holds a record after the search.
                return service.healthRecord != null;
            }
            if (AppConfig.DEBUG) {
                Log.w("MFC", " HealthCenterService: HealthVault Server no connection...");
            }
            connected = false;
        }
        return connected;
    }

}
