/*
 * Stand-in for the offline TTS SDK's log sink (renamed vendor SDK, not served), as the project's
 * cn.gardario.utils.UscLogger forwards to it: log(type, level, message).
 */
package cn.gardario.utils;

public interface LogSink {
    void log(int type, int level, String message);
}
