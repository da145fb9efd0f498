package com.jalrator.apiclient.model;

/**
 * Paging of a list answer. Pages are 1-based; screens ask for next_page while current_page differs
 * from total_pages.
 */
public class Pagination {

    private int current_page;
    private int total_pages;
    private int next_page;

    public Pagination() {
    }

    public int getCurrent_page() {
        return current_page;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public int getNext_page() {
        return next_page;
    }
}
