/*
 * Carries a message string into CrashReport through its String constructor.
 */
package com.renletro.base2;

import com.renletro.crash.CrashReport;

public class MessageWrapper extends CrashReport
{
    public MessageWrapper(String message)
    {
        super(message);
    }
}
