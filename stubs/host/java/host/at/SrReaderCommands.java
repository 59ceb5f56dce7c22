// Part of the uni-app host runner: the '@' command of the SRNfcReader licence server stand-in
// (127.0.0.1, always refuses activation). The ID card is put on the NFC with @srcard.
package host.at;

import com.renletro.idcardsrv.SrReader;

import java.util.Collections;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.sr.SrLicenceServer;

public class SrReaderCommands implements HostCommands {
    private SrLicenceServer licence;

    @Override
    public void start(Host host) throws Exception {
        try {
            licence = new SrLicenceServer(SrReader.licencePort);
        } catch (java.io.IOException busy) {
            licence = new SrLicenceServer(0);
            SrReader.licencePort = licence.port();
        }
        host.out().println("SR licence server on 127.0.0.1:" + licence.port() + " (refuses every activation)");
    }

    @Override
    public Map<String, String> commands() {
        return Collections.singletonMap("srlicence", "[down]: the SR licence server's address and last request (down stops it)");
    }

    @Override
    public String run(String name, String args, Host host) {
        if ("down".equals(args)) {
            licence.stop();
            return "SR licence server stopped";
        }
        return "SR licence server 127.0.0.1:" + licence.port() + ", " + licence.requests + " requests, last: " + licence.lastRequest;
    }
}
