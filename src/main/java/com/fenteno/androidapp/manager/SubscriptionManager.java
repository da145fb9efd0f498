/*
 * Runs a premium subscription purchase from start to server confirmation. buy logs a checkout
 * event, stores the listener and starts the billing flow; a successful billing result is posted to
 * the server by sendSubscriptionServer, which shows a loading toast while it waits. Only when the
 * server returns an accepted list is the app user replaced, the purchase acknowledged with billing
 * and the listener told of success. Otherwise the listener hears of the error and a connection
 * error toast is shown.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.billing.BillingManager;
import com.fenteno.androidapp.firebase.FirebaseEvents;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class SubscriptionManager {

    private static final String TAG = "SubscriptionManager";

    /**
     * Holds the same activity as mContext; both are set in the constructor and used for toasts and
     * dialogs.
     */
    private Activity mActivity;
    private Context mContext;
    private BillingManager billingManager;
    private ApiClient24Symbols api;
    private AppApplication aplication;
    /**
     * Replaced by each buy call and read when the server answers; it stays null if
     * sendSubscriptionServer is reached without buy, and then no one is notified.
     */
    private SubscriptionListener listener;

    public interface SubscriptionListener{
        void onSubscriptionSuccess();

        void onSubscriptionError();
    }


    /**
     * The billing manager gets the application passed in, while the API client and user data come
     * from the activity's own application, which must be an AppApplication or the cast fails.
     */
    @SuppressWarnings("deprecation")
    public SubscriptionManager(Application application, FragmentActivity activity) {

        this.mActivity = activity;
        this.mContext = activity;

        aplication = (AppApplication) activity.getApplication();
        api = new ApiClient24Symbols(aplication);
        billingManager = new BillingManager(application, activity);

    }

    public void buy(SubscriptionListener listener) {

        // The checkout event is logged before billing starts, so it is sent even if the purchase
        // is cancelled or fails.
        sendInitiatedCheckoutEvent();

        this.listener = listener;

        billingManager.buyPremium(new BillingManager.BillingListener() {
            @Override
            public void onBillingSubscriptionSuccess(String purchaseData, String dataSignature, String userId) {
                sendSubscriptionServer(purchaseData, dataSignature, userId);
            }

            @Override
            public void onBillingSubscriptionError() {

            }
        });
    }

    /**
     * responseData is both sent to the server and later handed to ackPurchase, so it must be the
     * purchase data from billing.
     */
    public void sendSubscriptionServer(final String responseData, String responseSingature, String userId) {
        final SuperActivityToast dialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_subscribing));
        dialog.show();

        // The current time in milliseconds goes with the request as its last field.
        long marca = System.currentTimeMillis();
        SyncReader r = new SyncReader(aplication.getMyUser().getAuth_token(), String.valueOf(aplication.getMyUser().getId()), Constants.getBaseUrl() + "/user/subscribe/android.json", responseData, userId, String.valueOf(marca));

        api.sendSyncReaderPetition(r, "Subscription", new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(Object result) {

                // The queued petitions sent with it answer here too; only a list (or null) is the subscription's.
                if (result != null && !(result instanceof List)) {
                    return;
                }

                // The toast is dismissed only after the early return, so an answer for another
                // request leaves it up until the subscription's own answer comes.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (result == null) {
                    if (listener != null) {
                        listener.onSubscriptionError();
                    }

                    ToastManager.showConnectionErrorSuperToast(mContext);
                } else {
                    List<?> response = (List<?>) result;
                    // Utils.checkLista decides whether the server accepted; a list it rejects is
                    // handled like a failed request.
                    if (Utils.checkLista(response)) {

                        setDataSubscription(response);

                        ToastManager.showInfoMessageSuperToast(mActivity, mActivity.getString(R.string.thanksSuscribe));
                        // The purchase is acknowledged only after the server has answered with an
                        // accepted list and the user data is updated.
                        billingManager.ackPurchase(responseData);

                        if (listener != null){
                            listener.onSubscriptionSuccess();
                        }
                    } else {
                        if (listener != null){
                            listener.onSubscriptionError();
                        }

                        ToastManager.showConnectionErrorSuperToast(mContext);
                    }
                }
            }
        });
    }

    /**
     * Expects a User as the first element; an empty list or another type there throws. The
     * purchase event is logged before the user is replaced.
     */
    private void setDataSubscription(List<?> lista) {

        sendPurchaseEvent();

        User user = (User) lista.get(0);
        aplication.updateAppUser(user);//cambiamos datos
    }

    private void sendInitiatedCheckoutEvent(){

        AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
        logger.logEvent("fb_mobile_initiated_checkout");

        FirebaseEvents firebaseEvents = new FirebaseEvents(mActivity);
        Bundle parameters = new Bundle();
        parameters.putString("user_id", String.valueOf(aplication.getMyUser().getId()));
        firebaseEvents.sendEvent("initiate_checkout", parameters);
    }

    private void sendPurchaseEvent(){
        AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
        logger.logEvent("fb_mobile_purchase");

        FirebaseEvents firebaseEvents = new FirebaseEvents(mActivity);
        Bundle parameters = new Bundle();
        parameters.putString("user_id", String.valueOf(aplication.getMyUser().getId()));
        firebaseEvents.sendEvent("subscribe", parameters);
    }


    /**
     * Logs the message and shows it in an alert; mContext is the activity, which an AlertDialog
     * needs in order to be shown.
     */
    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert(mContext.getString(R.string.ups) + ": " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
        bld.setMessage(message);
        bld.setNeutralButton(mContext.getString(R.string.ok), null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
