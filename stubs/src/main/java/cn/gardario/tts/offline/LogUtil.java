/*
 * Stand-in for the offline TTS SDK's LogUtil (renamed vendor SDK, not served): e(msg) writes an
 * error line to android.util.Log under the tag "TTS".
 */
package cn.gardario.tts.offline;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "TTS";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
