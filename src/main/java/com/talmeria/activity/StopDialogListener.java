/*
 * onClick reads neither the dialog nor the button index, so any button this listener is set on
 * ends the exercise through stopExercise.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Dialog button handler that stops the running exercise.
 */
final class StopDialogListener implements DialogInterface.OnClickListener {

final Exercise exercise;

StopDialogListener(Exercise exercise) {
this.exercise = exercise;
}

@Override
public final void onClick(DialogInterface dialogInterface, int i) {
exercise.stopExercise();
}
}
