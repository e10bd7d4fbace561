/*
 * Static helpers that read device identification strings. Two methods read system properties
 * through reflection on the hidden android.os.SystemProperties class. One picks a display version
 * from Build fields, and one parses the kernel version from the output of a shell process. The
 * methods share no state and can be called in any order.
 */
package cn.soldalix.vscreen.ui.device_test.info;

import android.os.Build;

import cn.soldalix.groups.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class DeviceInfo {

    /**
     * 获取基带版本
     *
     * @return 基带版本
     */
    public static String getBasebandVersion() {
        // Stays empty if the reflective lookup or call throws, because the catch block leaves it
        // untouched.
        String ret = "";
        try {
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Object invoker = cl.newInstance();
            Method m = cl.getMethod("get", new Class[]{String.class, String.class});
            // The second argument is the default that SystemProperties.get returns when the
            // baseband property is not set.
            Object result = m.invoke(invoker, new Object[]{"gsm.version.baseband", "no message"});
            ret = (String) result;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 获取系统的名称、版本等属性
     *
     * @param key 属性名
     * @return 属性值，读取失败时返回null
     */
    public static String getSystemProperty(String key) {
        String value;
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method method = cls.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[1];
            valueArgs[0] = key;
            // SystemProperties.get(String) is static, so the receiver passed to invoke is null.
            value = (String) method.invoke(null, valueArgs);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed lookup returns null, while a property that reads as null returns an empty
            // string, so callers can tell the two cases apart.
            return null;
        }
        return value != null ? value : "";
    }

    /**
     * 获取软件版本号
     *
     * @return 软件版本号
     */
    public static String getDisplayVersion() {
        // Returns DISPLAY when it already embeds INCREMENTAL, and otherwise INCREMENTAL alone; for
        // example, DISPLAY "ABC.123.user" with INCREMENTAL "123" yields "ABC.123.user".
        return Build.DISPLAY.contains(Build.VERSION.INCREMENTAL) ? Build.DISPLAY : Build.VERSION.INCREMENTAL;
    }

    /**
     * 获取Kernel版本
     * 
     * @return Kernel版本
     */
    public static String getKernelVersion() {
        Process process = null;
        String kernelVersion = "";
        String content = "";

        try {
            process = Runtime.getRuntime().exec("cat /proc/version");
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8 * 1024);

        String line;
        try {
            // The lines are joined with no separator, so the whole file becomes one string.
            while ((line = bufferedReader.readLine()) != null)
                content += line;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!StringUtils.isEmpty(content)) {
                // Takes the text after the first "version " (8 characters) up to the next space;
                // for example, "Linux version 4.9.0 (gcc) #1" gives "4.9.0".
                String rest = content.substring(content.indexOf("version ") + 8);
                kernelVersion = rest.substring(0, rest.indexOf(" "));
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return kernelVersion;
    }
}
