package com.renletro.bluetooth;

import com.renletro.icardreader.model.IdentityCardZ;

/** Receives the card of a successful read. */
public interface IdInfoListener {
    void idInfo(IdentityCardZ card);
}
