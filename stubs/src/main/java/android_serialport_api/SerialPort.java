/*
 * Stand-in for android-serialport-api's SerialPort (a device; Java class plus libserial_port.so, not
 * served in this package), as SerialPortHelper uses it. The stand-in is the device: the port lives
 * in memory only and never opens the device path, so a machine with a real port at that path is
 * left alone. Reads wait for bytes given to receive(); every written byte is kept, for a run or test
 * to read with getWrittenBytes(). Speed and flags are kept; no line settings are made.
 */
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final File device;
    private final int baudrate;
    private final int flags;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final InputStream in;
    private final OutputStream out;
    private volatile boolean closed;
    private volatile boolean inputClosed;
    private volatile boolean outputClosed;

    /**
     * android-serialport-api's constructor checks that the device can be read and written, throws
     * SecurityException when it cannot, and opens it natively with the given speed. This one
     * checks nothing, never throws, and only stores its arguments.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        this.device = device;
        this.baudrate = baudrate;
        this.flags = flags;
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
    }

    /** Every byte written to the port so far. */
    public byte[] getWrittenBytes() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    /** Bytes that reads from getInputStream() will return, as if the device sent them. */
    public void receive(byte[] data) {
        synchronized (pending) {
            pending.write(data, 0, data.length);
            pending.notifyAll();
        }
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
        }

        @Override
        public void close() {
            outputClosed = true;
        }
    }
}
