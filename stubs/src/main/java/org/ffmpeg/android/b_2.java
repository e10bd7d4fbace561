/*
 * Stand-in for the ffmpeg wrapper org.ffmpeg.android (obfuscated, not on a registry): the holder of
 * the shell callback a_2 that org.ffmpeg.android.a_2 reports to while ffmpeg runs.
 */
package org.ffmpeg.android;

public final class b_2 {
    private b_2() {
    }

    /** Gets each output line of ffmpeg, then its exit code. */
    public interface a_2 {
        void a(String line);

        void a(int exitCode);
    }
}
