// Stand-in for the licence server that SrReader.init asks to activate the device: a TCP server on
// 127.0.0.1 that reads the one-line JSON request {"appKey","activationCode","fingerprint",...} and
// always refuses it with {"code":201,"msg":"not activated"}. It activates nothing, whatever is sent.
package host.sr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import host.LoopbackServer;

public class SrLicenceServer extends LoopbackServer {
    public volatile JSONObject lastRequest;
    public volatile int requests;

    /** A server on that port of 127.0.0.1 (0: any free port). */
    public SrLicenceServer(int port) throws IOException {
        super(port);
        start("sr-licence-server");
    }

    @Override
    protected void serve(Socket s) throws IOException {
        s.setSoTimeout(5000);
        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        lastRequest = line == null ? null : JSON.parseObject(line);
        requests++;
        OutputStream out = s.getOutputStream();
        out.write("{\"code\":201,\"msg\":\"not activated\"}\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    protected void ended(Exception e) {
        lastRequest = null;
    }
}
