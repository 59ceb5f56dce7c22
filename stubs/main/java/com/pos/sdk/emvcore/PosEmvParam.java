// Stand-in for the POS vendor EMV kernel's terminal parameters (com.pos.sdk.emvcore.PosEmvParam):
// the fields the project sets.
package com.pos.sdk.emvcore;

public class PosEmvParam {
    /** The merchant name, GB2312, zero-padded. */
    public byte[] MerchName = new byte[40];
}
