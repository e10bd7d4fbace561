/*
 * Stand-in for the live-video SDK's microphone recorder (a device; native SDK, not served). It
 * keeps its callbacks and its started state; no microphone is read, so no frame is delivered.
 */
package com.voiceengine;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NTAudioRecordV2 {
    private final List<NTAudioRecordV2Callback> callbacks = new CopyOnWriteArrayList<>();
    private boolean started;

    public NTAudioRecordV2(Context context) {
    }

    public void AddCallback(NTAudioRecordV2Callback callback) {
        callbacks.add(callback);
    }

    public void RemoveCallback(NTAudioRecordV2Callback callback) {
        callbacks.remove(callback);
    }

    public boolean Start() {
        started = true;
        return true;
    }

    public void Stop() {
        started = false;
    }
}
