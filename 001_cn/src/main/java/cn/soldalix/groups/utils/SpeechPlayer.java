/*
 * Wraps an offline text-to-speech engine as a lazily created, process-wide instance. The
 * constructor configures the engine and starts it, and the engine reports readiness through
 * onInitFinish. Until then, speak only remembers the latest text, and that text is played once
 * initialization finishes. After each playback ends, a main-thread task runs half a second later,
 * takes the next entry from the public pendingTexts queue if there is one, and speaks it. Callers
 * therefore add texts to that queue to chain utterances.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.media.AudioManager;

import cn.soldalix.groups.MGApp;
import cn.gardario.tts.offline.TTSPlayerListener;
import cn.gardario.tts.offline.basic.ITTSControl;
import cn.gardario.tts.offline.basic.TTSFactory;
import cn.gardario.tts.offline.common.USCError;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class SpeechPlayer implements TTSPlayerListener {

    private ITTSControl ttsControl;
    private Context context;
    public BlockingQueue<String> pendingTexts = new LinkedBlockingQueue<String>();

    private boolean initialized = false;
    private String lastText = "";
    private static volatile SpeechPlayer instance = null;

    /**
     * Uses double-checked locking on the volatile field; the context from the first call is kept,
     * and contexts passed later are ignored.
     */
    public static SpeechPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (SpeechPlayer.class) {
                if (instance == null) {
                    instance = new SpeechPlayer(context);
                }
            }
        }
        return instance;
    }

    public SpeechPlayer(Context context) {
        this.context = context;
        initTts();
    }

    private void initTts() {
        ttsControl = TTSFactory.createTTSControl(context, "_appKey_");
        // The listener is registered before init so that the readiness callback reaches this
        // object.
        ttsControl.setTTSListener(this);
        ttsControl.setStreamType(AudioManager.STREAM_MUSIC);
        ttsControl.setVoiceSpeed(2.5f);
        ttsControl.setVoicePitch(1.1f);
        ttsControl.setVoiceVolume(1.99f);
        ttsControl.init();
    }

    public void speak(final String text) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        AppLogger.writeInfo("Speech", "" + text);

        if (ttsControl != null) {
            if (initialized) {
                ttsControl.play(text);
            }
            // Saved even after it is played, so onInitFinish can replay a text that was requested
            // before the engine was ready; only the latest such text survives.
            lastText = text;
        }
    }

    @Override
    public void onInitFinish() {

        // The guard turns a repeated init callback into a no-op.
        if (!initialized) {
            initialized = true;
            if (StringUtils.isNotEmpty(lastText)) {
                speak(lastText);
            }
        }
    }

    @Override
    public void onError(USCError arg0) {

    }

    @Override
    public void onBuffer() {

    }

    @Override
    public void onPlayEnd() {
        MGApp.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ttsControl == null) {
                    return;
                }

                try {
                    if (pendingTexts.isEmpty()) {
                        return;
                    } else {
                        // The queue was just seen non-empty, but poll still waits up to 300 ms and
                        // returns null if another consumer took the entry first.
                        String text = pendingTexts.poll(300, TimeUnit.MILLISECONDS);
                        if (StringUtils.isNotEmpty(text)) {
                            speak(text);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    @Override
    public void onPlayBegin() {

    }

    @Override
    public void onCancel() {

    }
}
