/*
 * Common card reader contract: query state, connect by address, send frames with or without
 * awaiting a reply, set a scan listener, and close.
 */
package com.renletro.bluetooth2;

import com.renletro.protocol.Frame;
import com.renletro.reader.IScanReaderListener;

public interface ReaderDevice
{
    int getState();

    int connect(String address);

    void writePacket(Frame frame);

    Frame transCmd(Frame frame);

    void setScanListener(IScanReaderListener listener);

    void close();




}
