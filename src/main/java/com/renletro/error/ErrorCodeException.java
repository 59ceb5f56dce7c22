/*
 * Checked exception that pairs a message with a numeric errorCode.
 */
package com.renletro.error;

public class ErrorCodeException extends Exception {
	
	public ErrorCodeException(int error, String msg) {
	  super(msg);
	  this.errorCode = error;
	}
	
	public int errorCode;
}
