/*
 * Immutable value for a serial port of a dock: app package, dock name and port name, each returned
 * by its getter as stored.
 */
package com.landicorp.android.eptapi.dock;

/** A serial port of a dock. */
public class DockPort {
    private final String packageName;
    private final String dockerName;
    private final String portName;

    /**
     * Package-private; arguments, null included, are stored as given.
     */
    DockPort(String packageName, String dockerName, String portName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDockerName() {
        return dockerName;
    }

    public String getPortName() {
        return portName;
    }
}
