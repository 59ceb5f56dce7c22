/*
 * Declares native functions of the SRIdReader library, which the static block loads once when the
 * class is initialized.
 */
package com.garsavan;

import android.content.Context;
import android.nfc.tech.NfcB;

import com.renletro.bluetooth.SrLog;

public class NfcReader {

    static {
        // A missing library raises UnsatisfiedLinkError, which is an Error and not an Exception,
        // so only the second catch handles it; the class still loads, and any native call then
        // throws.
        try {
            System.loadLibrary("SRIdReader");
        }catch (Exception e){
            SrLog.exception("err idreader so",e);
        }catch (UnsatisfiedLinkError e){
            SrLog.error("no idreader so");
        }



    }


    public native byte[] nfcSend(Context context,NfcB nfcB );
    public  native   int  getFailCode();

    public native void   setServer(byte[] ip,int port);

    public   native    int  getRegisterNo(Context context);

    public native  byte[] getAuthServerKey();

    public native  byte[] authId(Object hDevice, byte[] authdata);
    public native  byte[] readInfo(Object hDevice,byte[] authdata);
    public native byte[] openId(Object hDevice);
}
