package com.jalrator.apiclient.model;

/**
 * A publisher: the one of a book (id and name) and the one shown by Publishers (name, description
 * and photo URL).
 */
public class PublisherInfo {

    private int id;
    private String name;
    private String description;
    private String photo;

    public PublisherInfo() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPhoto() {
        return photo;
    }
}
