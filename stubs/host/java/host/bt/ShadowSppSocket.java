// Stand-in for the remote end of a classic Bluetooth RFCOMM (SPP) link (a Robolectric shadow of
// BluetoothSocket on ShadowBluetoothSocket's pipes): connect() joins the socket to the simulated
// device registered under the remote address, or is refused when none is; close() ends the link.
// As on a real RFCOMM socket, writes are not buffered and a read at the end of the link fails.
package host.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothSocket.class)
public class ShadowSppSocket extends ShadowBluetoothSocket {
    /** A simulated SPP device: gets the app's bytes on fromApp and answers on toApp. */
    public interface Peer {
        Closeable attach(InputStream fromApp, OutputStream toApp) throws IOException;
    }

    /** Simulated SPP devices by Bluetooth address. */
    public static final Map<String, Peer> PEERS = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothSocket realSocket;
    private Closeable link;
    private InputStream in;
    private OutputStream out;

    @Implementation
    @Override
    protected synchronized InputStream getInputStream() {
        if (in == null) {
            in = new FilterInputStream(super.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n < 0) {
                        throw new IOException("bt socket closed, read return: -1");
                    }
                    return n;
                }
            };
        }
        return in;
    }

    @Implementation
    @Override
    protected synchronized OutputStream getOutputStream() {
        if (out == null) {
            out = new FilterOutputStream(super.getOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    this.out.write(b, off, len);
                    this.out.flush();
                }
            };
        }
        return out;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        BluetoothDevice device = ReflectionHelpers.getField(realSocket, "mDevice");
        Peer peer = device == null ? null : PEERS.get(device.getAddress());
        if (peer == null) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        super.connect();
        link = peer.attach(getOutputStreamSink(), getInputStreamFeeder());
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (link != null) {
            link.close();
            link = null;
            getOutputStream().close();
        }
    }
}
