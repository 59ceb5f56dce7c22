// Stand-in for a reader on a serial line: registers a simulated port path with the serial-port
// stand-in (com.cyrelio.serialport.SerialPort) and creates the path as a plain file so a client's
// permission check passes; bytes written to the port go to the reader's frame logic, its replies
// come back on the port's input, which blocks (never signals end of stream) until the port is closed.
package host.serial;

import com.cyrelio.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

import host.FrameDevice;

public class SerialReader implements SerialPort.Device {
    private static final byte[] CLOSED = new byte[0];

    public final String path;
    /** The baud rate of the last open. */
    public volatile int baudRate;
    private final FrameDevice reader;

    public SerialReader(FrameDevice reader, String path) throws IOException {
        this.reader = reader;
        File f = new File(path).getAbsoluteFile();
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        f.createNewFile();
        this.path = f.getAbsolutePath();
        SerialPort.DEVICES.put(this.path, this);
    }

    /** A port path under the temporary directory. */
    public static String tmpPath(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name).getAbsolutePath();
    }

    public void detach() {
        SerialPort.DEVICES.remove(path, this);
    }

    @Override
    public SerialPort.Link open(int baudrate) {
        this.baudRate = baudrate;
        final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        final InputStream in = new InputStream() {
            private byte[] chunk = new byte[0];
            private int pos;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (pos == chunk.length) {
                    try {
                        chunk = incoming.take();
                    } catch (InterruptedException e) {
                        throw new java.io.InterruptedIOException("interrupted");
                    }
                    pos = 0;
                    if (chunk == CLOSED) {
                        incoming.add(CLOSED);
                        throw new IOException("port closed");
                    }
                }
                int n = Math.min(len, chunk.length - pos);
                System.arraycopy(chunk, pos, b, off, n);
                pos += n;
                return n;
            }
        };
        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (incoming.contains(CLOSED)) {
                    throw new IOException("port closed");
                }
                incoming.addAll(reader.receive(b, off, len));
            }
        };
        return new SerialPort.Link() {
            public InputStream getInputStream() {
                return in;
            }

            public OutputStream getOutputStream() {
                return out;
            }

            public void close() {
                incoming.add(CLOSED);
            }
        };
    }
}
