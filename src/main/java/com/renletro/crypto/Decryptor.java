package com.renletro.crypto;

/**
 * Left from the per-frame decryption that was removed from the NFC reader; it holds nothing.
 */
public class Decryptor {
}
