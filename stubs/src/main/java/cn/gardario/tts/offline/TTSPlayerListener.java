/*
 * Stand-in for the offline TTS SDK's player listener (renamed vendor SDK cn.gardario.tts.offline,
 * vendor jar plus native libraries, not served): the callbacks cn.soldalix.groups.utils.SpeechPlayer
 * implements. The espeak-ng stand-in (async.OfflineTtsEngine) calls onInitFinish, onPlayBegin,
 * onPlayEnd and onError, on the main thread.
 */
package cn.gardario.tts.offline;

import cn.gardario.tts.offline.common.USCError;

public interface TTSPlayerListener {
    void onInitFinish();

    void onError(USCError error);

    void onBuffer();

    void onPlayEnd();

    void onPlayBegin();

    void onCancel();
}
