package com.landicorp.android.eptapi.dock;

/** A dock of the terminal, named per app package. */
public abstract class Docker {
    protected String packageName;
    protected String dockerName;

    Docker(String packageName, String dockerName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
    }
}
