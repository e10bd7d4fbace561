/*
 * Speaks text prompts through a single instance that either replays a cached WAV file named after
 * the text or synthesizes the text with the speech SDK, which also saves the audio under that
 * name. play and enqueue feed pendingQueue, and a main-looper Handler message with what 1 runs
 * playNext, which takes one item while nothing is speaking. The speaking flag is set when playback
 * or synthesis starts and cleared by the synthesis or MediaPlayer completion and error callbacks,
 * each of which schedules the next item after a delay. init must be given a Context before
 * getInstance is first called, because the constructor reads appContext.
 */
package app.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.StringUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SpeechPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Read by configureSynthesizer and buildResourcePath each time a text is synthesized, so a
     * change takes effect from the next synthesis.
     */
    public static String cloudVoice = "";    //云端发音人名称
    public static String localVoice = "";    //本地合成发音人名称
    public static String purextVoice = "";    //purextts 合成发音人名称

    /**
     * INSTANCE is built on the first getInstance call, and construction needs appContext to be set
     * by init.
     */
    public static class InstanceHolder {
        public static final SpeechPlayer INSTANCE = new SpeechPlayer();
    }

    /**
     * 语音合成对象
     */
    private SpeechSynthesizer synthesizer;

    private MediaPlayer mediaPlayer;

    /**
     * True from a successful start of playback or synthesis until a completion or error callback;
     * play and playNext defer new items while it is set.
     */
    private boolean speaking = false;

    /**
     * Texts waiting to be spoken. Duplicates are allowed: enqueue adds count copies, and failed
     * synthesis re-adds lastText.
     */
    public BlockingQueue<String> pendingQueue = new LinkedBlockingQueue<>();

    /**
     * Set by initListener only when the SDK reports code 0; until then play queues every text
     * instead of speaking it.
     */
    private boolean initialized;

    /**
     * lastText is the last text passed to play and is re-queued after certain synthesis errors;
     * retryCount counts those errors and returns to 0 only after a successful synthesis.
     */
    private String lastText = "";
    private int retryCount = 0;

    /**
     * Chooses the branch in configureSynthesizer and buildResourcePath; any value other than
     * "cloud" or "local" selects purextts.
     */
    private String engineType = "cloud";

    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                playNext();
            }
            return false;
        }
    };


    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private Handler handler;

    /**
     * Removes any pending message before posting, so only one deferred playNext exists and the
     * latest delay wins. Example: scheduleNext(5000) then scheduleNext(100) runs playNext once,
     * after 100 ms.
     */
    private void scheduleNext(int delay) {
        if (handler == null) {
            return;
        }
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(1, delay);
    }

    private InitListener initListener = new InitListener() {

        @Override
        public void onInit(int code) {
            AppLogger.debug("", "InitListener init() code = " + code);
            initialized = code == 0;
            if (!initialized) {
                // 初始化失败
                logMessage("" + code + "");
            } else {
                // 初始化成功，播放队列中的内容
                playNext();
            }
        }
    };

    /**
     * 合成回调监听。
     */
    private SynthesizerListener synthListener = new SynthesizerListener() {

        @Override
        public void onBufferProgress(int progress, int beginPos, int endPos,
                                     String info) {
            // 合成进度
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error == null) {
                Log.d("", "" + System.currentTimeMillis());
                speaking = false;
                retryCount = 0;
                if (handler != null) {
                    scheduleNext(1000);
                }
            } else {
                int delay = 1000;
                int code = error.getErrorCode();
                // For these three codes lastText is re-queued while retryCount is 1 to 3, and a 5
                // s wait is used whenever lastText is non-empty; from the fourth such error
                // without a success, the text is dropped.
                switch (code) {
                    case 20001:
                    case 20002:
                    case 20003:
                        retryCount++;
                        speaking = false;
                        if (!TextUtils.isEmpty(lastText)) {
                            if (retryCount <= 3) {
                                pendingQueue.add(lastText);
                            }
                            delay = 5000;
                        }
                        break;
                    default:
                        speaking = false;
                        break;
                }

                scheduleNext(delay);

                logMessage(error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 获取与云端的会话id
            if (20001 == eventType) {
                String sid = obj.getString("audio_url");
                Log.d("", "session id =" + sid);
            }
        }

        @Override
        public void onSpeakBegin() {
            Log.d("", "" + System.currentTimeMillis());
        }

        @Override
        public void onSpeakPaused() {
            logMessage("");
        }

        @Override
        public void onSpeakProgress(int progress, int beginPos, int endPos) {
            // 播放进度
        }

        @Override
        public void onSpeakResumed() {
            logMessage("");
        }

    };

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private SpeechPlayer() {
        // The handler uses the main looper, so playNext and the queue handling run on the main
        // thread; the SDK reports its readiness later through initListener.
        handler = new Handler(appContext.getMainLooper(), handlerCallback);
        synthesizer = SpeechSynthesizer.createSynthesizer(appContext, initListener);

        if (synthesizer == null) {
            // 初始化失败
            logMessage("创建对象失败");
        }
    }

    /**
     * Returns with nothing scheduled when the queue is empty, and retries in 5 s while speaking.
     * poll waits at most 300 ms, and an empty or null result is ignored without rescheduling.
     */
    private void playNext() {
        try {
            if (pendingQueue.isEmpty()) {
                return;
            }
            if (isSpeaking()) {
                scheduleNext(5000);
                return;
            }
            Log.d("", "findNextPlay: " + pendingQueue.size());
            String take = pendingQueue.poll(300, TimeUnit.MILLISECONDS);
            if (StringUtils.isNotEmpty(take)) {
                play(take);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses one MediaPlayer, resetting it before each new source. prepare blocks the calling
     * thread; on any failure speaking is cleared and the next item is tried after 100 ms.
     */
    private void playLocal(String path) {
        Log.i("", "playLocal: " + path);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            speaking = true;
        } catch (Exception e) {
            AppLogger.logError("", "play error", e);
            speaking = false;
            scheduleNext(100);
        }
    }

    public static SpeechPlayer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 参数设置
     */
    private void configureSynthesizer(String id) {
        if (synthesizer == null) {
            return;
        }
        // 清空参数
        synthesizer.setParameter("params", null);
        // 根据合成引擎设置相应参数
        if (engineType.equals("cloud")) {
            synthesizer.setParameter("engine_type", "cloud");
            // 设置在线合成发音人
            synthesizer.setParameter("voice_name", cloudVoice);
        } else if (engineType.equals("local")) {
            synthesizer.setParameter("engine_type", "local");
            synthesizer.setParameter("tts_res_path", buildResourcePath());
            synthesizer.setParameter("voice_name", localVoice);
        } else {
            synthesizer.setParameter("engine_type", "purextts");
            synthesizer.setParameter("tts_res_path", buildResourcePath());
        }
        //设置合成语速
        synthesizer.setParameter("speed", "50");
        //设置合成音调
        synthesizer.setParameter("pitch", "50");
        //设置合成音量
        synthesizer.setParameter("volume", "100");
        //设置播放器音频流类型
        synthesizer.setParameter("stream_type", "3");
        // 设置播放合成音频时请求音频焦点
        synthesizer.setParameter("request_audio_focus", "true");
        // 设置音频保存格式与路径
        synthesizer.setParameter("audio_format", "wav");
        // Saves the synthesized audio as the text plus ".wav" in the storage directory, the same
        // kind of path that play checks before synthesizing.
        synthesizer.setParameter("tts_audio_path", MGApp.getVboxStorageDir() + "" + id + ".wav");
    }

    /**
     * Joins two asset resource paths with ";": the common resource first, then the resource for
     * purextVoice or localVoice depending on the engine.
     */
    private String buildResourcePath() {
        StringBuffer param = new StringBuffer();
        String resDir = engineType.equals("purextts")?"":"";
        param.append(ResourceUtil.generateResourcePath(appContext, ResourceUtil.RESOURCE_TYPE.assets, resDir + "/common.jet")).append(";");
        param.append(engineType.equals("purextts")? ResourceUtil.generateResourcePath(appContext, ResourceUtil.RESOURCE_TYPE.assets, resDir + "/" + purextVoice + "") :ResourceUtil.generateResourcePath(appContext, ResourceUtil.RESOURCE_TYPE.assets, resDir + "/" + localVoice + ""));
        return param.toString();
    }

    private void logMessage(String msg) {
        AppLogger.debug("", msg);
    }

    /**
     * The text also serves as the cache file name. The steps run in order: reject empty text,
     * record lastText, defer if not ready or busy, replay a non-empty cached file, and otherwise
     * synthesize, setting speaking only when startSpeaking returns 0.
     */
    public void play(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        lastText = id;
        Log.d("", "play: " + id);
        if (!initialized || isSpeaking()) {
            pendingQueue.add(id);
            return;
        }
        File file = new File(MGApp.getVboxStorageDir() + "" + id + ".wav");
        if (file.exists() && file.length() > 0) {
            playLocal(file.getAbsolutePath());
            return;
        }
        configureSynthesizer(id.trim());
        int code = synthesizer.startSpeaking(id, synthListener);
        boolean ok = false;
        if (code != 0) {
            logMessage("" + code + "");
        } else {
            ok = true;
        }
        speaking = ok;
    }

    /**
     * Adds count copies, so a count of zero or less adds nothing but may still schedule playNext.
     * Before initialization nothing is scheduled, and initListener drains the queue once the SDK
     * succeeds.
     */
    public void enqueue(String id, int count) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        for (int i = 0; i < count; i++) {
            pendingQueue.add(id);
        }
        if (initialized) {
            scheduleNext(100);
        }
    }

    public boolean isSpeaking() {
        return speaking;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        speaking = false;
        scheduleNext(1000);
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, and that second scheduleNext
     * simply replaces this one.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        speaking = false;
        scheduleNext(1000);
        return false;
    }

}
