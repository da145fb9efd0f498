package com.jalrator.apiclient.model;

/**
 * A category tag; tag_path is the host-relative path of its books.
 */
public class Tag {

    private String name;
    private String tag_path;

    public Tag() {
    }

    public String getName() {
        return name;
    }

    public String getTag_path() {
        return tag_path;
    }
}
