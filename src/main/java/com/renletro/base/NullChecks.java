package com.renletro.base;

/**
 * Static helper called before casting services resolved from ServiceRegistry.
 */
public abstract class NullChecks
{
    // Throws when the object is present, as it can never be of the expected type
    public static void assertNull(Object object)
    {
        if (object != null)
            throw new ClassCastException();
    }
}
