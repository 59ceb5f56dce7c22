/*
 * Concrete Scanner with no own members, which getCardReader obtains through ServiceRegistry.
 */
package com.renletro.base;

import com.renletro.api.Scanner;

public class BaseScanner implements Scanner
{}
