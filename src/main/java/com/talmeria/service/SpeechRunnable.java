/*
 * Speaks the SpeechService's last prompt again through its controller whenever this runnable is
 * run.
 */
package com.talmeria.service;

final class SpeechRunnable implements Runnable {
    final SpeechService service;

    SpeechRunnable(SpeechService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.controller.speak(service.lastPrompt, true, true);
    }
}
