/*
 * Read-only view of a transaction request Intent: amount, timeout, feature switches and a device
 * bitmask, each with a default when the extra is absent.
 */
package com.renletro.transaction;

import android.content.Intent;

import com.renletro.log2.Logger2;

public class TransactionRequest extends IntentWrapper {

	public TransactionRequest(Intent intent) {
		super(intent);
	}

	public long getAmount() {
		try {
			// A long amount reads as 0 through getIntExtra, because Bundle returns the default on
			// a type mismatch, so the long is then read. A long 150 gives 0 and then 150, while an
			// int 250 returns 250 directly.
			int amount = intent.getIntExtra("amount", 0);
			if (amount == 0) {
				return intent.getLongExtra("amount", 0l);
			}
			return amount;
		} catch (Exception e) {
			return intent.getLongExtra("amount", 0l);
		}
	}

	public int getTimeout() {
		return intent.getIntExtra("timeout", 60);
	}
	
	public boolean isEcSupported(){
		return intent.getBooleanExtra("isSupportEC", false);
	}

	public boolean isEmvLoadSpec(){
		return intent.getBooleanExtra("ifEMV_LOAD_SPEC", false);
	}

	public boolean isEmvLoadUnspec(){
		return intent.getBooleanExtra("ifEMV_LOAD_UNSPEC", false);
	}

	public boolean isSupportQ() {
		// Unlike the other switches, isSupportQ defaults to true.
		return intent.getBooleanExtra("isSupportQ", true);
	}
	
	public boolean isUseDeviceFlag1(){
		// use_device defaults to 7, with all three bits set, so each flag method returns true when
		// the extra is absent; a value of 5 makes Flag1 and Flag4 true and Flag2 false.
		int flag = intent.getIntExtra("use_device", 7);
		Logger2.logError(TransactionRequest.class, "flag = " + flag);
		return (flag & 1) > 0;
	}

	public boolean isUseDeviceFlag2(){
		int flag = intent.getIntExtra("use_device", 7);
		Logger2.logError(TransactionRequest.class, "flag = " + flag);
		return (flag & 2) > 0;
	}

	public boolean isUseDeviceFlag4(){
		int flag = intent.getIntExtra("use_device", 7);
		Logger2.logError(TransactionRequest.class, "flag = " + flag);
		return (flag & 4) > 0;
	}


}
