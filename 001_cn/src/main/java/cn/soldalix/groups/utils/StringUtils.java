package cn.soldalix.groups.utils;

import java.io.UnsupportedEncodingException;
import java.lang.Character.UnicodeBlock;
import java.net.URLEncoder;
import java.util.regex.Pattern;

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

    /**
     * True for null or a zero-length string. Unlike isBlank, spaces count as content.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * Null-safe equality: two nulls are equal, null and a string are not.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Trims the text; null, empty or blank text gives null, so callers can fall back to a default.
     */
    public static String normalize(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        return s.length() == 0 ? null : s;
    }

    /**
     * URL-encodes the text as UTF-8, so non-ASCII text can go into a header.
     */
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    private static final Pattern URL_PATTERN =
            Pattern.compile("^https?://[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:\\d{1,5})?(/\\S*)?$");

    private static final Pattern HOST_PATTERN =
            Pattern.compile("^(https?://)?[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:\\d{1,5})?/?$");

    /**
     * True for an http or https URL with a host, such as "https://m.example.com:8080/api".
     */
    public static boolean isValidUrl(String url) {
        return url != null && URL_PATTERN.matcher(url.trim()).matches();
    }

    /**
     * True for a host, optionally with an http/https scheme and a port, such as "m.example.com" or
     * "https://m.example.com".
     */
    public static boolean isValidHost(String host) {
        return host != null && HOST_PATTERN.matcher(host.trim()).matches();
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
