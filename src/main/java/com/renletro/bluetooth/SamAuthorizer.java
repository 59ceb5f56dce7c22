/*
 * RequestHandler that answers every request by running SAM authorization on the given connection.
 * It uses SamService's new or legacy routine depending on isNewProtocol.
 */
package com.renletro.bluetooth;

import com.renletro.net.Connection;
import com.renletro.net.RequestHandler;
import com.renletro.protocol.JsonFrame;

public class SamAuthorizer implements RequestHandler {

    public ServerInfo serverInfo;
    public ReaderSettings settings;

    public SamAuthorizer(ReaderSettings settings, ServerInfo serverInfo) {
        this.settings = settings;
        this.serverInfo = serverInfo;
    }


    public int authorize(Connection conn) {

        try {
            if (SamService.INSTANCE.isNewProtocol()) {
                return SamService.INSTANCE.authorizeNew(conn, settings);
            } else {
                return SamService.INSTANCE.authorizeLegacy(conn, settings);
            }
        } catch (Exception e) {
            SrLog.error("authorize", e.getMessage());
            // Any exception during authorization is logged and reported as -10009 instead of being
            // thrown.
            return -10009;
        }
    }

    @Override
    public int handle(Connection conn, JsonFrame pkg) {
        // The incoming frame is ignored; only the connection is used.
        return authorize(conn);
    }
}
