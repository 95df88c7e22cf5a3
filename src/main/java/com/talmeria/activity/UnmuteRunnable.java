/*
 * Unmutes the music stream after a delay sized by spokenCount. The sleep blocks whatever thread
 * runs this.
 */
package com.talmeria.activity;

final class UnmuteRunnable implements Runnable {

final Exercise exercise;

UnmuteRunnable(Exercise exercise) {
this.exercise = exercise;
}

@Override
public final void run() {
// An interruption during the wait jumps past the unmute.
try {
if (exercise.muteMusic){
// Waits 2.5 s per pending utterance before unmuting the music stream (3). For example, 2 pending
// utterances wait 5 s.
Thread.sleep(exercise.spokenCount * 2500);
exercise.audioManager.setStreamMute(3, false);
}
} catch (InterruptedException ex) {

}
}
}
