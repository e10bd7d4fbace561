/*
 * Helper of the speech stand-ins (com.iflytek.cloud, cn.gardario.tts.offline); no vendor code. Runs
 * Debian's espeak-ng binary with ProcessBuilder: speaks a text aloud, or writes it to a WAV file
 * (-w). The text goes in on stdin, so a text that starts with "-" is not read as an option.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class EspeakNg {
    public static final String BINARY = "/usr/bin/espeak-ng";

    /** espeak-ng's own defaults: words per minute, pitch 0..99, amplitude 0..200. */
    public static final int DEFAULT_SPEED = 175;
    public static final int DEFAULT_PITCH = 50;
    public static final int DEFAULT_AMPLITUDE = 100;

    /** Exit code and the text espeak-ng printed. */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public boolean ok() {
            return exitCode == 0;
        }
    }

    private EspeakNg() {
    }

    public static boolean available() {
        return new File(BINARY).canExecute();
    }

    /**
     * Speaks text (wavFile null) or writes it to wavFile. Texts holding Han characters use the
     * Mandarin voice (cmn), others espeak-ng's default voice. espeak-ng exits 0 even when it
     * cannot write the file, so a missing or empty file counts as failure (exit code 1).
     *
     * @throws IOException when espeak-ng cannot be started
     */
    public static Result run(String text, File wavFile, int speed, int pitch, int amplitude)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(BINARY);
        cmd.add("--stdin");
        if (hasHan(text)) {
            cmd.add("-v");
            cmd.add("cmn");
        }
        cmd.add("-s");
        cmd.add(String.valueOf(clamp(speed, 80, 450)));
        cmd.add("-p");
        cmd.add(String.valueOf(clamp(pitch, 0, 99)));
        cmd.add("-a");
        cmd.add(String.valueOf(clamp(amplitude, 0, 200)));
        if (wavFile != null) {
            File dir = wavFile.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            cmd.add("-w");
            cmd.add(wavFile.getAbsolutePath());
        }
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try {
            OutputStream in = process.getOutputStream();
            try {
                in.write(text.getBytes(Charset.forName("UTF-8")));
                in.close();
            } catch (IOException stoppedEarly) {
                // espeak-ng quit before reading its text; its output and exit code tell why
            }
            String output = readAll(process.getInputStream());
            int code = process.waitFor();
            if (code == 0 && wavFile != null && !(wavFile.isFile() && wavFile.length() > 0)) {
                code = 1;
                if (output.isEmpty()) {
                    output = "no audio written to " + wavFile;
                }
            }
            return new Result(code, output.trim());
        } finally {
            process.destroy();
        }
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean hasHan(String text) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), Charset.forName("UTF-8"));
    }
}
