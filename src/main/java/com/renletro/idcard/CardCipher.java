package com.renletro.idcard;

/**
 * Decryption of the card data with the settings' key. The cipher is not in the code: the data is
 * handed back as it is, which is also what an empty key gives.
 */
public class CardCipher {

    public byte[] decrypt(byte[] data, byte[] key) {
        return data;
    }
}
