/*
 * Couples a Header with an untyped body; both fields are public and mutable.
 */
package com.renletro.message;

public class Message2 {
	public Header header;
	public Object body;

	public Message2(Header header , Object body){
		this.header = header;
		this.body = body;
	}
}
