/*
 * Stand-in for the iFlytek MSC speech SDK's SynthesizerListener (vendor jar, not served): the
 * callbacks app/tts/SpeechPlayer implements. The espeak-ng stand-in calls onSpeakBegin and
 * onCompleted (null on success, a SpeechError on failure).
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onBufferProgress(int progress, int beginPos, int endPos, String info);

    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakProgress(int progress, int beginPos, int endPos);

    void onSpeakResumed();
}
