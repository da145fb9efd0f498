package com.jalrator.apiclient.model;

import java.util.List;

/**
 * The user's favourite books, a page at a time.
 */
public class Favorites extends Petition {

    public static final String TAG = "Favorites";

    private List<Book> books;
    private Pagination pagination;

    public Favorites() {
    }

    public List<Book> getBooks() {
        return books;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
