/*
 * Writes an authorization outcome into the wrapped Intent as extras under result, reversalData,
 * scriptData and tcData; putExtra replaces any earlier value under the same key.
 */
package com.renletro.transaction;

import android.content.Intent;

public class AuthResponse extends IntentWrapper
{

    public AuthResponse(Intent intent)
    {
        super(intent);
    }
    
    public void setResult(int result)
    {
        intent.putExtra("result", result);
    }
    
    public void setReversalData(String value)
    {
        intent.putExtra("reversalData", value);
    }
    
    public void setScriptData(String value)
    {
        intent.putExtra("scriptData", value);
    }
    
    public void setTcData(String value)
    {
        intent.putExtra("tcData", value);
    }
}
