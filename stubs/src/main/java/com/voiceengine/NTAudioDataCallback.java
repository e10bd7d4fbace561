/*
 * Stand-in for the live-video SDK's audio-frame callback (native SDK, not served). Only the
 * members that the project implements.
 */
package com.voiceengine;

import java.nio.ByteBuffer;

public interface NTAudioDataCallback {
    ByteBuffer getAudioByteBuffer(int size);

    ByteBuffer getAudioParameterInfo(int size);

    void onAudioDataCallback(int mediaType, int codecId, int dataLen, int isKeyFrame, long timestamp,
                             int sampleRate, int channels, int infoLen, long reserve);
}
