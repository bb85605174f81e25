/*
 * Mutable longitude and latitude pair, read and filled by CoordOffset.offsetCoord.
 */
package org.teldevia.offset;

public class Lonlat {
	private double lon;
	private double lat;

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}
	
}
