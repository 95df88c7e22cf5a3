package com.talmeria.activity;

final class UnmuteDelayTask implements Runnable {

final Exercise exercise;

UnmuteDelayTask(Exercise exercise) {
this.exercise = exercise;
}

@Override
public final void run() {
try {
if (exercise.soundEnabled){
// Waits 2.5 s per pending utterance before unmuting the music stream (3). For example, 2 pending
// utterances wait 5 s.
Thread.sleep(exercise.pendingSpeechCount * 2500);
exercise.audioManager.setStreamMute(3, false);
}
} catch (InterruptedException ex) {

}
}
}
