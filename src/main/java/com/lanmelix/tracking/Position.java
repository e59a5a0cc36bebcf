package com.lanmelix.tracking;

/**
 * Package-private base for a latitude, longitude and optional altitude; the setters are
 * package-private and the getters public final.
 */
class Position {

	/**
	 * Needed because altitude defaults to 0.0, which alone cannot tell an unset altitude from
	 * zero.
	 */
	private boolean altitudeSet = false;

	private double altitude;

	private double latitude;

	private double longitude;

	public final double getLatitude() {
		return latitude;
	}

	final void setAltitude(final double altitude) {
		this.altitude = altitude;
		this.altitudeSet = true;
	}

	final void setCoordinates(final double latitude, final double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final boolean isAltitudeSet() {
		return altitudeSet;
	}

	public final double getAltitude() {
		return altitude;
	}

}
