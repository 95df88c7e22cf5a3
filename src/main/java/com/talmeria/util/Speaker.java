/*
 * Keeps one process-wide TextToSpeech behind static synchronized methods. init or getInstance
 * creates it, and the engine's onInit callback records whether it is ready and applies the stored
 * language. shutdown releases it. Because the language index is static, setLanguage works before
 * the engine is ready or before any instance exists, and onInit applies it later. The instance
 * methods read the enabled flag and the stream type set by setEnabled and setAudioMode, then queue
 * or flush text on the engine.
 */
package com.talmeria.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * The app's one text-to-speech voice. It speaks through the platform's TextToSpeech in the app
 * language, on the audio stream set by setAudioMode, while it is enabled.
 */
public final class Speaker implements TextToSpeech.OnInitListener {

	private static Speaker instance;
	/**
	 * Static rather than per instance, so the chosen language outlives shutdown and is applied to
	 * the next voice when its engine reports ready.
	 */
	private static int languageIndex;

	private final TextToSpeech textToSpeech;
	/**
	 * False until onInit reports SUCCESS. setLanguage applies the language only while this is true
	 * and otherwise leaves it to onInit.
	 */
	private boolean initialized;
	private boolean enabled = true;
	private int streamType = AudioManager.STREAM_MUSIC;

	private Speaker(Context context) {
		// The application context is passed so the engine is not tied to whichever activity or
		// service first asked for the voice. The engine reports readiness through onInit on this
		// object.
		textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
	}

	/**
	 * Creates the voice once; later calls keep the existing one.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new Speaker(context);
		}
	}

	/**
	 * The voice comes back enabled: a screen that mutes it when it stops (Exercise) mutes it only
	 * until the next screen or service takes it.
	 */
	public static synchronized Speaker getInstance(Context context) {
		init(context);
		instance.enabled = true;
		return instance;
	}

	/**
	 * Stops speaking and releases the engine. The next getInstance creates a new voice.
	 */
	public static synchronized void shutdown() {
		if (instance != null) {
			instance.textToSpeech.stop();
			instance.textToSpeech.shutdown();
			instance = null;
		}
	}

	/**
	 * Sets the language by the app's language index (0 to 14), now or as soon as the engine is
	 * ready.
	 */
	public static synchronized void setLanguage(int languageIndex) {
		Speaker.languageIndex = languageIndex;
		if (instance != null && instance.initialized) {
			instance.applyLanguage();
		}
	}

	@Override
	public void onInit(int status) {
		// Takes the same class monitor as setLanguage, so a language change cannot fall between
		// setting the readiness flag and applying the language.
		synchronized (Speaker.class) {
			// speak does not check this flag; it hands text to the engine whatever status came
			// back here.
			initialized = status == TextToSpeech.SUCCESS;
			if (initialized) {
				applyLanguage();
			} else {
				Log.e("MFC", "Speaker: text to speech not available: " + status);
			}
		}
	}

	private void applyLanguage() {
		textToSpeech.setLanguage(AppUtil.getLocaleForIndex(languageIndex));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Selects the audio stream that speech uses, e.g. AudioManager.STREAM_VOICE_CALL (0) or
	 * STREAM_MUSIC (3).
	 */
	public void setAudioMode(int streamType) {
		this.streamType = streamType;
	}

	public int getStreamType() {
		return streamType;
	}

	public void speak(String text) {
		speak(text, true, false);
	}

	public void speak(String text, boolean speakIt) {
		speak(text, speakIt, false);
	}

	/**
	 * Speaks text when speakIt is set and the voice is enabled, after what is being said when
	 * interrupt is not set, instead of it otherwise. Returns 1 when the text was handed to the
	 * engine, 0 when not.
	 */
	public int speak(String text, boolean speakIt, boolean interrupt) {
		// enabled is checked first, so a muted voice returns 0 for any text, null included.
		if (!enabled || !speakIt || text == null) {
			return 0;
		}
		Bundle params = new Bundle();
		params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
		// QUEUE_FLUSH drops whatever is queued or being spoken, while QUEUE_ADD appends. The
		// stream goes in the params bundle, so each utterance uses the stream set at the time of
		// the call.
		int result = textToSpeech.speak(text, interrupt ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params,
				null);
		return result == TextToSpeech.SUCCESS ? 1 : 0;
	}
}
