package com.jalrator.apiclient.model.error;

import com.jalrator.apiclient.connection.retrofit.SymbolsApiClient;

/**
 * Error envelope of the API: {"status":int,"message","title","button","image"} at the root of the
 * body. A new instance has status 0 and null texts, which callers treat as "no server message".
 */
public class SymbolsError {

    public static final String TAG = "SymbolsError";

    private int status;
    private String message;
    private String title;
    private String button;
    private String image;

    public SymbolsError() {
    }

    /**
     * Builds the error from a Retrofit error body, as SymbolsApiClient.handleError reads it: keys in the same order as
     * ConnectionManager.handleError, and the first missing key stops the reading, leaving it and
     * the later fields at their defaults. Null or unparseable text gives an empty error.
     */
    public static SymbolsError createFromApi(String json) {
        if (json == null) {
            return new SymbolsError();
        }
        return SymbolsApiClient.handleError(json);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getButton() {
        return button;
    }

    public void setButton(String button) {
        this.button = button;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
