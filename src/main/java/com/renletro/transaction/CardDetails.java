/*
 * Reads and writes card data as string extras on the wrapped Intent. Only expiredDate, maskedPAN
 * and PAN can be read back; card sequence number, IC data and track 2 are write-only here.
 */
package com.renletro.transaction;

import android.content.Intent;

public class CardDetails extends IntentWrapper
{

    public CardDetails(Intent intent)
    {
        super(intent);
    }
     
    public String getExpiredDate()
    {
        return intent.getStringExtra("expiredDate");
    }
    
    public String getMaskedPan()
    {
        return intent.getStringExtra("maskedPAN");
    }
    
    /**
     * Keys are case-sensitive: this class uses PAN while CardSwipeInfo uses pan, so neither reads
     * the other's value.
     */
    public String getPan()
    {
        return intent.getStringExtra("PAN");
    }
    
    public void setCardSeqNum(String value)
    {
        intent.putExtra("cardSeqNum", value);
    }
    
    public void setExpiredDate(String value)
    {
        intent.putExtra("expiredDate", value);
    }
    
    public void setIcData(String value)
    {
        intent.putExtra("icData", value);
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
}
