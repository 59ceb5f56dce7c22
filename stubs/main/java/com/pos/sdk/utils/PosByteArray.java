// Stand-in for the POS vendor SDK's byte-array holder (com.pos.sdk.utils.PosByteArray): the buffer
// that kernel calls fill.
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
}
