/*
 * Computes the MD5 digest of a byte array and returns it as hexadecimal text, or null when the
 * digest cannot be produced.
 */
package cn.soldalix.groups.utils;

import java.security.MessageDigest;

/**
 * MD5 工具类
 *
 */
public final class Md5Util {
    //十六进制下数字到字符的映射数组
    private final static char[] hexDigits = new char[]{'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * @param b byte[]
     * @return String
     * 计算字节数组的MD5并进行Hex编码
     */
    public static String md5Hex(byte[] b) {
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(b);
            b = mdTemp.digest();
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (byte aB : b) {
                // Masking maps the signed byte to 0..255, so byte -1 prints "ff"; values below 16
                // get a leading zero ("0a"), so the 16 digest bytes give 32 lowercase characters.
                int val = ((int) aB) & 0xff;
                if (val < 16)
                    sb.append("0");
                sb.append(Integer.toHexString(val));
            }
            return sb.toString();
        } catch (Exception ex) {
            AppLogger.logError("SecurityUtil", "getMD5 error", ex);
        }
        return null;
    }
}
