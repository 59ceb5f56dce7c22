package com.renletro.bluetooth;

/** Asked before each further read attempt (2, 3, ...); false ends the read. */
public interface RetryPolicy {
    boolean tryAgain(int attemptNo);
}
