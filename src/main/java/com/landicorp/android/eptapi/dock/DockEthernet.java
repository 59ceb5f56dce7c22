/*
 * Immutable value for an ethernet port of a dock: app package, dock name and port name, each
 * returned by its getter as stored.
 */
package com.landicorp.android.eptapi.dock;

/** The ethernet port of a dock. */
public class DockEthernet {
    private final String packageName;
    private final String dockerName;
    private final String ethernetName;

    /**
     * Package-private, so only this package creates these; arguments, null included, are stored as
     * given.
     */
    DockEthernet(String packageName, String dockerName, String ethernetName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.ethernetName = ethernetName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDockerName() {
        return dockerName;
    }

    public String getEthernetName() {
        return ethernetName;
    }
}
