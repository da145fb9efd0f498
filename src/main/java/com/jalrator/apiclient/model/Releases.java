package com.jalrator.apiclient.model;

import java.util.List;

/**
 * New releases, a page at a time (the home-screen widget reads the books).
 */
public class Releases extends Petition {

    public static final String TAG = "Releases";

    private List<Book> books;
    private Pagination pagination;

    public Releases() {
    }

    public List<Book> getBooks() {
        return books;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
