package com.jalrator.apiclient.model;

import java.util.List;

/**
 * A page of search results: books for the edition search, contributors for the author search.
 */
public class Search extends Petition {

    public static final String TAG = "Search";

    private List<Book> books;
    private List<Contributor> contributors;
    private Pagination pagination;

    public Search() {
    }

    public List<Book> getBooks() {
        return books;
    }

    public List<Contributor> getContributors() {
        return contributors;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
