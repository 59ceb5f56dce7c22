// Stand-in for a device on a serial line (the one SerialPort2 opens at /dev/ttyGS0): a loopback
// plug attached to the ODM tty stand-in. What the host writes comes back to it; the device can also
// send bytes of its own.
package standin;

import com.odm.tty.TtyDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialDeviceStandIn {
    public final String path;
    private final BlockingQueue<Integer> toHost = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public SerialDeviceStandIn(String path) {
        this.path = path;
        TtyDevice.attach(path, new InputStream() {
            @Override
            public int read() throws java.io.IOException {
                try {
                    return toHost.take();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }

            @Override
            public int available() {
                return toHost.size();
            }
        }, new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (received) {
                    received.write(b);
                }
                toHost.add(b & 0xFF);
            }
        });
    }

    /** The device sends bytes to the host. */
    public void send(byte[] data) {
        for (byte b : data) {
            toHost.add(b & 0xFF);
        }
    }

    /** All bytes the host has written so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void unplug() {
        TtyDevice.detach(path);
    }
}
