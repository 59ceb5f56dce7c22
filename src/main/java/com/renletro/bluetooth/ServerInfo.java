/*
 * Serializable server endpoint with chainable setters for host and port. toString labels it by
 * name, falling back to the host.
 */
package com.renletro.bluetooth;

import java.io.Serializable;

public class ServerInfo implements Serializable {

    public int listenPort = 6001;
    public int priority;
    public String host;
    public int port;
    public String name;

    public int failCount = 0;
    public int successCount = 0;
    public int lastUsed = 0;
    public int weight = 0;



    public ServerInfo setHost(String host) {
        this.host = host;
        return this;
    }
    public String getHost() {

        return host;
    }

    public ServerInfo setPort(int port) {
        this.port = port;
        return this;
    }

    public int getPort() {
        return this.port;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // A name that is empty or only spaces counts as missing, so a name of "  " makes this
        // return the host.
        if(name != null && name.trim().length() != 0){
            return name;
        }else{
            return host;
        }
    }
}
