/*
 * Stand-in for the ffmpeg wrapper org.ffmpeg.android (obfuscated, not on a registry): the ffmpeg
 * controller VLiveWorkerService makes. It runs Debian's /usr/bin/ffmpeg with ProcessBuilder (nothing
 * is installed; the directory given becomes the working directory), hands each output line (split
 * at CR and LF, so progress lines come one by one) to the callback's a(String), then the exit code
 * to a(int). When ffmpeg cannot start, the callback gets the reason and exit code 127.
 * The Object[] the callers pass is a two-slot holder (LiveServer's recordArgs, pushArgs, mergeArgs):
 * slot 0 receives the running java.lang.Process, which the callers later stop with the static
 * a(pid, ...) (and cleared again when ffmpeg ends, if still the same); slot 1 is left alone.
 * The ffmpeg command lines are built from the two strings each call gets (see a, b, c).
 */
package org.ffmpeg.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class a_2 {
    public static final String FFMPEG = "/usr/bin/ffmpeg";

    private final File workDir;

    public a_2(Context context, File dir) throws IOException {
        this(context, dir, false);
    }

    /** reinstall: the real wrapper copied its ffmpeg binary again; Debian's binary needs no copy. */
    public a_2(Context context, File dir, boolean reinstall) throws IOException {
        this.workDir = dir;
    }

    /** Joins the files listed in listFile (ffmpeg concat list) into outFile, streams copied, as MP4. */
    public void a(Object[] holder, String listFile, String outFile, b_2.a_2 callback)
            throws IOException, InterruptedException {
        run(holder, Arrays.asList("-f", "concat", "-safe", "0", "-i", listFile,
                "-c", "copy", "-f", "mp4", outFile), callback);
    }

    /** Records the stream at inUrl into outFile, streams copied, as MP4. */
    public void b(Object[] holder, String inUrl, String outFile, b_2.a_2 callback)
            throws IOException, InterruptedException {
        run(holder, Arrays.asList("-i", inUrl, "-c", "copy", "-f", "mp4", outFile), callback);
    }

    /** Pushes the stream at inUrl on to pushUrl, streams copied (FLV for rtmp, RTSP for rtsp). */
    public void c(Object[] holder, String inUrl, String pushUrl, b_2.a_2 callback)
            throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList("-i", inUrl, "-c", "copy"));
        String scheme = pushUrl.toLowerCase();
        if (scheme.startsWith("rtmp")) {
            args.addAll(Arrays.asList("-f", "flv"));
        } else if (scheme.startsWith("rtsp")) {
            args.addAll(Arrays.asList("-f", "rtsp"));
        }
        args.add(pushUrl);
        run(holder, args, callback);
    }

    /**
     * Stops the process whose id the string starts with ("1234" or "1234, exitValue=..."): SIGTERM
     * (ffmpeg then exits with 255), or SIGKILL when force is true; waits for kill when wait is true.
     */
    public static void a(String pid, boolean force, boolean wait) {
        String digits = pid == null ? "" : pid.trim().replaceFirst("^(\\d+).*$", "$1");
        if (digits.isEmpty() || !digits.matches("\\d+")) {
            return;
        }
        try {
            Process kill = new ProcessBuilder("kill", force ? "-KILL" : "-TERM", digits)
                    .redirectErrorStream(true).start();
            if (wait) {
                kill.waitFor();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run(Object[] holder, List<String> args, final b_2.a_2 callback) throws InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(FFMPEG);
        cmd.add("-nostdin");
        cmd.add("-y");
        cmd.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (workDir != null && workDir.isDirectory()) {
            builder.directory(workDir);
        }
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            if (callback != null) {
                callback.a("cannot run " + FFMPEG + ": " + e.getMessage());
                callback.a(127);
            }
            return;
        }
        if (holder != null && holder.length > 0) {
            holder[0] = process;
        }
        Thread reader = new Thread(() -> readLines(process.getInputStream(), callback), "ffmpeg-output");
        reader.start();
        try {
            int exitCode = process.waitFor();
            reader.join();
            if (callback != null) {
                callback.a(exitCode);
            }
        } catch (InterruptedException e) {
            process.destroy();
            throw e;
        } finally {
            if (holder != null && holder.length > 0 && holder[0] == process) {
                holder[0] = null;
            }
        }
    }

    private static void readLines(InputStream in, b_2.a_2 callback) {
        StringBuilder line = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"))) {
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    deliver(line, callback);
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException ignored) {
            // the process was stopped; what was read is delivered below
        }
        deliver(line, callback);
    }

    private static void deliver(StringBuilder line, b_2.a_2 callback) {
        if (line.length() > 0) {
            if (callback != null) {
                callback.a(line.toString());
            }
            line.setLength(0);
        }
    }
}
