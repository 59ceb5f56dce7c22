/*
 * Mutable holder for five location strings, with setters and a toString that prints all five
 * fields; unset fields print as null.
 */
package com.renletro.transaction;

public class GpsSource {
	public String latitude;
	public String longitude;
	public String time;
	public String radius;
	public String msg;
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public void setRadius(String radius) {
		this.radius = radius;
	}
	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "GpsSource [latitude=" + latitude + ", lontitude=" + longitude
				+ ", time=" + time + ", radius=" + radius + ", msg=" + msg
				+ "]";
	}
	
	
}
