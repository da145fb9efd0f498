package com.jalrator.apiclient.model;

import java.util.List;

/**
 * Users a user follows, a page at a time.
 */
public class Following extends Petition {

    public static final String TAG = "Following";

    private List<User> users;
    private Pagination pagination;

    public Following() {
    }

    public List<User> getUsers() {
        return users;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
