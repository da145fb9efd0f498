/*
 * Petition carrying whether redeeming is allowed, an editions limit and the Book list already
 * redeemed. can_redeem is a Boolean object, so it stays null rather than false until it is set.
 */
package com.jalrator.apiclient.model;

import java.util.List;

public class CanRedeem extends Petition {

	public static final String TAG = "CanRedeem";

	private Boolean can_redeem;
	private int editions_limit;
	private List<Book> editions_redeemed;

	public Boolean getCan_redeem() {
		return can_redeem;
	}

	public void setCan_redeem(Boolean can_redeem) {
		this.can_redeem = can_redeem;
	}

	public int getEditions_limit() {
		return editions_limit;
	}

	public void setEditions_limit(int editions_limit) {
		this.editions_limit = editions_limit;
	}

	public List<Book> getEditions_redeemed() {
		return editions_redeemed;
	}

	public void setEditions_redeemed(List<Book> editions_redeemed) {
		this.editions_redeemed = editions_redeemed;
	}

}
