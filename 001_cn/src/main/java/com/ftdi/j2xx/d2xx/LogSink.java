/*
 * Receives tagged log messages at four levels, as called by LogFacade.
 */
package com.ftdi.j2xx.d2xx;

public interface LogSink {
    void debug(String tag, String msg);

    void error(String tag, String msg);

    void warn(String tag, String msg);

    void info(String tag, String msg);
}
