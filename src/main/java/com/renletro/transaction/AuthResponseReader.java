/*
 * Reads the authCode, icData and respCode string extras from the wrapped Intent; each getter
 * returns null when the extra is absent.
 */
package com.renletro.transaction;

import android.content.Intent;

public class AuthResponseReader extends IntentWrapper
{

    public AuthResponseReader(Intent intent)
    {
        super(intent);
    }
    
    public String getAuthCode()
    {
        return intent.getStringExtra("authCode");
    }
    
    public String getIcData()
    {
        return intent.getStringExtra("icData");
    }
    
    public String getRespCode()
    {
        return intent.getStringExtra("respCode");
    }
}
