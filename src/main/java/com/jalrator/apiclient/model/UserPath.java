/*
 * Holds three user path strings, for the profile, follow and unfollow, on top of the Petition
 * base. The class adds only plain getters and setters, with no logic of its own.
 */
package com.jalrator.apiclient.model;

public class UserPath extends Petition {

    public static final String TAG = "UserPath";

    private String profile_path;
    private String unfollow_path;
    private String follow_path;

    public UserPath() {
    }

    public String getProfile_path() {
        return profile_path;
    }

    public void setProfile_path(String profile_path) {
        this.profile_path = profile_path;
    }

    public String getUnfollow_path() {
        return unfollow_path;
    }

    public void setUnfollow_path(String unfollow_path) {
        this.unfollow_path = unfollow_path;
    }

    public String getFollow_path() {
        return follow_path;
    }

    public void setFollow_path(String follow_path) {
        this.follow_path = follow_path;
    }
}
