/*
 * Keeps the app's stored sensors connected over Bluetooth and starts or stops their measurements
 * as links come up and go down. A sensor's lifecycle runs through setState, a switch on numeric
 * states. A connect request becomes a classic outgoing connection through state 2 or, for
 * communication type 5, a bond monitor through state 3, while states 5 and 6 tear the classic link
 * down. Connections live in maps keyed by MAC address, which disconnectAll and checkNoConnection
 * scan. onCreate must run before the other methods: it builds the adapter and the maps, registers
 * the receiver, and then calls connectDevices.
 */
package com.talmeria.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.reading.Spo2Recorder;
import com.talmeria.reading.CardioRecorder;
import com.talmeria.reading.TemperatureRecorder;
import com.talmeria.reading.RespirationRecorder;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.BleConnection;
import com.talmeria.util.BluetoothIncoming;
import com.talmeria.util.BluetoothOutgoing;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class SensorService extends Service {

    /**
     * Sensor states handled by setState's switch; 3 and 4 appear there as literals. The value 1 is
     * also what disconnectAll, disconnectAllSensors and onDeviceDisconnected store straight on a
     * sensor, bypassing the switch.
     */
    private final int STATE_CONNECTING = 1;
    private final int STATE_PAIRING = 2;
    private final int STATE_DISCONNECTING = 5;
    private final int STATE_IDLE = 6;
    private final IBinder binder = new SensorBinder(this);
    DataStore ds;
    BluetoothAdapter ba;
    boolean discovering = false;
    Handler handler;
    /**
     * Keyed by MAC address; disconnectAll stops and removes entries here, and checkNoConnection
     * needs this map empty.
     */
    HashMap<String, BluetoothIncoming> bleConnections;
    /**
     * Holds one BleConnection per address, created in setState case 3. An existing entry blocks a
     * second one, so repeated bonding requests keep the first monitor.
     */
    private HashMap<String, BleConnection> bondMonitors;
    /**
     * Holds one outgoing classic connection per address. An entry here is what keeps setState from
     * opening a second connection to the same sensor.
     */
    private HashMap<String, BluetoothOutgoing> classicConnections;

    Context context;

    private BluetoothListenThread discoveryThread;
    private BroadcastReceiver receiver;
    /**
     * Sensors with a connect request in flight. connectDevices and the connecting state add them,
     * and any later state removes them.
     */
    private HashMap<String, BluetoothDevice2> activeSensors;

    public SensorService() {

        // The handler and receiver are built in the constructor, so the receiver already exists
        // when onCreate registers it for every action filter.
        handler = new SensorHandler(this);

        receiver = new SensorActionReceiver(this);

    }

    /**
     * Set the current state of the connection
     *
     * @param newState An integer defining the current connection state
     */
    final synchronized void setState(int newState, BluetoothDevice2 sensor) {

        // Stores the new state on the sensor first, then switches on the stored value, so each
        // call runs that transition's side effect once. The connecting branch calls setState
        // again, which works because Java monitors are reentrant. Example: an active type-5 sensor
        // goes 1 → 3 and gets a bond monitor; any other type goes 1 → 2 and gets a classic
        // connection. Exceptions are logged and swallowed, and the sensor keeps the state already
        // set.
        try {

            sensor.setState(newState);

            switch (sensor.getState()) {

                case STATE_CONNECTING:

                    // activeSensors is null only before onCreate has run; the request is then
                    // dropped and the notifications are cleared.
                    if (activeSensors == null) {
                        AppUtil.cancelNotifications(context);
                        return;
                    }

                    if (!activeSensors.containsKey(sensor.getMacAddress())) {

                        activeSensors.put(sensor.getMacAddress(), sensor);

                    }

                    // This only informs the app; the transition below still runs.
                    if (ba == null) {

                        context.sendBroadcast(new Intent("com.talmeria.action.bluetooth.notsupported"));

                    }

                    int st = STATE_PAIRING;

                    // BLE sensors are bonded first
                    if (sensor.getCommunicationType() == 5) {

                        st = 3;

                    }

                    setState(st, sensor);

                    break;

                case STATE_PAIRING:

                    activeSensors.remove(sensor.getMacAddress());

                    // Gives null when the sensor is not among the bonded devices. The lookup has
                    // then started adapter discovery, and no connection is opened on this call.
                    BluetoothDevice device = findBluetoothDevice2(sensor);

                    if (device != null) {

                        String macAddress = device.getAddress();

                        if (!classicConnections.containsKey(sensor.getMacAddress())) {

                            // The connection is stored only after reconnect returns, so if
                            // reconnect throws, nothing is recorded for the address.
                            BluetoothDevice BLDevice = ba.getRemoteDevice(macAddress);

                            BluetoothOutgoing connection = new BluetoothOutgoing(context, sensor, handler);

                            connection.reconnect(BLDevice);

                            classicConnections.put(sensor.getMacAddress(), connection);

                        }

                    } else {

                        if (AppConfig.DEBUG)
                            Log.d("MFC", "SensorService: setState: sensor not found " + sensor.getDeviceId());

                    }

                    break;

                case 3: // bonding a BLE sensor

                    activeSensors.remove(sensor.getMacAddress());

                    if (!bondMonitors.containsKey(sensor.getMacAddress())) {

                        BluetoothDevice device2 = ba.getRemoteDevice(sensor.getMacAddress());

                        // Logs the bond state for diagnosis only; the branch taken does not depend
                        // on it.
                        Log.d("MFC", "SensorService: bondstate: " + (device2.getBondState() == BluetoothDevice.BOND_NONE ? "NOT BONDED" : "State:  " + device2.getBondState()));

                        BleConnection bleConnection = new BleConnection(context, sensor, device2);

                        bondMonitors.put(sensor.getMacAddress(), bleConnection);

                    }

                    break;

                case 4: // connected

                    activeSensors.remove(sensor.getMacAddress());

                    break;

                case STATE_IDLE:
                case STATE_DISCONNECTING:

                    // Idle and disconnecting both stop the classic connection non-permanently
                    // (false) and forget the sensor. BLE links and bond monitors are left alone
                    // here.
                    BluetoothOutgoing connection = classicConnections.get(sensor.getMacAddress());

                    if (connection != null) {

                        connection.stop2(false);

                    }

                    classicConnections.remove(sensor.getMacAddress());

                    activeSensors.remove(sensor.getMacAddress());

                    break;

            }

        } catch (Exception e) {

            Log.e("MFC", "setState ", e);

        }

    }

    /**
     * Off and on or reconnect
     *
     * @param sensor Sensor or Bluetooth Device
     */
    synchronized void reconnectDevice(BluetoothDevice2 sensor) {

        try {

            // Picks one action in this order: ignore null, keep an active connected sensor,
            // disconnect an inactive one, then connect by communication type. Active sensors of
            // types other than 1, 4 and 5 get no action.
            if (sensor == null) {

                if (AppConfig.DEBUG)
                    Log.d("MFC", "SensorService:reconnectDevice sensor is null");

                return;

            } else if (AppConfig.DEBUG && sensor.getDeviceId().length() > 2) {

                Log.d("MFC", "SensorService:reconnectDevice: " + sensor.getDeviceId());

            }

            if (sensor.getState() == 4 && sensor.isActive()) {

                if (AppConfig.DEBUG)
                    Log.d("MFC", "SensorService:reconnectDevice: Already connected: " + sensor.getDeviceId());
                return;

            } else if (!sensor.isActive()) {

                if (AppConfig.DEBUG && sensor.getDeviceId().length() > 2) {

                    Log.d("MFC", "SensorService:reconnectDevice: Sensor not active: " + sensor.getDeviceId());

                }

                setState(STATE_DISCONNECTING, sensor);

                return;

            } else if (sensor.isActive() && sensor.getCommunicationType() == 1) {

                setState(STATE_CONNECTING, sensor);

                return;

            } else if (sensor.isActive() && sensor.getCommunicationType() == 5) {

                // For type 5, every existing link and the discovery thread are stopped first,
                // non-permanently, before this sensor's connect request.
                disconnectAll(false);

                setState(STATE_CONNECTING, sensor);

                return;

            } else if (sensor.isActive() && sensor.getCommunicationType() == 4) {

                // Type 4 does not target this sensor alone: connectDevices goes through every
                // stored sensor.
                connectDevices();

                return;

            }

        } catch (Exception e) {

            Log.e("MFC", "SensorService:reconnectDevice ", e);

        }

    }

    /**
     * Reconnects the sensors that belong to the given group
     *
     * @param group group of sensors
     */
    void reconnectSensorGroup(int group) {

        // Each group reconnects a fixed list of sensor slots, in order. A slot with no sensor
        // gives null, which reconnectDevice ignores, and groups not listed do nothing. Order
        // matters: an active type-5 sensor in the list calls disconnectAll, which stops links
        // opened for sensors listed before it in the same group. Slots that appear in several
        // groups return early once they are connected and active.
        switch (group) {

            case 0:
                reconnectDevice(DataStore.getSensor2(5));
                reconnectDevice(DataStore.getSensor2(7));
                reconnectDevice(DataStore.getSensor2(6));
                break;

            case 1:
                reconnectDevice(DataStore.getSensor2(4));
                reconnectDevice(DataStore.getSensor2(8));
                reconnectDevice(DataStore.getSensor2(9));
                reconnectDevice(DataStore.getSensor2(20));
                reconnectDevice(DataStore.getSensor2(29));
                break;

            case 2:
                reconnectDevice(DataStore.getSensor2(28));
                reconnectDevice(DataStore.getSensor2(2));
                reconnectDevice(DataStore.getSensor2(9));
                reconnectDevice(DataStore.getSensor2(20));
                reconnectDevice(DataStore.getSensor2(29));
                reconnectDevice(DataStore.getSensor2(11));
                reconnectDevice(DataStore.getSensor2(12));
                reconnectDevice(DataStore.getSensor2(15));
                break;

            case 3:
                reconnectDevice(DataStore.getSensor2(3));
                reconnectDevice(DataStore.getSensor2(22));
                break;

            case 4:
                reconnectDevice(DataStore.getSensor2(27));
                reconnectDevice(DataStore.getSensor2(1));
                reconnectDevice(DataStore.getSensor2(19));
                reconnectDevice(DataStore.getSensor2(0));
                reconnectDevice(DataStore.getSensor2(17));
                reconnectDevice(DataStore.getSensor2(3));
                reconnectDevice(DataStore.getSensor2(22));
                reconnectDevice(DataStore.getSensor2(9));
                reconnectDevice(DataStore.getSensor2(20));
                reconnectDevice(DataStore.getSensor2(29));
                reconnectDevice(DataStore.getSensor2(4));
                reconnectDevice(DataStore.getSensor2(8));
                break;

            case 5:
                reconnectDevice(DataStore.getSensor2(1));
                reconnectDevice(DataStore.getSensor2(19));
                reconnectDevice(DataStore.getSensor2(10));
                break;

            case 6:
                reconnectDevice(DataStore.getSensor2(1));
                reconnectDevice(DataStore.getSensor2(19));
                break;

            case 8:
                reconnectDevice(DataStore.getSensor2(13));
                break;

            case 16:
                reconnectDevice(DataStore.getSensor2(21));
                break;

            default:
                break;

        }

    }

    /**
     * Stops the measurements of a sensor and the monitor of each measurement type
     *
     * @param sensorKey key of the sensor
     */
    void stopSensorReadings(String sensorKey) {

        // For each measurement type of the sensor, the recording flag is cleared and stored, then
        // the matching recorder is stopped by monitor id: 3 SpO2, 4 cardio, 5 temperature, 6
        // respiration. Other ids only get the flag cleared.
        for (MeasurementType measurement : DataStore.getMonitorsForSensor(sensorKey)) {

            measurement.setRecording(false);


            ds.putMonitor(measurement, false);

            switch (measurement.getMonitorId()) {

                case 3:
                    Spo2Recorder.getInstance(context).stopRecording();
                    break;

                case 4:
                    CardioRecorder.getInstance(context).stopRecording();
                    break;

                case 5:
                    TemperatureRecorder.getInstance(context).stopRecording();
                    break;

                case 6:
                    RespirationRecorder.getInstance(context).stopRecording();
                    break;

                default:
                    break;

            }

        }

    }

    /**
     * Stops each bluetooth connection
     */
    synchronized void disconnectAll(boolean permanent) {

        // Walks only sensors known to DataStore, so entries for other addresses stay in the maps.
        // For each sensor, every kind of link is stopped and then removed, and the state is set
        // straight to 1 without running setState. The permanent flag reaches classic and BLE
        // stops; bond monitors stop without it.
        for (BluetoothDevice2 device : DataStore.getSensors().values()) {

            if (classicConnections.containsKey(device.getMacAddress())) {

                classicConnections.get(device.getMacAddress()).stop2(permanent);

                classicConnections.remove(device.getMacAddress());

            }

            if (bleConnections.containsKey(device.getMacAddress())) {

                bleConnections.get(device.getMacAddress()).stop(permanent);

                bleConnections.remove(device.getMacAddress());

            }
            if (bondMonitors.containsKey(device.getMacAddress())) {

                bondMonitors.get(device.getMacAddress()).stop();

                bondMonitors.remove(device.getMacAddress());

            }

            device.setState(1);
        }

        // The thread is stopped and dropped, so a later startDiscovery creates a fresh one.
        if (discoveryThread != null) {

            discoveryThread.stopListening();

            discoveryThread = null;

        }

    }

    /**
     * Looks up the sensor among the paired devices,
     * starts discovery when it is not paired
     *
     * @param device sensor to look up
     * @return bluetooth device to connect to or null.
     */
    private BluetoothDevice findBluetoothDevice2(BluetoothDevice2 device) {

        // Matches the sensor against the bonded devices, ignoring case in the address. When none
        // matches, it starts adapter discovery, which runs asynchronously, and returns null at
        // once. Any exception, such as a missing adapter, is logged and also gives null. This is
        // the adapter's own discovery, not the listen thread that startDiscovery below creates.
        try {

            Set<BluetoothDevice> pairedDevices = null;

            pairedDevices = ba.getBondedDevices();

            BluetoothDevice bt = null;

            boolean startDiscovery = true;

            if (pairedDevices.size() > 0) {

                for (BluetoothDevice bTdevice : pairedDevices) {

                    if (bTdevice.getAddress().equalsIgnoreCase(device.getMacAddress())) {
                        startDiscovery = false;

                        bt = bTdevice;
                        break;
                    }

                }

            }

            if (startDiscovery) {

                ba.startDiscovery();

            }

            return bt;

        } catch (Exception e) {

            Log.e("MFC", "SensorService: findBluetoothDevice() ", e);

        }

        return null;

    }

    final void connectDevices() {

        try {

            // Does nothing while Bluetooth is off; a null adapter throws here and lands in the
            // catch.
            if (!ba.isEnabled()) {
                return;
            }

            boolean unpaired = false;

            for (BluetoothDevice2 sensor : DataStore.getSensors().values()) {

                // A type-2 sensor asks for the discovery thread even if it is inactive, because
                // this check comes before the filters below.
                if (sensor.getCommunicationType() == 2) {
                    unpaired = true;
                }

                if (sensor.getCommunicationType() != 1 && sensor.getCommunicationType() != 5) {
                    continue;
                }

                if (!sensor.isActive()) {
                    continue;
                }

                if (!sensor.isConnectAtStart()) continue;

                // Only active type-1 or type-5 sensors flagged connect-at-start get here. Each is
                // stamped with the current time before its connect request.
                sensor.setTimeConnected(new Date());

                activeSensors.put(sensor.getMacAddress(), sensor);

                setState(STATE_CONNECTING, sensor);

            }

            if (unpaired) {

                startDiscovery();

            }

        } catch (Exception e) {
            Log.e("MFC", "connectDevices", e);
        }
    }

    /**
     * Updates and stores the measurements of a sensor, starting those that start automatically
     *
     * @param sensorKey key of the sensor
     */
    void startSensorReadings(String sensorKey) {

        for (MeasurementType measurement : DataStore.getMonitorsForSensor(sensorKey)) {


            // Recording starts only when the global auto-measure switch and the type's active and
            // auto-recording flags are all set. Every type is stored either way, and unlike
            // stopSensorReadings no recorder is called here.
            if (AppConfig.autoMeasure && measurement.isActive() && measurement.isAutoRecording()) {

                measurement.setRecording(true);

                measurement.setRecordingStart(System.currentTimeMillis());

            }

            ds.putMonitor(measurement, false);

        }

    }

    final synchronized void disconnectAllSensors() {

        // Narrower than disconnectAll: only classic connections are stopped, always permanently.
        // BLE links, bond monitors and the discovery thread keep running, yet every known sensor
        // is set to 1.
        for (BluetoothDevice2 device : DataStore.getSensors().values()) {

            if (classicConnections.containsKey(device.getMacAddress())) {

                classicConnections.get(device.getMacAddress()).stop2(true);
                classicConnections.remove(device.getMacAddress());
            }
            device.setState(1);
        }

    }

    /**
     * Clears the sensor notifications once no connection is left.
     */
    final void checkNoConnection() {

        // activeSensors is not consulted, so pending connect requests do not keep the
        // notifications.
        if (classicConnections.isEmpty() && bleConnections.isEmpty() && bondMonitors.isEmpty()) {

            AppUtil.cancelNotifications(context);

        }

    }

    /**
     * A sensor's link is up: it is marked connected and its measurements are started.
     *
     * @param macAddress address of the sensor
     */
    final void onDeviceConnected(String macAddress) {

        // Unknown addresses are ignored. setState(4) removes the sensor from activeSensors, then
        // its readings are started under the same MAC address.
        BluetoothDevice2 sensor = DataStore.getSensorByMac(macAddress);

        if (sensor != null) {

            setState(4, sensor);

            startSensorReadings(macAddress);

        }

    }

    /**
     * A sensor's link is down: its state goes back to 1 without a connect transition, and its
     * measurements are stopped.
     *
     * @param macAddress address of the sensor
     */
    final void onDeviceDisconnected(String macAddress) {

        BluetoothDevice2 sensor = DataStore.getSensorByMac(macAddress);

        if (sensor != null) {

            // Set directly, so none of setState's teardown runs; the link objects stay in their
            // maps.
            sensor.setState(1);

            stopSensorReadings(macAddress);

        }

    }

    /**
     * Stops the monitors of all measurement types
     */
    void stopAllMonitors() {

        // Stops all four recorders unconditionally. Unlike stopSensorReadings, the stored
        // recording flags are left untouched.
        CardioRecorder.getInstance(context).stopRecording();

        RespirationRecorder.getInstance(context).stopRecording();

        TemperatureRecorder.getInstance(context).stopRecording();

        Spo2Recorder.getInstance(context).stopRecording();

    }

    /**
     * starts the thread scanning for devices
     */
    protected final void startDiscovery() {

        // Only one discovery thread is held at a time: a running one is stopped before its
        // replacement starts. Nothing happens while Bluetooth is off.
        if (ba.isEnabled()) {
            if (discoveryThread != null) {
                discoveryThread.stopListening();
                discoveryThread = null;
            }

            this.discoveryThread = new BluetoothListenThread(this);

            discoveryThread.start();

        }

    }

    @Override
    public IBinder onBind(Intent arg0) {

        return this.binder;

    }

    @Override
    public void onCreate() {

        try {

            // The maps are created before any receiver is registered, so incoming broadcasts find
            // them. If this block throws, connectDevices still runs below and catches its own
            // failure.
            this.context = getBaseContext();

            this.ds = DataStore.getInstance(this.context);

            if (DataStore.getProfile2() == null) {
                AppUtil.reloadUser(getApplicationContext(), ds);
            }

            ba = BluetoothAdapter.getDefaultAdapter();

            classicConnections = new HashMap<>();

            bleConnections = new HashMap<>();

            bondMonitors = new HashMap<>();

            this.activeSensors = new HashMap<>();

            // One receiver instance is registered for all twelve action filters.
            this.registerAppReceiver(new IntentFilter("com.talmeria.action.bluetooth.monitor.sensors"));

            this.registerAppReceiver(new IntentFilter("com.talmeria.action.bluetooth.connect.all"));

            this.registerAppReceiver(new IntentFilter("com.talmeria.action.bluetooth.disconnect.all"));

            this.registerAppReceiver(new IntentFilter("com.talmeria.action.bluetooth.disconnect.outgoing"));

            this.registerAppReceiver(new IntentFilter("com.talmeria.action.bluetooth.device.connect"));

            this.registerAppReceiver(new IntentFilter("com.talmeria.action.bluetooth.device.disconnect"));

            this.registerAppReceiver(new IntentFilter(BluetoothDevice.ACTION_FOUND));

            this.registerAppReceiver(new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

            this.registerAppReceiver(new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));

            this.registerAppReceiver(new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            this.registerAppReceiver(new IntentFilter("com.talmeria.action.bluetooth.ble.connected"));

            this.registerAppReceiver(new IntentFilter("com.talmeria.action.bluetooth.ble.disconnected"));

        } catch (Exception e) {
            Log.e("MFC", "SensorService: initialise()", e);
        }

        this.connectDevices();

    }

    private void registerAppReceiver(IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // are not delivered to it. Older versions register it without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Discovery is cancelled and every link stopped permanently before the receiver is
        // unregistered.
        super.onDestroy();
        if (this.ba != null) this.ba.cancelDiscovery();
        this.disconnectAll(true);

        if (this.receiver != null) this.unregisterReceiver(this.receiver);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after killing it; onCreate then
        // reconnects the connect-at-start sensors.
        return START_STICKY;

    }
}
