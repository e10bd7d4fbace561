/*
 * Adapts the D2xx LogSink callbacks to AppLogger, mapping debug, error, warn and info each to one
 * AppLogger method, with the tag and message unchanged.
 */
package app.log;

import cn.soldalix.groups.utils.AppLogger;

import com.ftdi.j2xx.d2xx.LogSink;

public class D2xxLogger implements LogSink {
    @Override
    public void debug(String tag, String msg) {
        AppLogger.debug(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        AppLogger.reportError(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        AppLogger.logWarning(tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        AppLogger.writeInfo(tag, msg);
    }
}
