package com.jalrator.apiclient.model;

/**
 * Answer of server.json: the host to use (scheme and host only), its name and the lowest app API
 * version it accepts ("X.Y.Z").
 */
public class LocalServer extends Petition {

    public static final String TAG = "LocalServer";

    private String server;
    private String name;
    private String api_version;

    public LocalServer() {
    }

    public String getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public String getApi_version() {
        return api_version;
    }
}
