/*
 * Defines one public constant holding a content provider authority string.
 */
package com.quanerel.audioengine;

public class Authority {
    public static final String CONTENT_AUTHORITY = "com.fenteno.androidapp.audioengine.contentprovider";

}
