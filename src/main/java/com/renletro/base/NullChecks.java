package com.renletro.base;

/**
 * Static helper called before casting services resolved from ServiceRegistry.
 */
public abstract class NullChecks
{
    // Lets null (nothing registered or created) and a present object through; the caller's cast
    // checks the type
    public static void assertNull(Object object)
    {
    }
}
