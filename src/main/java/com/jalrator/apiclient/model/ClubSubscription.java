/*
 * Club subscription state: credit counts, a list of Credits, a price and several boolean flags,
 * plus a nested ClubSubscription for a second record. It is Serializable while Petition is not.
 * Java serialization therefore writes only the fields declared here and rebuilds Petition's fields
 * through its no-argument constructor, so the JSON, URL and cache hash come back null or zero
 * after a round trip.
 */
package com.jalrator.apiclient.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ClubSubscription extends Petition implements Serializable {

	public static final String TAG = "ClubSubscription";

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int credits;
	private int credits_to_expire;
	/**
	 * Serializing a non-null list requires Credits to be Serializable, or writeObject throws
	 * NotSerializableException.
	 */
	private ArrayList<Credits> credits_list;
	/**
	 * Same type nested inside itself, so serializing follows this reference as well.
	 */
	private ClubSubscription subscription;
	private int price;
	private boolean trial_period;
	private boolean renew;
	private boolean trial;
	private boolean purchase_error;
	private boolean renew_error;

	public ClubSubscription getSubscription() {
		return subscription;
	}

	public void setSubscription(ClubSubscription subscription) {
		this.subscription = subscription;
	}

	public int getCredits_to_expire() {
		return credits_to_expire;
	}

	public void setCredits_to_expire(int credits_to_expire) {
		this.credits_to_expire = credits_to_expire;
	}

	public ArrayList<Credits> getCredits_list() {
		return credits_list;
	}

	public void setCredits_list(ArrayList<Credits> credits_list) {
		this.credits_list = credits_list;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public boolean isTrial_period() {
		return trial_period;
	}

	public void setTrial_period(boolean trial_period) {
		this.trial_period = trial_period;
	}

	public boolean isRenew() {
		return renew;
	}

	public void setRenew(boolean renew) {
		this.renew = renew;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public boolean isPurchase_error() {
		return purchase_error;
	}

	public void setPurchase_error(boolean purchase_error) {
		this.purchase_error = purchase_error;
	}

	public boolean isRenew_error() {
		return renew_error;
	}

	public void setRenew_error(boolean renew_error) {
		this.renew_error = renew_error;
	}
}
