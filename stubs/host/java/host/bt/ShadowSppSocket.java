// Stand-in for the remote end of a classic Bluetooth RFCOMM (SPP) link (a Robolectric shadow of
// BluetoothSocket on ShadowBluetoothSocket's pipes): connect() joins the socket to the simulated
// device registered under the remote address, or is refused when none is; close() ends the link.
package host.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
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
