/*
 * Petition carrying two double percentages, available and read, both 0.0 until set.
 */
package com.jalrator.apiclient.model;

public class Percent extends Petition {

	public static final String TAG = "Percent";
	
	private double percent_available;
	private double percent_read;

	public double getPercent_available() {
		return percent_available;
	}

	public void setPercent_available(double percent_available) {
		this.percent_available = percent_available;
	}

	public double getPercent_read() {
		return percent_read;
	}

	public void setPercent_read(double percent_read) {
		this.percent_read = percent_read;
	}

}
