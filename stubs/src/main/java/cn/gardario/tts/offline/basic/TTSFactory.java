/*
 * Stand-in for the offline TTS SDK's factory (renamed vendor SDK, not served): makes the espeak-ng
 * engine stand-in. The app key is kept, not checked.
 */
package cn.gardario.tts.offline.basic;

import android.content.Context;

import cn.gardario.tts.offline.async.OfflineTtsEngine;

public class TTSFactory {
    public static ITTSControl createTTSControl(Context context, String appKey) {
        return new OfflineTtsEngine(context, appKey);
    }
}
