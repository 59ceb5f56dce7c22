/*
 * Base for Intent-backed wrappers; a null Intent passed in is replaced with an empty one, so
 * subclasses can call putExtra right away.
 */
package com.renletro.transaction;

import android.content.Intent;

public abstract class IntentWrapper
{
    public Intent intent = null;
    public Intent getIntent()
    {
        return intent;
    }
    public IntentWrapper(Intent intent)
    {
        this.intent = (intent == null) ? new Intent() : intent;
    }
}
