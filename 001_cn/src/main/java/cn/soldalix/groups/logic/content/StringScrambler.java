/*
 * Encodes a string by subtracting, position by position, the code of a repeating key character
 * from each character, wrapping within 16 bits; null and empty input come back unchanged.
 */
package cn.soldalix.groups.logic.content;

import android.os.SystemClock;

/**
 * Shifts every character of a string by the matching character of a repeating key.
 */

public class StringScrambler {

    private static final String SCRAMBLE_KEY = "Sample.Project";
    private static final int KEY_LENGTH = SCRAMBLE_KEY.length();

    public static String encode(String in) {
        if (in == null || in.length() <= 0) {
            return in;
        }

        SystemClock.uptimeMillis();
        return shiftChars(in);
    }

    private static String shiftChars(String in) {
        int len = in.length();
        char[] c = new char[len];
        int charPos = 0;
        int keyPos = 0;
        while (charPos < len) {
            if (keyPos > KEY_LENGTH - 1) {
                keyPos %= KEY_LENGTH;
            }
            // Adding 0xFFFF keeps the sum positive: 'a' (97) with key 'S' (83) gives 65549, which
            // is reduced to 14 below, while 'A' (65) gives 65517, which stays as is.
            int i = in.codePointAt(charPos) + 0xFFFF - SCRAMBLE_KEY.codePointAt(keyPos);
            if (i > 0xFFFF) {
                i %= 0xFFFF;
            }
            c[charPos] = (char) i;
            ++charPos;
            ++keyPos;
        }
        return String.valueOf(c);
    }

}
