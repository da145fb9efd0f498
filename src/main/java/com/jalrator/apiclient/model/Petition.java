/*
 * Base class of the response models that records the raw JSON, request URL, request time, type
 * name and cache hash. ConnectionManager fills these on the first parsed element after each
 * successful request.
 */
package com.jalrator.apiclient.model;

/**
 * clase base para las petitiones a los web services
 */
public class Petition {

	/**
	 * Epoch milliseconds from new Date().getTime() when ConnectionManager sets it; 0 until then.
	 */
	private long lastPetition;
	private String urlPetition;
	private String json;
	private String petition_type;
	private String cacheHash;
	
	public String getUrlPetition() {
		return urlPetition;
	}

	public void setUrlPetition(String urlPetition) {
		this.urlPetition = urlPetition;
	}

	public long getLastPetition() {
		return lastPetition;
	}

	public void setLastPetition(long lastPetition) {
		this.lastPetition = lastPetition;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * The accessor names use a capital T, so they do not match the field name.
	 */
	public String getPetition_Type() {
		return petition_type;
	}

	public void setPetition_Type(String petition_type) {
		this.petition_type = petition_type;
	}

	public String getCacheHash() {
		return cacheHash;
	}

	public void setCacheHash(String cacheHash) {
		this.cacheHash = cacheHash;
	}
	
}
