package com.cyrelio.sdk.bt;

/** Bluetooth reader families: KT8000 readers (A/B/unicom frames) and KT8003 terminals (also A5A5 events). */
public enum Device {
    KT8000,
    KT8003
}
