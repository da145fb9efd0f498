/*
 * Petition whose only extra field is a list of HomeCarousel entries, read and replaced through
 * getData and setData.
 */
package com.jalrator.apiclient.model;

import java.util.ArrayList;

public class Home extends Petition {
	
	public static final String TAG = "Home";

	private ArrayList<HomeCarousel> data;

	public ArrayList<HomeCarousel> getData() {
		return data;
	}

	public void setData(ArrayList<HomeCarousel> data) {
		this.data = data;
	}
}
