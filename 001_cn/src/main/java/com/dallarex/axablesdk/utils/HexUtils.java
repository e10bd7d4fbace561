/*
 * Converts hex text to bytes two digits at a time, and reads length-prefixed text out of a packet.
 */
package com.dallarex.axablesdk.utils;

public class HexUtils {
    private static byte hexPairToByte(String high, String low) {
        // Each digit is parsed alone; for "a" and "f", the high part 0xA0 ORed with 0x0F gives
        // 0xAF.
        byte highByte = (byte) (Byte.decode("0x" + high) << 4);
        byte lowByte = (byte) Byte.decode("0x" + low);
        return (byte) (highByte | lowByte);
    }

    public static String bytesToString(byte[] b) {
        try {
            // b[1] is the text length and the text starts at index 2; if that copy throws, the 15
            // bytes from index 1 are read instead.
            byte[] name = new byte[b[1]];
            System.arraycopy(b, 2, name, 0, b[1]);
            return new String(name);
        } catch (Exception e) {
            byte[] name = new byte[15];
            System.arraycopy(b, 1, name, 0, name.length);
            return new String(name);
        }
    }

    public static byte[] hexToBytes(String hexData) {
        byte[] bytes = new byte[hexData.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = hexPairToByte(hexData.substring(i * 2, i * 2 + 1), hexData.substring(i * 2 + 1, i * 2 + 2));
        }
        return bytes;
    }
}
