/*
 * Builds byte commands for the device. Each method picks its first byte from two values, depending
 * on whether str is null or empty, so every command has two encodings, and the bytes that follow
 * carry the arguments. Integer arguments are cast to byte, which keeps only their low 8 bits, so
 * 300 is sent as 44. Hex-string arguments go through HexUtils.hexToBytes; text arguments go
 * through String.getBytes or a char cast.
 */
package com.dallarex.axablesdk.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class CommandBuilder {
    public static byte[] encodeFlag(String str) {
        byte[] b = new byte[1];
        if (TextUtils.isEmpty(str)) {
            b[0] = 0X4C;
        } else {
            b[0] = 0X2D;
        }
        return b;
    }

    /**
     * An empty str gives two bytes {0x10, data}; otherwise three bytes {1, data, 1}, which differs
     * from encodeByteParamAlt only in its last byte.
     */
    public static byte[] encodeByteParam(String str, int data) {
        if (TextUtils.isEmpty(str)) {
            return new byte[]{0X10, (byte) data};
        } else {
            return new byte[]{1, (byte) data, 1};
        }
    }

    public static byte[] encodeTwoBytes(String str, int data1, int data2) {
        byte[] b = new byte[3];
        if (TextUtils.isEmpty(str)) {
            b[0] = 0X15;
        } else {
            b[0] = 0X23;
        }
        b[1] = (byte) data1;
        b[2] = (byte) data2;
        return b;
    }

    /**
     * data7 is already a byte and is copied unchanged; the other seven values are truncated to 8
     * bits.
     */
    public static byte[] encodeNineBytes(String str, int data1, int data2, int data3, int data4, int data5, int data6, byte data7, int data8) {
        byte[] b = new byte[9];
        if (TextUtils.isEmpty(str)) {
            b[0] = 0X14;
        } else {
            b[0] = 0X22;
        }
        b[1] = (byte) data1;
        b[2] = (byte) data2;
        b[3] = (byte) data3;
        b[4] = (byte) data4;
        b[5] = (byte) data5;
        b[6] = (byte) data6;
        b[7] = data7;
        b[8] = (byte) data8;
        return b;
    }

    public static byte[] encodePrefixedString(String str, String data) {
        // An odd-length hex string loses its last digit, since hexToBytes makes length / 2 bytes;
        // for example, "ABC" becomes the single byte 0xAB.
        byte[] dataBytes = HexUtils.hexToBytes(data);
        byte[] b = new byte[1 + dataBytes.length];
        if (TextUtils.isEmpty(str)) {
            b[0] = 0X40;
        } else {
            b[0] = 0X2B;
        }
        System.arraycopy(dataBytes, 0, b, 1, dataBytes.length);
        return b;
    }

    public static byte[] encodeTwoStrings(String str, String data1, String data2) {
        // data1 is raw text in the platform default charset and data2 is hex; the two are joined
        // with no separator or length byte between them.
        byte[] data1Bytes = data1.getBytes();
        byte[] data2Bytes = HexUtils.hexToBytes(data2);
        byte[] b = new byte[1 + data1Bytes.length + data2Bytes.length];
        if (TextUtils.isEmpty(str)) {
            b[0] = 0X32;
        } else {
            b[0] = 0X2A;
        }
        System.arraycopy(data1Bytes, 0, b, 1, data1Bytes.length);
        System.arraycopy(data2Bytes, 0, b, 1 + data1Bytes.length, data2Bytes.length);
        return b;
    }

    public static byte[] encodeBooleanFlag(String str, boolean displayBackGround) {
        byte[] b = new byte[2];
        if (TextUtils.isEmpty(str)) {
            b[0] = 0X1D;
        } else {
            b[0] = 0X25;
        }
        if (displayBackGround) {
            b[1] = 1;
        } else {
            b[1] = 0;
        }
        return b;
    }

    public static ArrayList<byte[]> encodeStringChunks(String str, String data) {
        ArrayList<byte[]> bytesArray = new ArrayList<>();
        // Length is counted in bytes of the platform default charset, so a multi-byte character
        // counts more than once toward the 18-byte threshold.
        byte[] data1Bytes = data.getBytes();
        // With 18 or more bytes, two 20-byte packets are sent, each holding header, length and
        // payload. The second always starts with 0x1B. For example, 25 bytes give {hdr, 18, 18
        // bytes} and {0x1B, 7, 7 bytes, 11 zero bytes}. Bytes past the 36th are not sent.
        if (data1Bytes.length >= 18) {
            //第1次传输20字节；第2次传输除去第一次传输的18个字节的剩余字节
            byte b1[] = new byte[20];
            if (TextUtils.isEmpty(str)) {
                b1[0] = (byte) 0X1A;
            } else {
                b1[0] = 0X04;
            }
            b1[1] = (byte) 18;
            System.arraycopy(data1Bytes, 0, b1, 2, 18);
            bytesArray.add(b1);
            b1 = new byte[20];
            b1[0] = (byte) 0X1B;
            b1[1] = (byte) Math.min(data1Bytes.length - 18, 18);
            System.arraycopy(data1Bytes, 18, b1, 2, b1[1]);
            bytesArray.add(b1);
        } else {
            //只需传输1次
            byte b1[] = new byte[2 + data1Bytes.length];
            // Fewer than 18 bytes give one packet of exact size 2 + n: "abc" gives {header, 3,
            // 'a', 'b', 'c'}, and an empty string gives {header, 0}. With an empty str this header
            // is 0x1B, the same value that marks the second packet of the long form.
            if (TextUtils.isEmpty(str)) {
                b1[0] = (byte) 0X1B;
            } else {
                b1[0] = (byte) 0X05;
            }
            b1[1] = (byte) data1Bytes.length;
            System.arraycopy(data1Bytes, 0, b1, 2, data1Bytes.length - 1 + 1);
            bytesArray.add(b1);
        }
        return bytesArray;
    }

    /**
     * An empty str gives {0x0F, 0}, with the second byte left at its default zero; otherwise the
     * result is {0x06, 0x03}.
     */
    public static byte[] encodeShortFlag(String str) {
        byte[] b = new byte[2];
        if (TextUtils.isEmpty(str)) {
            b[0] = (byte) 0X0F;
        } else {
            b[0] = 0X06;
            b[1] = 0X03;
        }
        return b;
    }

    public static byte[] encodeByteParamAlt(String str, int data) {
        if (TextUtils.isEmpty(str)) {
            return new byte[]{0X11, (byte) data};
        } else {
            return new byte[]{1, (byte) data, 0};
        }
    }

    //星期、时、分
    public static byte[] encodeCurrentTime(String str) {
        byte[] b;
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Calendar counts Sunday as 1 through Saturday as 7; this remaps to Monday 1 through
        // Sunday 7, so Sunday's 1 becomes 7 and Wednesday's 4 becomes 3.
        if (dayOfWeek == 1) {
            dayOfWeek = 7;
        } else {
            dayOfWeek = dayOfWeek - 1;
        }
        // An empty str gives {0x18, day, hour, minute}; otherwise seven bytes, with three zero
        // bytes before day, hour and minute. Values come from the default time zone, with the hour
        // in 0 to 23.
        if (TextUtils.isEmpty(str)) {
            b = new byte[4];
            b[0] = 0X18;
            b[1] = (byte) dayOfWeek;
            b[2] = (byte) hour;
            b[3] = (byte) minute;
        } else {
            b = new byte[7];
            b[0] = 0X03;
            b[1] = 0X00;
            b[2] = 0X00;
            b[3] = 0X00;
            b[4] = (byte) dayOfWeek;
            b[5] = (byte) hour;
            b[6] = (byte) minute;
        }
        return b;
    }

    public static byte[] encodeByteParamTwo(String str, int data) {
        if (TextUtils.isEmpty(str)) {
            return new byte[]{0X16, (byte) data};
        } else {
            return new byte[]{2, (byte) data, 1};
        }
    }

    public static byte[] encodePrefixedStringAlt(String str, String data) {
        byte[] dataBytes = HexUtils.hexToBytes(data);
        byte[] b = new byte[1 + dataBytes.length];
        if (TextUtils.isEmpty(str)) {
            b[0] = 0X4A;
        } else {
            b[0] = 0X2C;
        }

        System.arraycopy(dataBytes, 0, b, 1, dataBytes.length);
        return b;
    }

    public static byte[] encodeByteParamThree(String str, int data) {
        if (TextUtils.isEmpty(str)) {
            return new byte[]{0X17, (byte) data};
        } else {
            return new byte[]{2, (byte) data, 0};
        }
    }

    public static byte[] encodeCharString(String str, String string) {
        char[] s1;
        s1 = string.toCharArray();
        byte[] b = new byte[2 + s1.length];
        if (TextUtils.isEmpty(str)) {
            b[0] = 0X46;
        } else {
            b[0] = 0X0C;
        }

        // The second byte is always 0x06, whatever the string length.
        b[1] = 0X06;
        for (int j = 0; j < s1.length; j++) {
            // The cast keeps the low 8 bits of each char, so "ab" gives 0x61 0x62, and characters
            // above 0xFF lose their high byte.
            b[2 + j] = (byte) s1[j];
        }
        return b;
    }

    public static byte[] encodeByteParamFour(String str, int data) {
        byte[] b = new byte[2];
        if (TextUtils.isEmpty(str)) {
            b[0] = (byte) 0X19;
        } else {
            b[0] = 0X20;
        }
        b[1] = (byte) data;
        return b;
    }
}
