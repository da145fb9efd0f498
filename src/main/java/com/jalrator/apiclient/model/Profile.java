/*
 * Holds one user's shelves plus the counters shown with them; the counters are separate fields,
 * not derived from the libraries list, so they can differ from its size.
 */
package com.jalrator.apiclient.model;

import java.util.ArrayList;

/**
 * A user's profile page: the shelves of owner_id and the counters shown with them.
 */
public class Profile extends Petition {

    public static final String TAG = "Profile";

    /**
     * Id of the user whose shelves these are; 0 when not set.
     */
    private int owner_id;
    private ArrayList<Libraries> libraries;
    private int libraries_count;
    private int books_count;
    private int favorites_count;
    private int followers_count;
    private int following_count;

    public Profile() {
    }

    public int getOwner_id() {
        return owner_id;
    }

    public ArrayList<Libraries> getLibraries() {
        return libraries;
    }

    /**
     * Replaces the whole shelf list by reference; the counters keep their values.
     */
    public void setLibraries(ArrayList<Libraries> libraries) {
        this.libraries = libraries;
    }

    public int getLibraries_count() {
        return libraries_count;
    }

    public int getBooks_count() {
        return books_count;
    }

    public int getFavorites_count() {
        return favorites_count;
    }

    public int getFollowers_count() {
        return followers_count;
    }

    public int getFollowing_count() {
        return following_count;
    }
}
