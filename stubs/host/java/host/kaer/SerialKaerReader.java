// Stand-in for a Kaer-style reader on a serial line: registers a simulated port path with the
// SerialPort stand-in (and creates the path as a plain file so the client's permission check
// passes); bytes written to the port go to the KaerReader, its replies come back on the port's
// input, which blocks (never signals end of stream) until the port is closed.
package host.kaer;

import com.cyrelio.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class SerialKaerReader implements SerialPort.Device {
    public final KaerReader reader;
    public final String path;

    public SerialKaerReader(KaerReader reader, String path) throws IOException {
        this.reader = reader;
        File f = new File(path).getAbsoluteFile();
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        f.createNewFile();
        this.path = f.getAbsolutePath();
        SerialPort.DEVICES.put(this.path, this);
    }

    /** The default port path of the simulated serial reader. */
    public static String defaultPath() {
        return new File(System.getProperty("java.io.tmpdir"), "kaer-sim/ttyS1").getAbsolutePath();
    }

    public void detach() {
        SerialPort.DEVICES.remove(path, this);
    }

    @Override
    public SerialPort.Link open(int baudrate) {
        return new Line();
    }

    private class Line implements SerialPort.Link {
        private final ArrayDeque<Byte> incoming = new ArrayDeque<>();
        private boolean closed;

        private final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Line.this) {
                    while (incoming.isEmpty()) {
                        if (closed) {
                            throw new IOException("port closed");
                        }
                        try {
                            Line.this.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException("interrupted");
                        }
                    }
                    int n = 0;
                    while (n < len && !incoming.isEmpty()) {
                        b[off + n++] = incoming.poll();
                    }
                    return n;
                }
            }
        };

        private final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Line.this) {
                    if (closed) {
                        throw new IOException("port closed");
                    }
                }
                for (byte[] reply : reader.receive(b, off, len)) {
                    synchronized (Line.this) {
                        for (byte x : reply) {
                            incoming.add(x);
                        }
                        Line.this.notifyAll();
                    }
                }
            }
        };

        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }

        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
