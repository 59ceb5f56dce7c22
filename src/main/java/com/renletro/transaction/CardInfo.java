/*
 * String-extra view of card data like CardDetails, adding track2Ex; expiredDate and PAN can be
 * read back, and the rest are write-only.
 */
package com.renletro.transaction;

import android.content.Intent;

public class CardInfo extends IntentWrapper
{

    public CardInfo(Intent intent)
    {
        super(intent);
    }

    public String getExpiredDate()
    {
        return intent.getStringExtra("expiredDate");
    }

    public String getPan()
    {
        return intent.getStringExtra("PAN");
    }

    /**
     * The key is cardSequenceNumber, not the cardSeqNum key used by CardDetails and EmvResult.
     */
    public void setCardSequenceNumber(String value)
    {
        intent.putExtra("cardSequenceNumber", value);
    }

    public void setExpiredDate(String value)
    {
        intent.putExtra("expiredDate", value);
    }

    public void setMaskedPan(String value)
    {
        intent.putExtra("maskedPAN", value);
    }

    public void setPan(String value)
    {
        intent.putExtra("PAN", value);
    }

    public void setTrack2(String value)
    {
        intent.putExtra("track2", value);
    }

    public void setTrack2Ex(String value)
    {
        intent.putExtra("track2Ex", value);
    }
}
