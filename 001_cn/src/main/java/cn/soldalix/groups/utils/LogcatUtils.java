/*
 * Runs logcat as a child process, either to clear the log buffer or to dump it once and copy up to
 * a line limit into the app logger or a given writer. Failures are only logged and never reach the
 * caller.
 */
package cn.soldalix.groups.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * Logcat 工具类
 *
 */
public final class LogcatUtils {

    public static void clearLogcat() {
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (Exception e) {
            AppLogger.logError("Logcat", "clear error", e);
        }
    }

    public static void captureLogcat(int linesCount) {
        BufferedReader bufferedReader = null;
        try {
            // "-d" dumps the buffer and exits, so the read loop ends at end of stream; "-v time"
            // adds a timestamp to each line.
            Process process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "-v", "time"});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int count = 0;
            // 最多读linesCount行，否则日志太多了
            while ((line = bufferedReader.readLine()) != null && count++ < linesCount) {
                AppLogger.printLine(line);
            }
        } catch (Exception e) {
            AppLogger.logError("Logcat", "capture error", e);
        } finally {
            IoUtils.closeQuietly(bufferedReader);
        }
    }

    /**
     * The writer is neither flushed nor closed here; the caller keeps ownership of it.
     */
    public static void captureLogcatTo(Writer writer, int linesCount) {

        BufferedReader bufferedReader = null;
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "-v", "time"});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int count = 0;
            // 最多读linesCount行，否则日志太多了
            while ((line = bufferedReader.readLine()) != null && count++ < linesCount) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (Exception e) {
            AppLogger.logError("Logcat", "capture error", e);
        } finally {
            IoUtils.closeQuietly(bufferedReader);
        }
    }
}
