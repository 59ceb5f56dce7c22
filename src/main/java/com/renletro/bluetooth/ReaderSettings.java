/*
 * Holds the reader configuration as public fields with plain accessors. findServer is the only
 * method with logic: a linear lookup by host in servers that adds an entry when none matches. The
 * getters return the live lists, so a caller's edits change these settings directly.
 */
package com.renletro.bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's configuration: decoding servers, data keys, and the device and app details that a
 * read sends with the sign-in.
 */
public class ReaderSettings {
    /**
     * servers is the only list that findServer searches or grows. The other five lists are only
     * handed out by their getters here.
     */
    public List<ServerInfo> servers = new ArrayList<>();
    public List<ServerInfo> wsServers = new ArrayList<>();
    public List<ServerInfo> extraServers = new ArrayList<>();
    public List<ServerInfo> backupServers = new ArrayList<>();
    public List<ServerInfo> carrierServers = new ArrayList<>();
    public List<ServerInfo> presetServers = new ArrayList<>();
    public String backupServer;
    public String carrierHost;
    public String presetAddress;
    /**
     * carrier starts as "" while the other strings start as null, so getCarrier never returns null
     * unless a caller sets it so.
     */
    public String carrier = "";

    public String samHex;
    public String samKeyHex;
    public String sessionKey;
    public String hexData;
    public String rawHex;
    public boolean hexEncoded;

    /**
     * traceId is the one detail with both a getter and a setter. DeviceInfo.reportResult reads it
     * for its log line.
     */
    public String traceId;
    public int deviceType;
    public String extraInfo;
    public String deviceId;
    public int mode;
    public String sessionToken;
    public String deviceName;
    public String packageName;
    public String deviceModel;
    public String osVersion;
    public String sdkVersion;
    public String appVersion;
    public boolean autoConnect;
    public String readerType;
    public int readMode;
    /**
     * setExtras stores the caller's object itself, so later changes made through that reference
     * show up here.
     */
    public org.json.JSONObject extras;

    /**
     * The server of that host; a host not in the list is added to servers, so setServer can give
     * it its port.
     */
    public ServerInfo findServer(String host) {
        // The first entry whose host equals the given one wins. With hosts a, b, a,
        // findServer("a") returns the first entry.
        for (ServerInfo s : servers) {
            if (host != null && host.equals(s.getHost())) {
                return s;
            }
        }
        // A null host matches no entry, so each call with null adds another entry with a null
        // host. Each miss on a non-null host also adds one entry, so repeated lookups of new hosts
        // grow servers.
        ServerInfo s = new ServerInfo().setHost(host);
        servers.add(s);
        return s;
    }

    public List<ServerInfo> getServers() { return servers; }
    public List<ServerInfo> getWsServers() { return wsServers; }
    public List<ServerInfo> getExtraServers() { return extraServers; }
    public List<ServerInfo> getBackupServers() { return backupServers; }
    public List<ServerInfo> getCarrierServers() { return carrierServers; }
    public List<ServerInfo> getPresetServers() { return presetServers; }
    public String getBackupServer() { return backupServer; }
    public String getCarrierHost() { return carrierHost; }
    public String getPresetAddress() { return presetAddress; }
    public String getCarrier() { return carrier; }

    public String getSamHex() { return samHex; }
    public String getSamKeyHex() { return samKeyHex; }
    public String getSessionKey() { return sessionKey; }
    public String getHexData() { return hexData; }
    public void setHexData(String hexData) { this.hexData = hexData; }
    public String getRawHex() { return rawHex; }
    public boolean isHexEncoded() { return hexEncoded; }

    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setMode(int mode) { this.mode = mode; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setAutoConnect(boolean autoConnect) { this.autoConnect = autoConnect; }
    public void setReaderType(String readerType) { this.readerType = readerType; }
    public void setReadMode(int readMode) { this.readMode = readMode; }
    public void setExtras(org.json.JSONObject extras) { this.extras = extras; }
}
