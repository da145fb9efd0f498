package com.jalrator.apiclient.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of books: a shelf, a category, releases, a contributor's books. tags (categories only)
 * holds the sub-categories (childs) and the path up (parents).
 */
public class LibraryBooks extends Petition {

    public static final String TAG = "LibraryBooks";

    private List<Book> books;
    private Pagination pagination;
    private Tags tags;
    private boolean following;

    public LibraryBooks() {
    }

    public List<Book> getBooks() {
        return books;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public Tags getTags() {
        return tags;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * The "tags" object of a category page.
     */
    public static class Tags {

        private ArrayList<Tag> childs;
        private ArrayList<Tag> parents;

        public Tags() {
        }

        public ArrayList<Tag> getChilds() {
            return childs;
        }

        public ArrayList<Tag> getParents() {
            return parents;
        }
    }
}
