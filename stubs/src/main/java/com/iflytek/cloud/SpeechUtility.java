/*
 * Stand-in for the iFlytek MSC speech SDK's SpeechUtility (vendor jar, not served). Keeps the
 * parameters the app starts the SDK with; the speech work is done by espeak-ng (see
 * SpeechSynthesizer).
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;

    private final Context context;
    private final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    /** MGApp: createUtility(ctx, "appid=...,engine_mode=msc"). The latest call wins. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, params);
        return utility;
    }
}
