// Stand-in for the vendor JNI serial-port library (com.cyrelio.serialport): no tty setup (the baud
// rate is not applied). A path that a simulated reader has registered opens that reader's streams;
// any other path is opened as a plain file for reading and writing.
package com.cyrelio.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPort {
    /** The two ends of an opened port. */
    public interface Link {
        InputStream getInputStream();

        OutputStream getOutputStream();

        void close();
    }

    /** Opens a link to the device behind a port path. */
    public interface Device {
        Link open(int baudrate) throws IOException;
    }

    /** Simulated devices by absolute port path (filled by the host's reader simulators). */
    public static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    private final Link link;

    public SerialPort(String path, int baudrate) throws SecurityException, IOException {
        File file = new File(path);
        Device device = DEVICES.get(file.getAbsolutePath());
        if (device != null) {
            link = device.open(baudrate);
            return;
        }
        if (!file.canRead() || !file.canWrite()) {
            throw new SecurityException("no read/write access to " + path);
        }
        final FileInputStream in = new FileInputStream(file);
        final FileOutputStream out = new FileOutputStream(file);
        link = new Link() {
            public InputStream getInputStream() {
                return in;
            }

            public OutputStream getOutputStream() {
                return out;
            }

            public void close() {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        };
    }

    public InputStream getInputStream() {
        return link.getInputStream();
    }

    public OutputStream getOutputStream() {
        return link.getOutputStream();
    }

    public void close() {
        link.close();
    }
}
