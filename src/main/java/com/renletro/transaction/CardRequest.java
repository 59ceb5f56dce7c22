/*
 * Abstract base that adds chained setters for a boolean array of track flags and a String array of
 * track contents to an Intent-backed request.
 */
package com.renletro.transaction;

import android.content.Intent;

public abstract class CardRequest
    extends IntentWrapper
{

    public CardRequest(Intent intent)
    {
        super(intent);
    }
    
    public CardRequest setHasTrack(boolean[] hasTrack)
    {
        intent.putExtra("hasTrack", hasTrack);
        return this;
    }
    
    public CardRequest setTracks(String[] tracks)
    {
        intent.putExtra("tracks", tracks);
        return this;
    }
}
