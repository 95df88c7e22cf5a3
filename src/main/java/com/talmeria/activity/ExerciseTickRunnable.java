package com.talmeria.activity;

final class ExerciseTickRunnable
implements Runnable {
	final Exercise exercise;
   ExerciseTickRunnable(Exercise exercise) { this.exercise = exercise; }
   /**
    * Runs once per tick. The count always advances, the timer and mode change only while not
    * paused, and the display refreshes either way.
    */
   public final void run() {
       exercise.onTick();
       exercise.tickCount++;
       if (!exercise.paused) {
           exercise.updateTimer();
           exercise.changeMode(exercise.useAlternateMode ? 4 : 27);
       }
       exercise.refreshDisplay();
       exercise.updateDisplay();
   }
}
