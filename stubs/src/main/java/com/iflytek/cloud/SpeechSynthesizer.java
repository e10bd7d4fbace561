/*
 * Stand-in for the iFlytek MSC speech SDK's SpeechSynthesizer (vendor jar plus libmsc.so, not
 * served). It hands the text to Debian's espeak-ng (standin.EspeakNg): when "tts_audio_path" is set
 * the text is first written there as a WAV file, then it is spoken. Texts run one after another on
 * one background thread; the listeners are called on the main thread.
 * Parameters read: speed, pitch, volume (0..100, 50/50/100 give espeak-ng's defaults) and
 * tts_audio_path. engine_type, voice_name, tts_res_path and the rest are kept but not used.
 * Error codes are the stand-in's own: ERROR_ENGINE_MISSING, ERROR_ENGINE_FAILED.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.EspeakNg;

public class SpeechSynthesizer {
    /** /usr/bin/espeak-ng is not there. */
    public static final int ERROR_ENGINE_MISSING = 29001;
    /** espeak-ng could not run, failed or wrote no audio. */
    public static final int ERROR_ENGINE_FAILED = 29002;

    private final Map<String, String> parameters = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SpeechSynthesizer");
        t.setDaemon(true);
        return t;
    });

    private SpeechSynthesizer() {
    }

    /** Reports to listener on the main thread: 0 when espeak-ng is there, else ERROR_ENGINE_MISSING. */
    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            final int code = EspeakNg.available() ? 0 : ERROR_ENGINE_MISSING;
            synthesizer.mainHandler.post(() -> listener.onInit(code));
        }
        return synthesizer;
    }

    /** ("params", null) clears every parameter; a null value clears that key. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    /**
     * Starts speaking text; returns 0, or ERROR_ENGINE_MISSING at once when espeak-ng is not there.
     * The listener gets onSpeakBegin when the speaking starts and onCompleted when it ends.
     */
    public int startSpeaking(final String text, final SynthesizerListener listener) {
        if (!EspeakNg.available()) {
            return ERROR_ENGINE_MISSING;
        }
        final String audioPath = parameters.get("tts_audio_path");
        final int speed = 80 + number("speed", 50) * 190 / 100;
        final int pitch = number("pitch", 50) * 99 / 100;
        final int amplitude = number("volume", 100);
        worker.execute(() -> {
            SpeechError error = null;
            try {
                if (audioPath != null && !audioPath.isEmpty()) {
                    EspeakNg.Result written = EspeakNg.run(text, new File(audioPath), speed, pitch, amplitude);
                    if (!written.ok()) {
                        error = new SpeechError(ERROR_ENGINE_FAILED,
                                "espeak-ng wrote no audio to " + audioPath + ": " + written.output);
                    }
                }
                if (error == null) {
                    if (listener != null) {
                        mainHandler.post(listener::onSpeakBegin);
                    }
                    EspeakNg.Result spoken = EspeakNg.run(text, null, speed, pitch, amplitude);
                    if (!spoken.ok()) {
                        error = new SpeechError(ERROR_ENGINE_FAILED,
                                "espeak-ng exit " + spoken.exitCode + ": " + spoken.output);
                    }
                }
            } catch (IOException e) {
                error = new SpeechError(ERROR_ENGINE_FAILED, "espeak-ng did not start: " + e.getMessage());
            } catch (InterruptedException e) {
                error = new SpeechError(ERROR_ENGINE_FAILED, "interrupted");
            }
            if (listener != null) {
                final SpeechError result = error;
                mainHandler.post(() -> listener.onCompleted(result));
            }
        });
        return 0;
    }

    private int number(String key, int fallback) {
        try {
            String value = parameters.get(key);
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
