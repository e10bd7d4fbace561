/*
 * Stand-in for the live-video SDK's microphone callback (native SDK, not served).
 */
package com.voiceengine;

import java.nio.ByteBuffer;

public interface NTAudioRecordV2Callback {
    void onNTAudioRecordV2Frame(ByteBuffer pcmData, int sampleRate, int channelNum, int bytesPerSample,
                                int length);
}
