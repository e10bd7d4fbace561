package app.log;

import cn.soldalix.groups.utils.AppLogger;

import com.ftdi.j2xx.d2xx.c_2;

/**
 * Maps the four callbacks to AppLogger levels in order: debug, error, warning, info.
 */
public class D2xxLogger implements c_2 {
    @Override
    public void a(String tag, String msg) {
        AppLogger.debug(tag, msg);
    }

    @Override
    public void b(String tag, String msg) {
        AppLogger.reportError(tag, msg);
    }

    @Override
    public void c(String tag, String msg) {
        AppLogger.logWarning(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        AppLogger.writeInfo(tag, msg);
    }
}
