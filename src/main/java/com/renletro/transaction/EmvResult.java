/*
 * Write-only wrapper that records EMV processing output as Intent extras: an int AA_result plus
 * string card, IC, reversal and TC data.
 */
package com.renletro.transaction;

import android.content.Intent;

public class EmvResult extends IntentWrapper
{

    public EmvResult(Intent intent)
    {
        super(intent);
    }
    
    public void setAaResult(int result)
    {
        intent.putExtra("AA_result", result);
    }
    
    public void setCardSeqNum(String value)
    {
        intent.putExtra("cardSeqNum", value);
    }
    
    public void setIcData(String value)
    {
        intent.putExtra("icData", value);
    }
    
    /**
     * Uses the same icData key as setIcData, so whichever of the two runs last wins.
     */
    public void setIcDataValue(String value)
    {
        intent.putExtra("icData", value);
    }
    
    public void setPan(String value)
    {
        intent.putExtra("PAN", value);
    }
    
    public void setReversalData(String value)
    {
        intent.putExtra("reversalData", value);
    }
    
    public void setTcData(String value)
    {
        intent.putExtra("tcData", value);
    }
}
