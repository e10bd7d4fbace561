/*
 * Stand-in for the iFlytek MSC speech SDK's ResourceUtil (vendor jar, not served): names a voice
 * resource for the "tts_res_path" parameter. The espeak-ng stand-in needs no resource files, so the
 * name is only kept.
 */
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {
    public enum RESOURCE_TYPE {
        assets
    }

    /** An asset resource becomes "file:///android_asset/" + path. */
    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return "file:///android_asset/" + relative;
    }
}
