package com.fenteno.androidapp.utils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * True when the text is null, empty or only white space, i.e. there is nothing to show.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
