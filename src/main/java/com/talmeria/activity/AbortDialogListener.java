/*
 * Stops a workout from a button of the Exercise stop dialog. If at least five seconds have passed
 * since startTime, the stop sentence is spoken, and saveExercise receives the whole-second
 * duration, the name selected in the action bar and the pause count. A click within the first five
 * seconds does nothing.
 */
package com.talmeria.activity;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.myfitnesscompanion.R;

final class AbortDialogListener implements DialogInterface.OnClickListener {

final Exercise exercise;
private final boolean persist = true;

AbortDialogListener(Exercise exercise) {
this.exercise = exercise;
}

@Override
public final void onClick(DialogInterface dialogInterface, int i) {
// workouts shorter than five seconds are not saved
if (SystemClock.elapsedRealtime() - exercise.startTime >= 5000L)
{
// elapsedRealtime is read again below, after speak returns, so the saved duration includes any
// time the speak call itself takes.
exercise.speaker.speak(exercise.getString(R.string.workout_speak_stop), exercise.soundToggleOff, true);
// Whole seconds, truncated: 7,900 ms gives 7.
long durationSeconds = (long)((double)(SystemClock.elapsedRealtime() - exercise.startTime) / 1000D);
// The name comes from the action bar item selected at the moment of stopping.
exercise.workoutName = (String) exercise.exerciseAdapter.getItem(exercise.actionBar.getSelectedNavigationIndex());
Exercise target = exercise;
String name = exercise.workoutName;
int pauses = exercise.pauseCount;
String nameCopy = exercise.workoutName;
// persist is always true, so a workout stopped after five seconds is always saved.
target.saveExercise(name, durationSeconds, pauses, persist);
}
}
}
