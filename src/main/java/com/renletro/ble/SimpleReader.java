/*
 * An abstract ReaderBase subtype that adds no members of its own.
 */
package com.renletro.ble;

public abstract class SimpleReader extends ReaderBase{
}
