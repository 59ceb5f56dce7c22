/*
 * Encrypts a byte range with single DES in ECB mode and no padding, building a fresh key and
 * cipher on each call.
 */
package com.renletro.reader;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public abstract class DesUtil {

	public static byte[] encrypt(byte[] key, byte[] bytes, int off, int len) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		DESKeySpec s = new DESKeySpec(key);
		SecretKey k = SecretKeyFactory.getInstance("DES").generateSecret(s);
		// Without padding, doFinal throws IllegalBlockSizeException unless len is a multiple of
		// the 8-byte block, and DESKeySpec needs at least 8 key bytes.
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, k);
		return c.doFinal(bytes, off, len);
	}
}
