/*
 * Carries a book's bookmarks as one list field on top of what Petition holds.
 */
package com.jalrator.apiclient.model;

import java.util.ArrayList;

/**
 * The bookmarks of a book.
 */
public class Bookmarks extends Petition {

    public static final String TAG = "Bookmarks";

    private ArrayList<Bookmark> bookmarks;

    public Bookmarks() {
    }

    public ArrayList<Bookmark> getBookmarks() {
        return bookmarks;
    }

    /**
     * Stores the given list itself, so later changes to it show here.
     */
    public void setBookmarks(ArrayList<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }
}
