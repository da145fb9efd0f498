package com.jalrator.apiclient.model;

import java.io.Serializable;

/**
 * A pack of club credits on sale and its price text. Serializable because ClubSubscription,
 * which lists them, travels in an Intent.
 */
public class Credits implements Serializable {

    private static final long serialVersionUID = 1L;

    private int credits;
    private String price;

    public Credits() {
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
