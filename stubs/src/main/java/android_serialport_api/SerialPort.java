/*
 * Stand-in for android-serialport-api's SerialPort (a device; Java class plus libserial_port.so, not
 * served in this package), as SerialPortHelper uses it. When the device path exists it is opened as
 * a file: reads wait for more bytes at its end (like a port that has nothing to say yet), writes go
 * to it (a regular file therefore reads back what is written; use a pty pair for two directions).
 * When the path does not exist the port lives in memory: reads wait for bytes given to receive().
 * Either way every written byte is also kept, for a run or test to read with getWrittenBytes().
 * Speed and flags are kept; no line settings are made.
 */
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final File device;
    private final int baudrate;
    private final int flags;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final FileInputStream fileIn;
    private final FileOutputStream fileOut;
    private final InputStream in;
    private final OutputStream out;
    private volatile boolean closed;
    private volatile boolean inputClosed;
    private volatile boolean outputClosed;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        this.device = device;
        this.baudrate = baudrate;
        this.flags = flags;
        if (device.exists()) {
            fileIn = new FileInputStream(device);
            try {
                fileOut = new FileOutputStream(device, true);
            } catch (IOException e) {
                fileIn.close();
                throw e;
            }
        } else {
            fileIn = null;
            fileOut = null;
        }
        in = new PortInput();
        out = new PortOutput();
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        closed = true;
        synchronized (pending) {
            pending.notifyAll();
        }
        try {
            if (fileIn != null) {
                fileIn.close();
            }
            if (fileOut != null) {
                fileOut.close();
            }
        } catch (IOException ignored) {
            // nothing is left to flush
        }
    }

    /** Every byte written to the port so far. */
    public byte[] getWrittenBytes() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    /** In-memory port: bytes that reads from getInputStream() will return, as if the device sent them. */
    public void receive(byte[] data) {
        synchronized (pending) {
            pending.write(data, 0, data.length);
            pending.notifyAll();
        }
    }

    /** True when the device path was opened, false when the port lives in memory. */
    public boolean isDeviceFile() {
        return fileIn != null;
    }

    private class PortInput extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (fileIn != null) {
                while (!closed && !inputClosed) {
                    int n = fileIn.read(buffer, off, len);
                    if (n > 0) {
                        return n;
                    }
                    pause();
                }
                return -1;
            }
            synchronized (pending) {
                while (!closed && !inputClosed && pending.size() == 0) {
                    try {
                        pending.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted");
                    }
                }
                if (closed || inputClosed || pending.size() == 0) {
                    return -1;
                }
                byte[] data = pending.toByteArray();
                int n = Math.min(len, data.length);
                System.arraycopy(data, 0, buffer, off, n);
                pending.reset();
                pending.write(data, n, data.length - n);
                return n;
            }
        }

        @Override
        public void close() {
            inputClosed = true;
            synchronized (pending) {
                pending.notifyAll();
            }
        }

        private void pause() throws IOException {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
        }
    }

    private class PortOutput extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int off, int len) throws IOException {
            if (closed || outputClosed) {
                throw new IOException(device + " is closed");
            }
            synchronized (written) {
                written.write(data, off, len);
            }
            if (fileOut != null) {
                fileOut.write(data, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            if (fileOut != null) {
                fileOut.flush();
            }
        }

        @Override
        public void close() {
            outputClosed = true;
        }
    }
}
