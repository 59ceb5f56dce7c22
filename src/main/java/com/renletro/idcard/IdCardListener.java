package com.renletro.idcard;

import com.renletro.icardreader.model.IdentityCardZ;

/**
 * Receives either a parsed card or a raw text result, never both.
 */
public interface IdCardListener {
    void onCardInfo(IdentityCardZ card, String raw);
}
