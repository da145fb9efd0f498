package com.fenteno.androidapp.billing;

import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Holds the one Play Billing client of the process. AppApplication asks for the instance in its
 * constructor, before the application has a base context, so the client itself is built on first
 * use. Purchase updates go to whichever listener started the current purchase flow.
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener {

    private static final String TAG = "BillingClientLifecycle";

    private static volatile BillingClientLifecycle INSTANCE;

    private final Application application;
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesListener;

    private BillingClientLifecycle(Application application) {
        this.application = application;
    }

    /**
     * Kept as a nested class so callers written against the Kotlin companion object
     * (BillingClientLifecycle.Companion.getInstance) work unchanged.
     */
    public static final class Companion {

        private Companion() {
        }

        public static BillingClientLifecycle getInstance(Application application) {
            if (INSTANCE == null) {
                synchronized (BillingClientLifecycle.class) {
                    if (INSTANCE == null) {
                        INSTANCE = new BillingClientLifecycle(application);
                    }
                }
            }
            return INSTANCE;
        }
    }

    /**
     * Built here and not in the constructor: the application must have its base context first.
     */
    synchronized BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(application)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        return billingClient;
    }

    /**
     * Answers at once when the client is already connected; otherwise the result of
     * startConnection reaches the listener (BILLING_UNAVAILABLE when there is no Play Store).
     */
    void connect(BillingClientStateListener listener) {
        BillingClient client = getBillingClient();
        if (client.isReady()) {
            listener.onBillingSetupFinished(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK).build());
        } else {
            client.startConnection(listener);
        }
    }

    /**
     * The listener replaces any earlier one; null detaches it.
     */
    void setPurchasesListener(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        if (purchasesListener != null) {
            purchasesListener.onPurchasesUpdated(billingResult, purchases);
        } else {
            Log.w(TAG, "Purchase update with no purchase flow waiting for it");
        }
    }
}
