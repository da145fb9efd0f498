package com.jalrator.apiclient.model;

/**
 * One comment on a book: its text (body, the key the create call posts), when it was written
 * (epoch seconds) and its author.
 */
public class Comment {

    private int id;
    private String body;
    private long timestamp;
    private User user;

    public Comment() {
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public User getUser() {
        return user;
    }
}
