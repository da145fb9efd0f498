/*
 * Petition holding a list of Book entries and a separate total count.
 */
package com.jalrator.apiclient.model;

import java.util.ArrayList;

public class LastReadBooks extends Petition {
	
	public static final String TAG = "LastReadBooks";

	/**
	 * Stored as editions but exposed through getBooks and setBooks. total is kept separately and
	 * is not derived from the size of this list.
	 */
	private ArrayList<Book> editions;
	private int total;
	
	public ArrayList<Book> getBooks() {
		return editions;
	}

	public void setBooks(ArrayList<Book> editions) {
		this.editions = editions;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
