/*
 * Advances the exercise by one tick through Exercise's own methods, reading and writing its fields
 * directly.
 */
package com.talmeria.activity;

final class UiUpdateRunnable
implements Runnable {
	final Exercise exercise;
   UiUpdateRunnable(Exercise exercise) { this.exercise = exercise; }
   /**
    * Runs once per tick. The count always advances, the timer and mode change only while not
    * paused, and the display refreshes either way.
    */
   public final void run() {
       exercise.speakProgress();
       exercise.speakTick++;
       // The check compares object identity, so pausing must assign the very object held in
       // pausedState.
       if (exercise.workoutState != exercise.pausedState) {
           exercise.checkGoals();
           exercise.forceCalorieUpdate(exercise.heartRateEnabled ? 4 : 27);
       }
       exercise.updateDistance();
       exercise.setReadingPending();
   }
}
