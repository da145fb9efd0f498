package com.jalrator.apiclient.model;

/**
 * Wraps the single contributor of a contributor's detail answer.
 */
public class Contributors extends Petition {

    public static final String TAG = "Contributors";

    private Contributor contributor;

    public Contributors() {
    }

    public Contributor getContributor() {
        return contributor;
    }
}
