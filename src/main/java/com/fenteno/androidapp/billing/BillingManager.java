package com.fenteno.androidapp.billing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Buys the premium plan through Google Play Billing. Success is reported only for a purchase the
 * store returns in the PURCHASED state; every other outcome (no store, no product, cancelled,
 * failed) ends in onBillingSubscriptionError. The purchase is acknowledged only when the caller
 * asks for it with ackPurchase, after the server has accepted it.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * Play Console id of the premium product, the same id manager/BillingManager.kt names. It is
     * looked up as a subscription first and as a one-time product when no subscription has it.
     */
    private static final String PREMIUM_PRODUCT_ID = "premium_24s_2017";

    private final Application application;
    private final FragmentActivity activity;
    private final BillingClientLifecycle billingClientLifecycle;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingListener listener;
    /**
     * True from buyPremium until its listener has been answered, so each call is answered once.
     */
    private boolean purchaseInProgress;

    /**
     * On success: purchaseData is the purchase JSON the store signed (sent to the server as
     * "purchase" and later passed to ackPurchase), dataSignature its signature, and productId the
     * product bought (sent as "product"). SubscriptionManager names the third argument userId.
     */
    public interface BillingListener {
        void onBillingSubscriptionSuccess(String purchaseData, String dataSignature, String productId);

        void onBillingSubscriptionError();
    }

    public BillingManager(Application application, FragmentActivity activity) {
        this.application = application;
        this.activity = activity;
        this.billingClientLifecycle = BillingClientLifecycle.Companion.getInstance(application);
    }

    /**
     * Connects, looks up the premium product and opens the Play purchase sheet. The result comes
     * back through onPurchasesUpdated.
     */
    public void buyPremium(BillingListener listener) {
        this.listener = listener;
        this.purchaseInProgress = true;
        billingClientLifecycle.setPurchasesListener(this);

        billingClientLifecycle.connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPremium(BillingClient.ProductType.SUBS);
                } else {
                    Log.w(TAG, "Billing setup failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    notifyError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    private void queryPremium(final String productType) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PREMIUM_PRODUCT_ID)
                        .setProductType(productType)
                        .build()))
                .build();

        billingClientLifecycle.getBillingClient().queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, final List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null && !list.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            launchPurchase(list.get(0));
                        }
                    });
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && BillingClient.ProductType.SUBS.equals(productType)) {
                    // No subscription with this id: try it as a one-time product.
                    queryPremium(BillingClient.ProductType.INAPP);
                } else {
                    Log.w(TAG, "Premium product not available: " + billingResult.getResponseCode());
                    notifyError();
                }
            }
        });
    }

    private void launchPurchase(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder detailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

        // A subscription is bought through one of its offers; the first one is the base plan
        // offer the store lists first.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                Log.w(TAG, "Subscription without offers");
                notifyError();
                return;
            }
            detailsParams.setOfferToken(offers.get(0).getOfferToken());
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(detailsParams.build()))
                .build();

        BillingResult result = billingClientLifecycle.getBillingClient().launchBillingFlow(activity, flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "launchBillingFlow failed: " + result.getResponseCode());
            notifyError();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (!purchase.getProducts().contains(PREMIUM_PRODUCT_ID)) {
                    continue;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    notifySuccess(purchase);
                    return;
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // Not paid yet: nothing is granted. The store sends another update when the
                    // payment completes.
                    Log.i(TAG, "Premium purchase pending");
                    return;
                }
            }
            notifyError();
        } else {
            Log.w(TAG, "Purchase not completed: " + billingResult.getResponseCode());
            notifyError();
        }
    }

    /**
     * purchaseData is the purchase JSON handed to onBillingSubscriptionSuccess; its token is what
     * the store acknowledges. An already acknowledged purchase is left alone.
     */
    public void ackPurchase(String purchaseData) {
        final String purchaseToken;
        try {
            JSONObject json = new JSONObject(purchaseData);
            if (json.optBoolean("acknowledged", false)) {
                return;
            }
            purchaseToken = json.getString("purchaseToken");
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "ackPurchase: unreadable purchase data");
            return;
        }

        billingClientLifecycle.connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "ackPurchase: billing unavailable " + billingResult.getResponseCode());
                    return;
                }
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                billingClientLifecycle.getBillingClient().acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        Log.i(TAG, "acknowledgePurchase: " + result.getResponseCode());
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    private void notifySuccess(final Purchase purchase) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!purchaseInProgress) {
                    return;
                }
                purchaseInProgress = false;
                billingClientLifecycle.setPurchasesListener(null);
                if (listener != null) {
                    listener.onBillingSubscriptionSuccess(purchase.getOriginalJson(), purchase.getSignature(), PREMIUM_PRODUCT_ID);
                }
            }
        });
    }

    private void notifyError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!purchaseInProgress) {
                    return;
                }
                purchaseInProgress = false;
                billingClientLifecycle.setPurchasesListener(null);
                if (listener != null) {
                    listener.onBillingSubscriptionError();
                }
            }
        });
    }
}
