package com.jalrator.apiclient.model;

import java.util.List;

/**
 * Answer of can_read: the edition ids the user may read now. An empty list means no right to
 * read (the premium wall is shown).
 */
public class CanRead extends Petition {

    public static final String TAG = "CanRead";

    private List<Integer> readings;

    public CanRead() {
    }

    public List<Integer> getReadings() {
        return readings;
    }
}
