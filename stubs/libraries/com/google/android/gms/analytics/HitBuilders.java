/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics v4 for Android). Not
 * served: play-services-analytics 16/17 need play-services-analytics-impl, which the registry does
 * not have, and 8.4.0 clashes with the play-services 18 stack (see /work/shared/DEPENDENCIES.md).
 * Builds the parameter map of a screen-view hit; Tracker.send sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
