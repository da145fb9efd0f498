/*
 * Holds a single ColbensonService shared by the whole process. The static initializer runs
 * setupColbensonClient once, when the class loads, and builds a Retrofit RestAdapter on an OkHttp
 * client for the fixed endpoint; get() returns that instance. Because the constructor is private,
 * the class is used only through its static members.
 */
package com.fenteno.androidapp.connection.colbenson;

import android.app.Activity;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.okhttp.OkHttpClient;
import com.jalrator.apiclient.controller.ApiClient24Symbols;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ColbensonClient {
    private static final String TAG = "ColbensonPetitions";

    private static final String URL = "https://sb24symbols.empathybroker.com";
    private static ColbensonService COLBENSON_SERVICE;

    private Activity mActivity;
    private ApiClient24Symbols api;
    private SuperActivityToast pDialog;
    private String query;
    private int start = 0;
    private int rows = 25;

    static {
        setupColbensonClient();
    }

    private ColbensonClient() {
    }

    public static ColbensonService get() {
        return COLBENSON_SERVICE;
    }

    private static void setupColbensonClient() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(URL)
                .setClient(new OkClient(new OkHttpClient()))
                .build();

        COLBENSON_SERVICE = restAdapter.create(ColbensonService.class);
    }

    /**
     * Callback pair for search outcomes; neither method carries a payload.
     */
    public interface ColbensonListener {
        void onSuccess();
        void onError();
    }
}
