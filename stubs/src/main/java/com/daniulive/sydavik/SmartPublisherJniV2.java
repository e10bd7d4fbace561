/*
 * Stand-in for the live-video SDK's publisher (a native encoder/relay; not served by any
 * registry). One instance drives one handle. Nothing is sent: it keeps its relay URL, takes frames
 * only while publishing and reports the events a publisher gives (started, connected, closed) to the
 * event callback. 0 means done.
 */
package com.daniulive.sydavik;

import android.content.Context;

import com.eventhandle.NTSmartEventCallbackV2;

import java.nio.ByteBuffer;

public class SmartPublisherJniV2 {
    public static final int EVENT_STARTED = 33554433;
    public static final int EVENT_CONNECTED = 33554436;
    public static final int EVENT_CLOSED = 33554438;

    private long handle;
    private NTSmartEventCallbackV2 eventCallback;
    private String url;
    private boolean publishing;

    public long SmartPublisherOpen(Context context, int audioOption, int videoOption, int width, int height) {
        handle = SydaVikJniV2.HANDLES.incrementAndGet();
        return handle;
    }

    private boolean isOpen(long h) {
        return h != 0 && h == handle;
    }

    private int done(long h) {
        return isOpen(h) ? 0 : 1;
    }

    private void event(int id) {
        if (eventCallback != null) {
            eventCallback.onNTSmartEventCallbackV2(handle, id, 0, 0, url, null, null);
        }
    }

    public int SetSmartPublisherEventCallbackV2(long h, NTSmartEventCallbackV2 callback) {
        eventCallback = callback;
        return done(h);
    }

    public int SmartPublisherSetNoiseSuppression(long h, int on) {
        return done(h);
    }

    public int SmartPublisherSetAGC(long h, int on) {
        return done(h);
    }

    public int SmartPublisherSetEchoCancellation(long h, int on, int delay) {
        return done(h);
    }

    public int SmartPublisherSetURL(long h, String url) {
        if (!isOpen(h) || url == null || url.isEmpty()) {
            return 1;
        }
        this.url = url;
        return 0;
    }

    public int SmartPublisherStartPublisher(long h) {
        if (!isOpen(h) || url == null) {
            return 1;
        }
        publishing = true;
        event(EVENT_STARTED);
        event(EVENT_CONNECTED);
        return 0;
    }

    public int SmartPublisherStopPublisher(long h) {
        if (!isOpen(h)) {
            return 1;
        }
        publishing = false;
        return 0;
    }

    public int SmartPublisherClose(long h) {
        if (!isOpen(h)) {
            return 1;
        }
        event(EVENT_CLOSED);
        handle = 0;
        return 0;
    }

    private int post(long h) {
        if (!isOpen(h) || !publishing) {
            return 1;
        }
        return 0;
    }

    public int SmartPublisherPostAudioEncodedData(long h, int codecId, ByteBuffer data, int size, int isKeyFrame,
                                                  long timestamp, ByteBuffer parameterInfo, int parameterInfoSize) {
        return post(h);
    }

    public int SmartPublisherPostVideoEncodedData(long h, int codecId, ByteBuffer data, int size, int isKeyFrame,
                                                  long timestamp, long pts) {
        return post(h);
    }

    public int SmartPublisherOnPCMData(long h, ByteBuffer pcmData, int sampleRate, int channels,
                                       int bytesPerSample, int length) {
        return post(h);
    }
}
