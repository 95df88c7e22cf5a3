/*
 * Receives the Bluetooth profile proxy for an Exercise screen and keeps the headset proxy in
 * exercise.bluetoothHeadset. When the proxy arrives, it picks the speaker's audio mode from
 * whether a headset is already connected.
 */
package com.talmeria.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.util.List;

final class ProfileServiceListener implements android.bluetooth.BluetoothProfile.ServiceListener {

final Exercise exercise;

ProfileServiceListener(Exercise exercise) {
this.exercise = exercise;
}

@Override
public final void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
// 1 is BluetoothProfile.HEADSET
if (i == 1) {
exercise.bluetoothHeadset = (BluetoothHeadset) bluetoothProfile;
// The device list is taken once, when the proxy arrives, so this mode choice reflects only that
// moment.
List<BluetoothDevice> list = exercise.bluetoothHeadset.getConnectedDevices();
// Speech uses the voice-call stream (0) while any headset is connected, and the notification
// stream (5) otherwise.
exercise.speaker.setAudioMode(list.size() > 0 ? 0 : 5);
}
}

@Override
public final void onServiceDisconnected(int i) {
// Only a headset-profile disconnect clears the reference.
if (i == 1)
exercise.bluetoothHeadset = null;
}
}
