/*
 * Stand-in for the live-video SDK's pull-stream player (a native renderer/recorder; not served by
 * any registry). One instance drives one handle. No stream is pulled or decoded: it keeps the
 * settings it is given, makes the recorder's directory and one file per recording, and reports
 * the events a player gives (start, connected, new and finished record file, URL switched) to the
 * event callback. 0 means done.
 */
package com.daniulive.sydavik;

import android.content.Context;

import com.eventhandle.NTSmartEventCallbackV2;
import com.videoengine.NTVideoDataCallback;
import com.voiceengine.NTAudioDataCallback;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class SydaVikJniV2 {
    public static final int EVENT_STARTED = 16777217;
    public static final int EVENT_CONNECTED = 16777220;
    public static final int EVENT_STOP = 16777222;
    public static final int EVENT_SWITCH_URL = 16777225;
    public static final int EVENT_RECORDER_START_NEW_FILE = 16777249;
    public static final int EVENT_ONE_RECORDER_FILE_FINISHED = 16777250;

    static final AtomicLong HANDLES = new AtomicLong();

    private long handle;
    private NTSmartEventCallbackV2 eventCallback;
    private String url;
    private String recorderDir;
    private File recordFile;
    private boolean pulling;

    public long SydaVikOpen(Context context) {
        handle = HANDLES.incrementAndGet();
        return handle;
    }

    private boolean isOpen(long h) {
        return h != 0 && h == handle;
    }

    private int done(long h) {
        return isOpen(h) ? 0 : 1;
    }

    private void event(int id, long param1, String param3) {
        if (eventCallback != null) {
            eventCallback.onNTSmartEventCallbackV2(handle, id, param1, 0, param3, null, null);
        }
    }

    public int SetSydaVikEventCallbackV2(long h, NTSmartEventCallbackV2 callback) {
        eventCallback = callback;
        return done(h);
    }

    public int SydaVikSetBuffer(long h, int bufferMs) {
        return done(h);
    }

    public int SydaVikSetReportDownloadSpeed(long h, int report, int intervalSeconds) {
        return done(h);
    }

    public int SydaVikSetRTSPTimeout(long h, int timeoutSeconds) {
        return done(h);
    }

    public int SydaVikSetRTSPAutoSwitchTcpUdp(long h, int autoSwitch) {
        return done(h);
    }

    public int SetSydaVikVideoHWDecoder(long h, int hwDecoder) {
        return done(h);
    }

    public int SydaVikSetLowLatencyMode(long h, int mode) {
        return done(h);
    }

    public int SydaVikSetUrl(long h, String url) {
        if (!isOpen(h) || url == null || url.isEmpty()) {
            return 1;
        }
        this.url = url;
        return 0;
    }

    public int SydaVikSetAudioDataCallback(long h, NTAudioDataCallback callback) {
        return done(h);
    }

    public int SydaVikSetVideoDataCallback(long h, NTVideoDataCallback callback) {
        return done(h);
    }

    public int SydaVikSetRecorderAudioTranscodeAAC(long h, int transcode) {
        return done(h);
    }

    public int SydaVikSetPullStreamAudioTranscodeAAC(long h, int transcode) {
        return done(h);
    }

    public int SydaVikCreateFileDirectory(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs() ? 0 : 1;
    }

    public int SydaVikSetRecorderDirectory(long h, String dir) {
        if (!isOpen(h) || !new File(dir).isDirectory()) {
            return 1;
        }
        recorderDir = dir;
        return 0;
    }

    public int SydaVikSetRecorderFileMaxSize(long h, int sizeMb) {
        return sizeMb > 0 ? done(h) : 1;
    }

    public int SydaVikStartRecorder(long h) {
        if (!isOpen(h) || url == null || recorderDir == null) {
            return 1;
        }
        event(EVENT_STARTED, 0, url);
        recordFile = new File(recorderDir, "rec_" + handle + "_" + System.currentTimeMillis() + ".mp4");
        try {
            if (!recordFile.createNewFile() && !recordFile.exists()) {
                return 1;
            }
        } catch (IOException e) {
            return 1;
        }
        event(EVENT_RECORDER_START_NEW_FILE, 0, recordFile.getAbsolutePath());
        return 0;
    }

    public int SydaVikStopRecorder(long h) {
        if (!isOpen(h) || recordFile == null) {
            return 1;
        }
        event(EVENT_ONE_RECORDER_FILE_FINISHED, 0, recordFile.getAbsolutePath());
        recordFile = null;
        return 0;
    }

    public int SydaVikStartPullStream(long h) {
        if (!isOpen(h) || url == null) {
            return 1;
        }
        pulling = true;
        event(EVENT_STARTED, 0, url);
        event(EVENT_CONNECTED, 0, url);
        return 0;
    }

    public int SydaVikStopPullStream(long h) {
        if (!isOpen(h)) {
            return 1;
        }
        if (pulling) {
            pulling = false;
            event(EVENT_STOP, 0, url);
        }
        return 0;
    }

    public int SydaVikSwitchPlaybackUrl(long h, String newUrl) {
        if (!isOpen(h) || newUrl == null || newUrl.isEmpty()) {
            return 1;
        }
        url = newUrl;
        event(EVENT_SWITCH_URL, 0, newUrl);
        return 0;
    }

    public int SydaVikClose(long h) {
        if (!isOpen(h)) {
            return 1;
        }
        handle = 0;
        return 0;
    }
}
