// Stand-in for an SR ID card reader on a serial line: registers a simulated port path with the
// serial-port stand-in (com.cyrelio.serialport.SerialPort); bytes written to the port go to the
// SrReaderSim, its replies come back on the port's input, which blocks until the port is closed.
package host.sr;

import com.cyrelio.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialSrReader implements SerialPort.Device {
    private static final byte[] CLOSED = new byte[0];

    public final SrReaderSim reader;
    public final String path;
    /** The baud rate of the last open. */
    public volatile int baudRate;

    public SerialSrReader(SrReaderSim reader, String path) {
        this.reader = reader;
        this.path = new File(path).getAbsolutePath();
        SerialPort.DEVICES.put(this.path, this);
    }

    /** The default port path of the simulated SR serial reader. */
    public static String defaultPath() {
        return new File(System.getProperty("java.io.tmpdir"), "sr-sim/ttyS3").getAbsolutePath();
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
                        throw new IOException("interrupted");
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
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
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
