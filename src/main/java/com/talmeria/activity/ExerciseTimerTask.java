package com.talmeria.activity;

import java.util.TimerTask;

/**
 * Forwards each timer tick to the exercise activity.
 */
final class ExerciseTimerTask extends TimerTask {

final Exercise exercise;

ExerciseTimerTask(Exercise exercise) {
this.exercise = exercise;
}

@Override
public final void run() {
Exercise.access$2400(exercise);
}
}
