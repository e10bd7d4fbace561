/*
 * Stand-in for the live-video SDK's video-frame callback (native SDK, not served). Only the
 * members that the project implements.
 */
package com.videoengine;

import java.nio.ByteBuffer;

public interface NTVideoDataCallback {
    ByteBuffer getVideoByteBuffer(int size);

    void onVideoDataCallback(int mediaType, int codecId, int dataLen, int frameType, long timestamp,
                             int reserve1, int reserve2, long pts);
}
