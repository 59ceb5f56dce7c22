/*
 * Keeps terminal settings in the term_file SharedPreferences, the same file TransactionData opens,
 * and pushes the merchant name into the EMV core's terminal parameters.
 */
package com.renletro.transaction;

import android.content.Context;
import android.content.SharedPreferences;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TerminalConfig {
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public Context context;
	
	public TerminalConfig(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("term_file", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}
	
	public void setMerchantName(String merchantName) {
		final PosEmvCoreManager posEmvCoreManager = PosEmvCoreManager
				.getDefault();
		// The EMV environment is initialised before the parameters are read, edited and written
		// back with EmvSetTermPara.
		posEmvCoreManager.EmvEnvInit();
		PosEmvParam param = posEmvCoreManager.EmvGetTermPara();
		byte[] nameBytes = null;
		try {
			// GB2312 uses one byte for ASCII and two for Chinese characters, so the byte length
			// can exceed the character count.
			nameBytes = merchantName.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Zeroing first clears a longer earlier name: writing a 6-byte name after a 10-byte one
		// leaves bytes 6 to 9 zero.
		Arrays.fill(param.MerchName, (byte) 0);
		// A name longer than the terminal's buffer is cut to fit it.
		System.arraycopy(nameBytes, 0, param.MerchName, 0, Math.min(nameBytes.length, param.MerchName.length));
		posEmvCoreManager.EmvSetTermPara(param);
		prefsEditor.putString("MerchantName", merchantName);
		// commit writes synchronously before returning.
		prefsEditor.commit();
	}
	
	public String getMerchantName() {
		// Returns an empty string when no name has been saved.
		return prefs.getString("MerchantName", "");
	}
	
	public void setMerchantId(String merchantId) {
		prefsEditor.putString("MerchantID", merchantId);
		prefsEditor.commit();
	}

	public void setTermId(String termId) {
		prefsEditor.putString("termId", termId);
		prefsEditor.commit();
	}

}
