/*
 * Stand-in for the offline TTS SDK's control interface (renamed vendor SDK, not served): the
 * members cn.soldalix.groups.utils.SpeechPlayer calls. Implemented by async.OfflineTtsEngine.
 */
package cn.gardario.tts.offline.basic;

import cn.gardario.tts.offline.TTSPlayerListener;

public interface ITTSControl {
    void setTTSListener(TTSPlayerListener listener);

    void setStreamType(int streamType);

    void setVoiceSpeed(float speed);

    void setVoicePitch(float pitch);

    void setVoiceVolume(float volume);

    void init();

    void play(String text);
}
