package com.jalrator.apiclient.model;

import java.util.ArrayList;

/**
 * The books of one home carousel, from its data_url.
 */
public class HomeSection extends Petition {

    public static final String TAG = "HomeSection";

    private ArrayList<Book> books;

    public HomeSection() {
    }

    public ArrayList<Book> getBooks() {
        return books;
    }
}
