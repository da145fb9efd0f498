package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.LoginActivity;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.SubscriptionManager;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.controller.ApiClient24Symbols;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** What the tests of the main-menu screens share. */
final class Screens {

    static final String PASSWORD = "wb-secret-9";
    private static final AtomicInteger SEQ = new AtomicInteger();

    private Screens() {}

    /**
     * Signs up a new user through LoginActivity (an unknown e-mail makes an account), so a test owns
     * its user's lists and subscription whatever other tests did to the seeded users.
     */
    static String signUpFresh() {
        String email = "wb" + SEQ.incrementAndGet() + "x" + System.nanoTime() + "@example.org";
        signInAs(email);
        return email;
    }

    /**
     * As AppTestSupport.signIn, but the button is pressed only once LoginActivity has wired it: it
     * does so after its onboarding texts arrive, which is asynchronous when they are not cached yet.
     */
    static void signInAs(String email) {
        AppTestSupport.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.btnLogin);
        waitUntil(button::hasOnClickListeners);
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(PASSWORD);
        button.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null
                && email.equals(app().getMyUser().getEmail()));
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** An entry of the side menu. */
    static View menu(Activity main, int id) {
        return main.findViewById(R.id.menu_frame).findViewById(id);
    }

    static Fragment content(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Makes the app's own subscribe request (SubscriptionManager, the step after a Play purchase);
     * each call names a new purchase, as the server grants one subscription per purchase.
     */
    static void subscribe(FragmentActivity activity) {
        String purchase = "wb-purchase-" + System.nanoTime();
        new SubscriptionManager(activity.getApplication(), activity)
                .sendSubscriptionServer("{\"orderId\":\"" + purchase + "\"}", purchase, "premium_monthly");
        waitUntil(() -> app().getMyUser().isUserPremium());
    }

    /** Lays the list out on a tall screen, so every row is bound as when the user scrolls through it. */
    static RecyclerView layoutAll(RecyclerView rv) {
        int w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY);
        ShadowLooper.idleMainLooper();
        rv.measure(w, h);
        rv.layout(0, 0, 1080, 30000);
        return rv;
    }

    static void layoutAllList(android.widget.ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
    }

    static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** Waits for the list to hold n rows, then lays it out. */
    static RecyclerView waitRows(View root, int n) {
        RecyclerView rv = root.findViewById(R.id.staggeredGridView);
        waitUntil(() -> count(rv) == n);
        return layoutAll(rv);
    }

    /** The texts of one view id in every row shown, in order. */
    static List<String> column(RecyclerView rv, int id) {
        layoutAll(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            TextView t = h == null ? null : h.itemView.findViewById(id);
            out.add(t == null ? null : t.getText().toString());
        }
        return out;
    }

    static List<String> titles(RecyclerView rv) {
        return column(rv, R.id.title);
    }

    static View row(RecyclerView rv, int position) {
        layoutAll(rv);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger lifted on the view, then its press animation played to the end (as drawing does). */
    static void tapAndAnimate(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Animation a = v.getAnimation();
        if (a != null) {
            Transformation tr = new Transformation();
            long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
            a.getTransformation(now, tr);
            a.getTransformation(now + a.computeDurationHint() + 1000, tr);
        }
        // Let the clock run past the press animation, whose end starts the next screen.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    static Intent nextStarted(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        return next != null ? next : Shadows.shadowOf(app()).getNextStartedActivity();
    }

    /** The last activity of that type the app asked to start (others, e.g. the consent page, skipped). */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent found = null;
        for (Intent next = nextStarted(from); next != null; next = nextStarted(from)) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " started");
        }
        return found;
    }

    /**
     * A request through the app's own API client (ApiClient24Symbols, POST when params are given),
     * for a test's setup: e.g. a book opened for reading or liked, as other screens do.
     */
    static String appRequest(String pathAndQuery, HashMap<String, String> params) {
        String sep = pathAndQuery.contains("?") ? "&" : "?";
        String url = Constants.getBaseUrl() + pathAndQuery + sep + "auth_token=" + app().getMyUser().getAuth_token();
        AtomicReference<Object> answer = new AtomicReference<>();
        new ApiClient24Symbols(app()).getRawDataByUrl(url, params, answer::set);
        waitUntil(() -> answer.get() != null);
        return (String) answer.get();
    }

    /** A GET to the backend's API (".json" added), as the signed-in user: what the server stored. */
    static String serverGet(String path) {
        String sep = path.contains("?") ? "&" : "?";
        String url = AppTestSupport.server().getUrl() + "/api/v4" + path + sep + "auth_token=" + app().getMyUser().getAuth_token();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(java.net.Proxy.NO_PROXY);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
