package com.jalrator.apiclient.model;

import java.util.ArrayList;

/**
 * The books of one category of a publisher, a page at a time. The books sit under
 * {"items":{"books":[...]}}.
 */
public class PublisherSection extends Petition {

    public static final String TAG = "PublisherSection";

    private Pagination pagination;
    private Items items;

    public PublisherSection() {
    }

    public Pagination getPagination() {
        return pagination;
    }

    public Items getItems() {
        return items;
    }

    /**
     * The "items" object of the answer.
     */
    public static class Items {

        private ArrayList<Book> books;

        public Items() {
        }

        public ArrayList<Book> getBooks() {
            return books;
        }
    }
}
