/*
 * Petition whose single extra field holds a PublisherInfo, accessed through getPublisher and
 * setPublisher.
 */
package com.jalrator.apiclient.model;

public class Publishers extends Petition {

	public static final String TAG = "Publishers";

	private PublisherInfo publisher;

	public PublisherInfo getPublisher() {
		return publisher;
	}

	public void setPublisher(PublisherInfo publisher) {
		this.publisher = publisher;
	}
}
