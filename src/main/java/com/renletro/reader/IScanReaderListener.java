package com.renletro.reader;

import com.renletro.protocol.Frame;

/**
 * Receives the frames a reader sends on its own after scanReader (replies that no command waits for).
 */
public interface IScanReaderListener {
    void onScanResult(Frame frame);
}
