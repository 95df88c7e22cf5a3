/*
 * Bridges java.util.Timer to Exercise: each run calls refreshUi on the timer's own background
 * thread, not on the UI thread.
 */
package com.talmeria.activity;

import java.util.TimerTask;

/**
 * Forwards each timer tick to the exercise activity.
 */
final class WorkoutTimerTask extends TimerTask {

final Exercise exercise;

WorkoutTimerTask(Exercise exercise) {
this.exercise = exercise;
}

@Override
public final void run() {
exercise.refreshUi();
}
}
