/*
 * Gives the signed-in user a paid state and takes it away, going through the app's
 * SubscriptionManager and its API client against the shared backend. subscribe sends a purchase
 * built by purchaseJson and polls until the app's user is premium. cancel asks for the user's
 * subscriptions, posts a cancel for the first one and stores the returned user in the app. Each
 * request answers asynchronously: a one-element array or an AtomicBoolean carries the listener's
 * result back, and waitUntil runs the main looper until it is set.
 */
package com.fenteno.androidapp;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;

import androidx.fragment.app.FragmentActivity;

import com.fenteno.androidapp.manager.SubscriptionManager;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Subscription;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A paid state for the signed-in user made only through the app's own requests: the SyncReader
 * "Subscription" path of SubscriptionManager (each call a new purchase), and its end through the
 * app's cancel request, so the shared backend is left unpaid for the tests that follow.
 */
public final class Paid {

    private Paid() {}

    public static final String PRODUCT = "premium_24s_2017";

    public static String purchaseJson() {
        // System.nanoTime goes into both orderId and purchaseToken, so each call's purchase
        // differs from the previous one; acknowledged is always false.
        return "{\"orderId\":\"GPA." + System.nanoTime() + "\",\"productId\":\"" + PRODUCT
                + "\",\"purchaseToken\":\"tok-" + System.nanoTime() + "\",\"acknowledged\":false}";
    }

    public static void subscribe(FragmentActivity activity) {
        new SubscriptionManager(app(), activity).sendSubscriptionServer(purchaseJson(), "c2ln", PRODUCT);
        // Returns only once the app's own user is premium, or fails after 15 seconds; it needs a
        // signed-in user, since getMyUser is read on each poll.
        waitUntil(() -> app().getMyUser().isUserPremium());
    }

    /** Cancels the signed-in user's live subscription, if any. */
    public static void cancel() {
        // With no session there is nothing to cancel, and no request is sent.
        if (app().getMyUser() == null || app().getMyUser().getAuth_token() == null) {
            return;
        }
        ApiClient24Symbols api = new ApiClient24Symbols(app());
        String token = app().getMyUser().getAuth_token();
        Subscription[] sub = new Subscription[1];
        AtomicBoolean done = new AtomicBoolean();
        api.getListaSubscriptionByUrl(Constants.getBaseUrl() + "/user/subscription.json?auth_token=" + token, listener(list -> {
            // Only the first entry counts; an empty list, an error (null) or another type leaves
            // sub[0] null, and cancel stops below.
            if (list != null && !list.isEmpty() && list.get(0) instanceof Subscription) {
                sub[0] = (Subscription) list.get(0);
            }
            done.set(true);
        }));
        waitUntil(done::get);
        if (sub[0] == null || sub[0].getId() == null || sub[0].getId().isEmpty()) {
            return;
        }
        // done is reused, so it must be reset before the second request or the wait would end at
        // once.
        done.set(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", token);
        api.sendPostByUrlWithType(Constants.getBaseUrl() + "/user/subscription/" + sub[0].getId() + "/cancel.json", params, "User",
                listener(list -> {
                    if (list != null && !list.isEmpty() && list.get(0) instanceof User) {
                        // The returned user replaces the app's own, so isUserPremium reflects the
                        // cancel.
                        app().updateAppUser((User) list.get(0));
                    }
                    done.set(true);
                }));
        waitUntil(done::get);
    }

    /**
     * Turns the three callbacks into one consumer: the server result is passed on, an error
     * becomes null, and database results are ignored, so callers wait only for the server.
     */
    private static ApiClient24Symbols.ApiClient24SymbolsListener listener(java.util.function.Consumer<List<?>> then) {
        return new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> list) {
            }

            @Override
            public void onServerFinish(List<?> list) {
                then.accept(list);
            }

            @Override
            public void onServerError(SymbolsError error) {
                then.accept(null);
            }
        };
    }
}
