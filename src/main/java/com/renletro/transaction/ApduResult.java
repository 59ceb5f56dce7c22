/*
 * Plain holder for a success flag, result bytes that are null by default, and a status code.
 */
package com.renletro.transaction;

public class ApduResult
{
    public boolean success;
    
    public byte[] data = null;
    
    public int statusCode;

}
