/*
 * Wraps a book's comment list on top of Petition; getComments returns null until the list is
 * filled.
 */
package com.jalrator.apiclient.model;

import java.util.List;

/**
 * The comments of a book.
 */
public class Comments extends Petition {

    public static final String TAG = "Comments";

    private List<Comment> comments;

    public Comments() {
    }

    public List<Comment> getComments() {
        return comments;
    }
}
