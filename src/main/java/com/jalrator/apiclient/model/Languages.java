package com.jalrator.apiclient.model;

/**
 * A book language the user can choose. The answer lists them as an "items" array, so the parser
 * returns one Languages per element.
 */
public class Languages extends Petition {

    public static final String TAG = "Languages";

    private String locale;
    private String name;

    public Languages() {
    }

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }
}
