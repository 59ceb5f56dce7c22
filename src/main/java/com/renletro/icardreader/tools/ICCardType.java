package com.renletro.icardreader.tools;

/**
 * The card slot a reader talks to. JS passes the ordinal, so the order is part of the API.
 */
public enum ICCardType {
    ICC_SLOT,
    SIM_SLOT,
    NFC_SLOT,
    NFC_ID_SLOT
}
