package com.jalrator.apiclient.model;

/**
 * A shelf (library) of a user. Also the parse type of the shelf create/update/destroy answers,
 * whose raw body (getJson) callers parse again as a Profile. private_ is filled from the JSON key
 * "private" and holds "true" or "false" as text.
 */
public class Libraries extends Petition {

    public static final String TAG = "Libraries";

    private int id;
    private String name;
    private String description;
    private String avatar;
    /**
     * Host-relative path of the shelf's books.
     */
    private String books_path;
    private int books_count;
    private int followers;
    private String private_;
    private boolean following;

    public Libraries() {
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

    public String getAvatar() {
        return avatar;
    }

    public String getBooks_path() {
        return books_path;
    }

    public int getBooks_count() {
        return books_count;
    }

    public int getFollowers() {
        return followers;
    }

    public String getPrivate_() {
        return private_;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }
}
