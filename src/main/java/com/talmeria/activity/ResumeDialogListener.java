/*
 * Dialog button listener that switches an Exercise workout into its paused state, changing the
 * start button to show the resume text.
 */
package com.talmeria.activity;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.myfitnesscompanion.R;

final class ResumeDialogListener implements DialogInterface.OnClickListener {

final Exercise exercise;

ResumeDialogListener(Exercise exercise) {
this.exercise = exercise;
}

/**
 * Pauses the workout: stops the chronometer, keeps the elapsed time so far, announces the pause
 * and counts one more pause.
 */
@Override
public final void onClick(DialogInterface dialogInterface, int i) {
exercise.setPausedState();
exercise.startButton.setText(exercise.getString(R.string.resume));
exercise.chronometer.stop();
// Elapsed time is the gap between now and the chronometer base, both on the elapsedRealtime clock;
// for example, base 10000 and now 70000 store 60000 ms.
exercise.pausedElapsed = SystemClock.elapsedRealtime() - exercise.chronometer.getBase();
exercise.speaker.speak(exercise.getString(R.string.workout_speak_paused), exercise.soundToggleOff);
exercise.pauseCount = 1 + exercise.pauseCount;
}
}
