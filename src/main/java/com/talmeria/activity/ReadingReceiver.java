/*
 * Broadcast receiver of the Exercise screen that routes five actions. Processed readings from
 * monitor 4 go to processReading and start the background thread, and uploads raise a toast.
 * Wired-headset plugs and A2DP connection changes switch the speaker's audio mode, and an ACL
 * disconnect clears the live display. All state it touches lives on the Exercise instance passed
 * in, and every branch compares intent.getAction() against a fixed string.
 */
package com.talmeria.activity;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.myfitnesscompanion.R;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;

final class ReadingReceiver
extends BroadcastReceiver {
	final Exercise exercise;
       ReadingReceiver(Exercise exercise) { super(); this.exercise = exercise; }
        public final void onReceive (Context context, Intent intent) {
            // The processed-reading action also serves as the extras key under which the Reading
            // is serialized.
            if (intent.getAction().equals("com.talmeria.action.reading.processed")) {
                // A missing extra or a failed cast is logged and ignored, so the receiver keeps
                // handling later broadcasts.
                try {
                // The reading is stored before its type is checked, so a reading of another type
                // still replaces currentReading but is not processed.
                exercise.reading = (Reading)intent.getExtras().getSerializable("com.talmeria.action.reading.processed");
                // Readings with any other monitor id stop here; only id 4 is processed, and each
                // matching broadcast calls startBackgroundThread again.
                if (exercise.reading.getMonitorId() == 4){
                exercise.processReading(exercise.reading);
                exercise.startBackgroundThread(); 
                }
                }
                catch (Exception localException) {
                    Log.e("MFC","Exercise: error receiving broadcast reading", localException);
                }
            } else if (intent.getAction().equals("com.talmeria.action.reading.uploaded")) {
                // A toast confirms each uploaded measurement.
                AppUtil.showToast(exercise, exercise.getString(R.string.server_succesfully_uploaded_measurement));
            } else if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
              // A missing state extra counts as plugged in.
              switch (intent.getIntExtra("state", 1)) { // 1 == headsetPlugged
                case 0: { // 0 == headsetDisconnected
                  // The mode changes only on a change from plugged to unplugged, so a repeated
                  // unplug event does nothing.
                  if (exercise.headsetConnected) {
                    exercise.headsetConnected = false;
                    exercise.speaker.setAudioMode(5);
                  }
                }
                break;
                case 1: { // 1 == headsetPlugged
                  // Plugging in always sets mode 0, even when the headset was already plugged.
                  exercise.headsetConnected = true;
                  exercise.speaker.setAudioMode(0);
                }
                break;
                // Any other state value leaves both the flag and the audio mode unchanged.
                default: { 
                }
                break;
              } // switch
            }
            else if (intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
              // A missing state counts as disconnected. Connecting and disconnecting states are
              // ignored.
              switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
                // Unlike the wired branch, no flag is kept here, so every disconnected broadcast
                // sets mode 5, even while a wired headset is still plugged in.
                case BluetoothProfile.STATE_DISCONNECTED: {
                  // bluetooth headphone disconnected ...
                  exercise.speaker.setAudioMode(5);
                }
                break;
                // Connected sets mode 0 without touching headsetConnected, so a later wired unplug
                // still sees the flag as it was.
                case BluetoothProfile.STATE_CONNECTED: {
                  // bluetooth headphone connected (again)
                  exercise.speaker.setAudioMode(0);
                }
                break;
                default: {
                }
                break;                  
              }
            }
           else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
              // Any ACL disconnect blanks the live values and shows an empty battery.
              exercise.heartRateView.setText("");
              exercise.caloriesView.setText("");
              // The chronometer's text is cleared but the chronometer is not stopped, so if it is
              // still running its next tick writes the text again.
              exercise.chronometer.setText("");
              exercise.speedView.setText("");
              exercise.distanceView.setText("");
              exercise.batteryStatusButton.setBackgroundResource(R.drawable.screen_battery_0);
              exercise.batteryView.setText("");
            } 
            
        }
}
