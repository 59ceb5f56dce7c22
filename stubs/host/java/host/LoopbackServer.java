// Part of the server and device stand-ins: a TCP server on 127.0.0.1 that serves one client
// connection at a time on its own daemon thread until stopped.
package host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer {
    public final ServerSocket server;

    /** A server on that port of 127.0.0.1 (0: any free port); start() begins accepting. */
    protected LoopbackServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    /** Accepts clients on a thread of that name. */
    protected void start(String name) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (IOException | RuntimeException e) {
                    ended(e);
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Serves one client. */
    protected abstract void serve(Socket s) throws IOException;

    /** The client's connection (or the accept) ended in e. */
    protected abstract void ended(Exception e);

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
