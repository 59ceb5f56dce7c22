/*
 * Lazily created singleton whose setServer changes the port stored for a host in the ReaderManager
 * singleton's settings and returns itself for chaining.
 */
package com.renletro.bluetooth;

public class ReaderConfig{

    public static ReaderConfig instance;

    public static ReaderConfig getInstance() {
        if(instance==null){
            instance=new ReaderConfig();
        }
        return instance;
    }

    public ReaderConfig setServer(String host, int port) {
        ReaderManager.getInstance().setServer(host,port);
        return this;
    }


}
