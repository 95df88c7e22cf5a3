/*
 * Runs a spoken dialog that lets the user record a weight or a blood pressure, or call a nurse, by
 * voice. onStartCommand creates the recognizer and starts listening. onResults matches keywords in
 * the recognized text to a dialog state, and handleState speaks the matching prompt. A confirmed
 * answer becomes a manual-reading broadcast or a nurse-call broadcast. The fields awake, state,
 * previousState, firstValue and secondValue carry the dialog from one result to the next, with a
 * yes or no resolved against previousState. After each result, listening restarts on the
 * main-thread handler after a delay that leaves time for the prompt.
 */
package com.talmeria.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechService extends Service implements
        RecognitionListener {

    /**
     * Static, so shared by every instance. It is set in onCreate and used to mute and unmute the
     * system stream around recognition.
     */
    protected static AudioManager audioManager;
    Speaker controller;
    /**
     * Holds the newest prompt passed to speak, which is repeated when an answer is not understood.
     */
    String lastPrompt;
    protected SpeechRecognizer recognizer;
    protected Intent recognizerIntent;
    private boolean awake;
    private final IBinder binder = new SpeechBinder(this);
    private String firstValue;
    private Handler handler;
    private String secondValue;
    /**
     * previousState holds the question last asked (2 help, 4 weight, 5 blood pressure); state
     * holds the value matched from the latest result.
     */
    private int previousState;
    private int state;

    private void resetState() {
        // Clearing awake means the next result must contain the wake words again.
        awake = false;
        previousState = 0;
        state = 0;
    }

    private void sendReading(int state, String memo, double value) {

        // Speaks the confirmation first, then broadcasts the reading on the manual-reading action.
        // For a state other than 0 or 1, the reading goes out with only its person id set.
        Log.d("MFC", "sendCommand: Value " + value);

        speak(memo);

        com.talmeria.data.Reading mreading = new com.talmeria.data.Reading();
        mreading.setPersonId(com.talmeria.data.DataStore.getPersonId());

        // State 0 (weight) and state 1 (blood pressure) set type, mode and values on the reading.
        switch (state) {

            case 0:

                mreading.setMonitorId(state);

                mreading.setIsManual(1);

                mreading.setReading1(AppUtil.formatOneDecimal(value));

                break;

            case 1:

                mreading.setMonitorId(state);

                mreading.setIsManual(1);

                // Blood pressure: systolic and diastolic, as the question confirmed them.
                mreading.setReading3(AppUtil.formatOneDecimal(value));

                // secondValue is read from the field rather than passed in, so it must still hold
                // the second number from the last blood-pressure answer.
                mreading.setReading4(AppUtil.formatOneDecimal(AppUtil.stringToDouble(secondValue)));

                break;

        }

        Intent intent = new Intent();

        intent.setAction("com.talmeria.action.reading.manual");

        intent.putExtra("com.talmeria.action.reading", mreading);

        sendBroadcast(intent);

    }

    private void handleState(int state, boolean confirm) {

        // Speaks the prompt for a dialog state; for state 6 it resolves a yes or no against
        // previousState. The loop runs again only when a weight or blood-pressure figure is
        // rejected, and then asks the question again. Example: after "What is your weight?" and
        // the answer "no", state 6 with confirm false switches to 4, loops, and asks for the
        // weight again.
        while (true) {

            String value = "";

            Log.e("MFC", "state: " + state + "       prevState: " + previousState);

            switch (state) {

                case 0:

                    speak("What can i do for you?");

                    // State 1 has no case, so the next result without a keyword just repeats the
                    // prompt.
                    this.state = 1;

                    break;

                case 2:
                    speak("Do you need help. Yes or No.");
                    previousState = 2;
                    break;

                case 3:

                    // previousState is not set here, so an answer to this prompt is understood
                    // only through the weight or blood-pressure keywords.
                    speak("Weight, or Bloodpressure");

                    break;

                case 4:
                    speak("What is your weight?");

                    previousState = 4;

                    break;

                case 5:

                    speak("What is your blood pressure?");

                    previousState = 5;

                    break;
                case 6:

                    switch (previousState) {

                        case 2:

                            if (confirm) {

                                speak("Calling the nurse for you.");

                                Intent intent = new Intent("com.talmeria.speech.command");

                                sendBroadcast(intent);

                            } else {
                                speak("Cancelled the call.");
                            }

                            resetState();

                            return;

                        case 4:

                            if (confirm) {

                                value = "Ok. Recorded.";

                                sendReading(0, value, AppUtil.stringToDouble(firstValue));

                                resetState();

                                return;

                            } else {
                                // Both the field and the parameter are updated, so the next pass
                                // of the loop and later results both see the question state.
                                this.state = 4;
                                state = this.state;
                                confirm = false;
                                continue;
                            }

                        case 5:

                            if (confirm) {

                                value = "Ok. Recorded.";

                                sendReading(1, value, AppUtil.stringToDouble(firstValue));

                                resetState();

                                return;

                            } else {

                                this.state = 5;
                                state = this.state;
                                confirm = false;

                                continue;

                            }

                        default:

                            // With no pending question, the last prompt is repeated and the dialog
                            // ends.
                            speak(lastPrompt);

                            resetState();

                            return;

                    }

                case 7:
                    speak("Ok. bye bye");

                    resetState();

                    return;

            }

            return;
        }
    }

    private static String[] findNumbers(String value) {

        // Returns the first two integer or decimal numbers in the text, in order, and leaves the
        // missing ones null. Example: "120 over 80" gives "120" and "80"; "75.5 kilos" gives
        // "75.5" and null.
        String ha[] = new String[2];

        try {
            Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");

            Matcher matcher = pattern.matcher(value);

            if (matcher.find()) {
                ha[0] = matcher.group();
            }
            if (matcher.find()) {
                ha[1] = matcher.group();
            }

            Log.d("MFC", "findDoubleOrInteger: " + ha[0] + "---" + ha[1]);

        } catch (Exception e) {

        }

        return ha;

    }

    private void speak(String text) {

        // lastPrompt is set before the runnable is posted; the speech itself runs later on the
        // handler's thread.
        this.lastPrompt = text;

        handler.post(new SpeechRunnable(this));

    }

    @Override
    public void onBeginningOfSpeech() {

        Log.d("MFC", "onBeginingOfSpeech");

    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;

    }

    @Override
    public void onBufferReceived(byte[] arg0) {

        Log.d("MFC", "onBufferReceived");

    }

    @Override
    public void onCreate() {

        super.onCreate();

        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

        controller = Speaker.getInstance(this);

        // A Handler built with no looper binds to the thread running onCreate, the main thread, so
        // prompts and delayed restarts run there.
        this.handler = new Handler();

        if (AppConfig.DEBUG) Log.d("MFC", "SpeechService: onCreate()");

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (recognizer != null) recognizer.destroy();

        Log.d("MFC", "SpeechService: onDestroy");

    }

    @Override
    public void onEndOfSpeech() {

        Log.d("MFC", "onEndOfSpeech");

    }

    @Override
    public void onError(int error) {

        // Muted on every error and unmuted again in onReadyForSpeech once the next session is
        // ready.
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

        // "Say that again" is spoken only while a dialog is under way (state not 0) and the error
        // is not a server error or a speech timeout. Listening restarts after every error except a
        // busy recognizer.
        boolean retry = true;

        switch (error) {
            case SpeechRecognizer.ERROR_NO_MATCH:
                Log.d("MFC", "ERROR_NO_MATCH: " + state);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                Log.d("MFC", "ERROR_RECOGNIZER_BUSY");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                Log.d("MFC", "ERROR_SERVER");
                // On a server error, the session is cancelled and the listener attached again
                // before the restart below.
                recognizer.cancel();
                recognizer.setRecognitionListener(this);
                retry = false;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                retry = false;
                break;
            default:
                Log.d("MFC", "error = " + error);
                break;

        }

        if (state != 0 && retry) {

            Log.d("MFC", "Error ===> mState: " + state);
            speak("Say that again");

        }

        if (error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
            this.recognizer.startListening(recognizerIntent);

    }

    @Override
    public void onEvent(int arg0, Bundle arg1) {

        Log.d("MFC", "onEvent");

    }

    @Override
    public void onPartialResults(Bundle arg0) {

        Log.d("MFC", "onPartialResults");

    }

    @Override
    public void onReadyForSpeech(Bundle arg0) {

        Log.d("MFC", "onReadyForSpeech");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)

            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

    }

    @Override
    public void onResults(Bundle results) {

        String str = new String();
        String userwords = str;
        ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // All recognition alternatives are joined with line breaks, so a keyword found in any
        // alternative counts.
        for (int i = 0; i < data.size(); i++) {
            userwords += data.get(i) + "\n";
        }

        Log.d("MFC", "onResults\n" + userwords);

        Log.e("MFC", "analyseCommand: " + state + "       prevState: " + previousState);

        try {

            // The wake words reset the dialog to 0 and greet the user. Processing then continues
            // on the same text, so the same result can also match a command.
            if (userwords.contains("wake up") || userwords.contains("hi")) {

                this.awake = true;

                this.state = 0;

                handleState(state, false);

            }

            if (!awake) {

                // While asleep, the user gets a hint and listening restarts at once, without the
                // delay used below.
                AppUtil.broadcastToast(this, "Say 'WAKE UP' to start voice recognition");

                this.recognizer.startListening(recognizerIntent);

                return;

            }

            // Default wait in ms before listening again, raised to 4500 for the longer
            // blood-pressure confirmation.
            int sleepTime = 2500;

            // contains() matches substrings and the branches are checked in order, so the first
            // keyword group found wins. For example, text with both "yes" and "weight" is treated
            // as a yes.
            if (userwords.contains("stop") || userwords.contains("cancel") ||
                    userwords.contains("go away")) {

                state = 7;

                handleState(state, false);

            } else if (userwords.contains("measurement") || userwords.contains("reading")) {

                state = 3;

                handleState(state, false);

            } else if (userwords.contains("call") || userwords.contains("nurse") ||
                    userwords.contains("help") || userwords.contains("cool")
                    || userwords.contains("coal")) {

                state = 2;

                handleState(state, false);

            } else if (userwords.contains("yes") || userwords.contains("yeah")) {

                state = 6;

                handleState(state, true);

            } else if (userwords.contains("no") || userwords.contains("nah")) {

                state = 6;

                handleState(state, false);

            } else if (userwords.contains("weight") || userwords.contains("wait") ||
                    userwords.contains("white")) {

                state = 4;

                handleState(state, false);

            } else if (userwords.contains("blood") || userwords.contains("block")
                    || userwords.contains("blood pressure") || userwords.contains("pressure")) {

                state = 5;

                handleState(state, false);

            } else if (previousState == 4) {

                // Text with no keyword is read as the answer to the pending question: one number
                // for a weight, two for a blood pressure. State 6 then waits for a yes or no. The
                // confirmation speaks the raw match, which is null when no number was found.
                firstValue = findNumbers(userwords)[0];

                String weight = "Is your weight: " + firstValue;

                speak(weight);

                state = 6;


            } else if (previousState == 5) {

                firstValue = findNumbers(userwords)[0];

                secondValue = findNumbers(userwords)[1];

                String blood = "Is your bloodpressure: " + firstValue + " over " + secondValue;

                speak(blood);

                state = 6;

                sleepTime += 2000;

            } else {

                speak(lastPrompt);

            }

            // Any exception up to here skips the restart below, so listening stops. The restart is
            // posted sleepTime ms after the prompt, so the main thread is free to speak it first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recognizer.startListening(recognizerIntent);
                }
            }, sleepTime);

        } catch (Exception e) {

        }

    }


    @Override
    public void onRmsChanged(float arg0) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A new recognizer is created on each start command. It listens with the free-form model
        // and asks for 2000 ms of silence before treating input as possibly complete.
        this.recognizer = SpeechRecognizer.createSpeechRecognizer(this);

        this.recognizer.setRecognitionListener(this);

        this.recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        this.recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");

        this.recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());

        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L);

        this.recognizer.startListening(recognizerIntent);

        return START_STICKY;

    }


}
