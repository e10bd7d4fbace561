/*
 * Stand-in for the offline TTS SDK's USCError (renamed vendor SDK, not served): an error code and
 * message handed to TTSPlayerListener.onError. The codes are the stand-in's own (see
 * async.OfflineTtsEngine).
 */
package cn.gardario.tts.offline.common;

public class USCError {
    public final int code;
    public final String msg;

    public USCError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "USCError(" + code + "): " + msg;
    }
}
