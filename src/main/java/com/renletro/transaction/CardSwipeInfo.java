/*
 * Card-swipe data stored as Intent string extras on top of CardRequest's track setters; the PAN
 * sits under lowercase pan, so getPan only sees values written under that exact key.
 */
package com.renletro.transaction;

import android.content.Intent;

public class CardSwipeInfo extends CardRequest
{

    public CardSwipeInfo(Intent intent)
    {
        super(intent);
    }
    
    public String getExpiredDate()
    {
        return intent.getStringExtra("expiredDate");
    }
    
    public String getPan()
    {
        return intent.getStringExtra("pan");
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
        intent.putExtra("pan", value);
    }
    
    public void setServiceCode(String value)
    {
        intent.putExtra("serviceCode", value);
    }
    
    /**
     * Track 2 and track 3 strings are stored exactly as given; nothing here converts to or from
     * hex.
     */
    public void setTrack2WithHexString(String value)
    {
        intent.putExtra("track2WithHexString", value);
    }
    
    public void setTrack3WithHexString(String value)
    {
        intent.putExtra("track3WithHexString", value);
    }
}
