package com.lanmelix.tracking;

/**
 * A position with a timestamp, settable within the package, and Metrics that stay null until
 * setStats.
 */
public class TimedPosition extends Position {

	private long timestamp;
	private Metrics stats;

	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setStats(Metrics stats) {
		this.stats = stats;
	}

	public Metrics getStats() {
		return stats;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
