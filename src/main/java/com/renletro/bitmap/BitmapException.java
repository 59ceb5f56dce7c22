/*
 * Checked exception with no fields or constructors of its own.
 */
package com.renletro.bitmap;

public class BitmapException extends Exception {

	
}
