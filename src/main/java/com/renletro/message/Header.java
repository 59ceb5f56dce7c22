/*
 * Pairs an integer type and a name with an enabled flag; the two-argument constructor sets enabled
 * to true.
 */
package com.renletro.message;

public class Header {
	
	public int type;
	public String name;
	public boolean enabled = true;
	
	public Header(int type , String name){
		this(type, name, true);
	}
	
	public Header(int type , String name , boolean enabled){
		this.type = type;
		this.name = name;
		this.enabled = enabled;
	}
}
