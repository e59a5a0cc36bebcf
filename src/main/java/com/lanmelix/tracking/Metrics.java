package com.lanmelix.tracking;

/**
 * Holds a distance and an integer duration attached to a timed position.
 */
public class Metrics {

	private double distance;
	private int duration;

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

}
