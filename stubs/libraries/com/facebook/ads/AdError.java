/*
 * Stand-in for com.facebook.ads.AdError (Facebook Audience Network SDK). The served versions do not
 * fit the calls (4.14.1 lacks AdListener.onLoggingImpression, 4.99.0+ dropped NativeAd.Image and
 * its getters) and would ask the network for ads; see /work/shared/DEPENDENCIES.md. Nothing is
 * requested here: every load reports "no fill" through the listener.
 */
package com.facebook.ads;

public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    /**
     * What every load answers here: no ad to serve.
     */
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
