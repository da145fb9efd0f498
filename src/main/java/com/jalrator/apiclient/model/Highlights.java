/*
 * Keeps a book's highlights as one list on top of Petition; the list is null until set or filled.
 */
package com.jalrator.apiclient.model;

import java.util.List;

/**
 * The highlights of a book.
 */
public class Highlights extends Petition {

    public static final String TAG = "Highlights";

    private List<Highlight> highlights;

    public Highlights() {
    }

    public List<Highlight> getHighlights() {
        return highlights;
    }

    /**
     * Stores the list reference as given.
     */
    public void setHighlights(List<Highlight> highlights) {
        this.highlights = highlights;
    }
}
