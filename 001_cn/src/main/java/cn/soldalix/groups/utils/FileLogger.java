/*
 * Builds a daily file name per tag, <tag>_yyyy-MM-dd_log.txt, passes it and then the message to
 * the object from com.lazy.library.logging.e.f(), then makes a no-argument call.
 */
package cn.soldalix.groups.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    public static void writeLog(String tag, String message) {
        final String time = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        com.lazy.library.logging.d_2 logger = com.lazy.library.logging.e.f();
        logger.a(String.format("%s_%s_log.txt", tag, time));
        logger.a((Object) message);
        logger.a();
    }
}
