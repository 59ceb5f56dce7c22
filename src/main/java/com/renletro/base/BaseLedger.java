/*
 * Declares an empty abstract class that ServiceRegistry maps Ledger to.
 */
package com.renletro.base;

import com.renletro.api.Ledger;

public abstract class BaseLedger implements Ledger
{}
