/*
 * Base64-encodes bytes with NO_WRAP, so the output contains no line terminators however long the
 * input is.
 */
package cn.soldalix.groups.utils;

import android.util.Base64;

/**
 * Encodes binary data (such as a signature digest) as Base64 text bytes, on one line.
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
