package com.jalrator.apiclient.model;

/**
 * One author of a book; id opens the contributor's detail.
 */
public class AuthorsInfo {

    private int id;
    private String name;

    public AuthorsInfo() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
