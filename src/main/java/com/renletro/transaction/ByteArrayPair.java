/*
 * Holds two PosByteArray values as public fields; only the first has a getter, and the constructor
 * stores both references as given.
 */
package com.renletro.transaction;

import com.pos.sdk.utils.PosByteArray;

public class ByteArrayPair
{
    public PosByteArray first;
    public PosByteArray second;
    
    public PosByteArray getFirst()
    {
        return first;
    }
    
    public ByteArrayPair(PosByteArray first, PosByteArray second)
    {
        this.first = first;
        this.second = second;
    }
}
