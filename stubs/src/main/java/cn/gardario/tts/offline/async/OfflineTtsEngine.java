/*
 * Stand-in for the offline TTS SDK's engine (renamed vendor SDK, vendor jar plus native libraries,
 * not served). It speaks through Debian's espeak-ng (standin.EspeakNg): texts run one after another
 * on one background thread, and the listener is called on the main thread (init: onInitFinish, or
 * onError when espeak-ng is missing; play: onPlayBegin then onPlayEnd, or onError).
 * Speed, pitch and volume are factors of espeak-ng's defaults (175 words/min, pitch 50,
 * amplitude 100), clipped to espeak-ng's ranges. busy is true while a text is spoken; the
 * project's UscAsyncTask (same package) sets it around its tasks too.
 * Error codes are the stand-in's own: ERROR_ENGINE_MISSING, ERROR_ENGINE_FAILED.
 */
package cn.gardario.tts.offline.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.gardario.tts.offline.TTSPlayerListener;
import cn.gardario.tts.offline.basic.ITTSControl;
import cn.gardario.tts.offline.common.USCError;
import standin.EspeakNg;

public class OfflineTtsEngine implements ITTSControl {
    /** /usr/bin/espeak-ng is not there. */
    public static final int ERROR_ENGINE_MISSING = 1;
    /** espeak-ng could not run or failed. */
    public static final int ERROR_ENGINE_FAILED = 2;

    volatile boolean busy;

    private final Context context;
    private final String appKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "OfflineTtsEngine");
        t.setDaemon(true);
        return t;
    });

    private volatile TTSPlayerListener listener;
    private int streamType;
    private float speed = 1f;
    private float pitch = 1f;
    private float volume = 1f;

    public OfflineTtsEngine(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    @Override
    public void setTTSListener(TTSPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    @Override
    public void setVoiceSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void setVoicePitch(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public void setVoiceVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public void init() {
        if (EspeakNg.available()) {
            notifyListener(l -> l.onInitFinish());
        } else {
            reportError(ERROR_ENGINE_MISSING, EspeakNg.BINARY + " not found");
        }
    }

    @Override
    public void play(final String text) {
        if (!EspeakNg.available()) {
            reportError(ERROR_ENGINE_MISSING, EspeakNg.BINARY + " not found");
            return;
        }
        final int wpm = Math.round(EspeakNg.DEFAULT_SPEED * speed);
        final int espeakPitch = Math.round(EspeakNg.DEFAULT_PITCH * pitch);
        final int amplitude = Math.round(EspeakNg.DEFAULT_AMPLITUDE * volume);
        worker.execute(() -> {
            busy = true;
            try {
                notifyListener(l -> l.onPlayBegin());
                EspeakNg.Result result = EspeakNg.run(text, null, wpm, espeakPitch, amplitude);
                if (result.ok()) {
                    notifyListener(l -> l.onPlayEnd());
                } else {
                    reportError(ERROR_ENGINE_FAILED, "espeak-ng exit " + result.exitCode + ": " + result.output);
                }
            } catch (IOException e) {
                reportError(ERROR_ENGINE_FAILED, "espeak-ng did not start: " + e.getMessage());
            } catch (InterruptedException e) {
                reportError(ERROR_ENGINE_FAILED, "interrupted");
            } finally {
                busy = false;
            }
        });
    }

    private interface Call {
        void on(TTSPlayerListener listener);
    }

    private void notifyListener(final Call call) {
        mainHandler.post(() -> {
            TTSPlayerListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }

    private void reportError(int code, String msg) {
        final USCError error = new USCError(code, msg);
        notifyListener(l -> l.onError(error));
    }
}
