package com.jalrator.apiclient.model;

import java.util.List;

/**
 * Books the user is reading (or has rented), a page at a time.
 */
public class Reading extends Petition {

    public static final String TAG = "Reading";

    private List<Book> books;
    private Pagination pagination;

    public Reading() {
    }

    public List<Book> getBooks() {
        return books;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
