/*
 * Puts a currency string and an int balance into the Intent; the setter returns this so calls can
 * be chained.
 */
package com.renletro.transaction;

import android.content.Intent;

public class BalanceRequest extends IntentWrapper {

	public BalanceRequest(Intent intent) {
		super(intent);
	}

	public BalanceRequest setCurrencyBalance(String currency, int balance) {
		intent.putExtra("currency", currency);
		intent.putExtra("balance", balance);
		return this;
	}
}
