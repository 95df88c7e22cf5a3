package com.talmeria.service;

import android.os.Binder;

/**
 * Holds the SpeechService; the package-private field is readable only within com.talmeria.service.
 */
public final class SpeechBinder extends Binder {
    final SpeechService service;

    public SpeechBinder(SpeechService service) {
        this.service = service;
    }
}
