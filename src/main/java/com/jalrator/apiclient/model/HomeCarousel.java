package com.jalrator.apiclient.model;

import com.google.gson.annotations.SerializedName;

/**
 * One carousel of the home screen (Gson, element of Home.data). data_url is the section's books
 * URL, which must contain "v4/" and a query; allUrl is the host-relative path of the "view all"
 * list, sent as "all_url".
 */
public class HomeCarousel {

    private String title;
    private String data_url;
    @SerializedName(value = "all_url", alternate = {"allUrl"})
    private String allUrl;

    public HomeCarousel() {
    }

    public String getTitle() {
        return title;
    }

    public String getData_url() {
        return data_url;
    }

    public String getAllUrl() {
        return allUrl;
    }
}
