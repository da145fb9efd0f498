package com.jalrator.apiclient.model;

import java.util.List;

/**
 * Users who follow a user, a page at a time.
 */
public class Followers extends Petition {

    public static final String TAG = "Followers";

    private List<User> users;
    private Pagination pagination;

    public Followers() {
    }

    public List<User> getUsers() {
        return users;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
