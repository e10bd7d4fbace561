package cn.soldalix.groups.utils;

import java.lang.Character.UnicodeBlock;

public final class StringUtils {
    /**
     * if string is null, return default value
     * @param str
     * @param defValue
     * @return
     */
    public static String defaultIfNull(String str, String defValue) {
        return str == null ? defValue : str;
    }

    /**
     * if string is null, return ""
     * @param str
     * @return
     */
    public static String nullToEmpty(String str) {
        return defaultIfNull(str, "");
    }

    public static boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * trim removes only chars up to U+0020, so a string of U+3000 spaces is not blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() < 1;
    }

    /**
     * False when a is null, even if b is null too.
     */
    public static boolean equalsSafe(String a, String b) {
        return a != null && a.equals(b);
    }

    /**
     * 防止null exception
     *
     * @param s
     * @param t
     * @return
     */
    public static boolean equalsIgnoreCaseSafe(String s, String t) {
        return s != null && s.equalsIgnoreCase(t);
    }

    /**
     * Also accepts "http:" with no slashes. A null url throws.
     */
    public static boolean isHttpPrefix(String url) {
        return url.startsWith("http:") || url.startsWith("https:");
    }

    /**
     * 拼接字符串
     *
     * @param strings 需要拼接的字符串
     * @return 拼接后的字符串
     */
    public static String concat(String... strings) {
        // Needs at least one argument, and the first must not be null. Later nulls are appended as
        // "null".
        StringBuilder sbr = new StringBuilder(strings[0]);
        for (int i = 1; i < strings.length; i++) {
            sbr.append(strings[i]);
        }
        return sbr.toString();
    }
    
	/**
	 * 统一ASCII字符串格式 将所有全角字体和半角字体统一换算成半角字体
	 * 
	 * @param oldStr
	 * @return
	 */
	public static String normalizeToAscii(String oldStr) {
		char[] value = oldStr.toCharArray();
		StringBuilder asciiStr = new StringBuilder();

		for (int i = 0; i < oldStr.length(); ++i) {
			UnicodeBlock ub = UnicodeBlock.of(value[i]);
			if (ub == UnicodeBlock.BASIC_LATIN) {
				// 英文及数字等
				asciiStr.append(value[i]);
			} else if (ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				// 全角半角转换
				int newAscii = (int) value[i] - 65248;
				asciiStr.append((char) newAscii);
			} else {
				// 其他字符转成 unicode 转义形式
				asciiStr.append("\\u"
						+ Integer
								.toHexString(((short) value[i]) & ((1 << 16) - 1)).toLowerCase());
			}

		}
		return asciiStr.toString();
	}
}
