/*
 * Stand-in for the iFlytek MSC speech SDK's InitListener (vendor jar, not served): told once the
 * synthesizer is ready (code 0) or cannot work (a SpeechError code).
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
