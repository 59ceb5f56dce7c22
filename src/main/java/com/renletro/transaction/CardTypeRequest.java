/*
 * Stores a card type int in the Intent under cardType.
 */
package com.renletro.transaction;

import android.content.Intent;

public class CardTypeRequest extends IntentWrapper {

	public CardTypeRequest(Intent intent) {
		super(intent);
	}

	public void setCardType(int cardType) {
		intent.putExtra("cardType", cardType);
	}
}
