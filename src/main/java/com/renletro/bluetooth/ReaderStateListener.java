package com.renletro.bluetooth;

/**
 * Progress of a read: 0/4 init, 1/2/3/7 link states, 10 read start, 11 relay start, 12/13 auth,
 * 14/15 read info, 16 done.
 */
public interface ReaderStateListener {
    void stateChanged(int state);
}
