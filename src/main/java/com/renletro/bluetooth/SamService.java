package com.renletro.bluetooth;

import com.garsavan.idhelper.ConsantHelper;
import com.renletro.command.CommandFactory;
import com.renletro.json.JsonObject;
import com.renletro.net.Connection;
import com.renletro.protocol.Frame;
import com.renletro.protocol.JsonFrame;

import java.io.IOException;

import sunrise.api.CommonUtil;

/**
 * The credentials of a read: the local pre-check and the sign-in with the decoding server.
 */
public class SamService {
    public static final SamService INSTANCE = new SamService();

    /**
     * Local pre-check before any server is asked: 0 when appKey, appSecret and password are set
     * (CommonUtil), else ACCOUNT_UNAUTHORIZED (no appKey/appSecret) or NO_PASS (no password).
     */
    public int authorize(ReaderSettings settings) {
        CommonUtil c = CommonUtil.getInstance();
        if (EmptyChecker.isEmpty2(c.getAppKey()) || EmptyChecker.isEmpty2(c.getAppSecret())) {
            return ConsantHelper.ACCOUNT_UNAUTHORIZED;
        }
        if (EmptyChecker.isEmpty2(c.getPassword())) {
            return ConsantHelper.NO_PASS;
        }
        return 0;
    }

    public boolean isNewProtocol() {
        return true;
    }

    /**
     * Sends the JSON sign-in frame (HEAD: ACTION "AUTH", TRACE_ID; BODY: credentials and device
     * details) and returns the reply's HEAD.CODE, 0 when signed in. The reply's BODY.hexData, when
     * given, becomes the settings' data key.
     */
    public int authorizeNew(Connection conn, ReaderSettings settings) throws IOException {
        CommonUtil c = CommonUtil.getInstance();
        JsonFrame req = (JsonFrame) CommandFactory.create(CommandFactory.JSON_AUTH);
        req.getHead().put("ACTION", "AUTH").put("TRACE_ID", settings.traceId);
        req.put("appKey", c.getAppKey()).put("appSecret", c.getAppSecret()).put("password", c.getPassword())
                .put("deviceId", settings.deviceId).put("packageName", settings.packageName)
                .put("deviceModel", settings.deviceModel).put("osVersion", settings.osVersion)
                .put("sdkVersion", settings.sdkVersion).put("appVersion", settings.appVersion)
                .put("mode", settings.mode).put("sessionToken", settings.sessionToken);
        conn.send(req);
        Frame reply = conn.receive();
        if (!(reply instanceof JsonFrame) || ((JsonFrame) reply).getCode() == null) {
            return -10009;
        }
        JsonFrame json = (JsonFrame) reply;
        if (json.getCode() == 0 && json.getBody() instanceof JsonObject) {
            String key = ((JsonObject) json.getBody()).getString("hexData");
            if (key != null) {
                settings.setHexData(key);
            }
        }
        return json.getCode();
    }

    /** The legacy sign-in is the same exchange. */
    public int authorizeLegacy(Connection conn, ReaderSettings settings) throws IOException {
        return authorizeNew(conn, settings);
    }
}
