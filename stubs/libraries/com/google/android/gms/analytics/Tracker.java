/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4 for Android). Not
 * served: play-services-analytics 16/17 need play-services-analytics-impl, which the registry does
 * not have, and 8.4.0 clashes with the play-services 18 stack (see /work/shared/DEPENDENCIES.md).
 * This tracker keeps the screen name it is given and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    public Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Sends nothing: there is no analytics service in this build.
     */
    public void send(Map<String, String> hit) {
    }
}
