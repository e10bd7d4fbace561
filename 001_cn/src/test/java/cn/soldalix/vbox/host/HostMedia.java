/*
 * Installs a MediaInfoProvider on Robolectric's MediaPlayer shadow. The provider reads each data
 * source's path and gives a WAV file its real length. For any other source it registers an
 * IOException and returns no media info.
 */
package cn.soldalix.vbox.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The host's media player (Robolectric's MediaPlayer shadow) plays the audio files the app hands
 * it: a PCM WAV file lasts as long as its data says; any other source fails to open, as a file the
 * player cannot read does.
 */
public final class HostMedia {
    private HostMedia() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The path comes from the source's private dataSource field.
                String path = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
                int duration = wavMillis(new File(path));
                if (duration < 0) {
                    ShadowMediaPlayer.addException(source, new IOException("cannot play " + source));
                    return null;
                }
                return new ShadowMediaPlayer.MediaInfo(duration, 0);
            }
        });
    }

    /** Duration of a PCM WAV file in ms, or -1 when the file is none. */
    static int wavMillis(File file) {
        if (!file.isFile()) {
            return -1;
        }
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            // Reads the 44-byte header, which in the plain PCM form keeps the byte rate at offset
            // 28 and the data length at offset 40. A file shorter than 44 bytes makes readFully
            // throw, and that becomes -1.
            byte[] h = new byte[44];
            f.readFully(h);
            if (!"RIFF".equals(new String(h, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(h, 8, 4, "US-ASCII"))) {
                return -1;
            }
            long byteRate = le(h, 28);
            long dataBytes = le(h, 40);
            // Example: 16 kHz mono 16-bit PCM has a byteRate of 32000, so 64000 data bytes give
            // 64000 × 1000 / 32000 = 2000 ms. A zero or negative byte rate gives -1 instead of a
            // division.
            return byteRate <= 0 ? -1 : (int) (dataBytes * 1000 / byteRate);
        } catch (IOException e) {
            return -1;
        }
    }

    private static long le(byte[] b, int at) {
        // Assembles an unsigned little-endian 32-bit value; masking each byte with 0xFFL stops
        // sign extension from spilling into the higher bits.
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
