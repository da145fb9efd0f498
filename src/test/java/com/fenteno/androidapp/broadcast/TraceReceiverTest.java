/*
 * Checks that a failed API request made while MainActivity is resumed is appended to the
 * application's trace as its request URL and its response body, and that a failure after the
 * activity pauses is not. Each failure goes through the API client's edition-list call with a URL
 * for a book the backend does not have, and the trace is read by reflection.
 */
package com.fenteno.androidapp.broadcast;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest.Got;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** A reply other than 200 is broadcast as a TRACE, which the main screen adds to the application's trace. */
@RunWith(RobolectricTestRunner.class)
public class TraceReceiverTest {

    /**
     * Reading the private mTrace field by reflection ties this test to that field's name and its
     * String type.
     */
    private static String trace() throws Exception {
        Field f = AppApplication.class.getDeclaredField("mTrace");
        f.setAccessible(true);
        return (String) f.get(app());
    }

    private static void fail(String url) {
        Got got = new Got();
        new ApiClient24Symbols(app()).getListaEditionByUrl(url, got);
        waitUntil(got::done);
        // The trace entry arrives by a broadcast handled on the main looper, so the looper is
        // idled once the request's callback is done.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFailedRequestIsAddedToTheTraceWhileTheMainScreenIsShown() throws Exception {
        AppTestSupport.signInAna();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String token = app().getMyUser().getAuth_token();

        String missing = Constants.getBaseUrl() + "/edition/9999/detail.json?auth_token=" + token;
        fail(missing);
        assertTrue(trace(), trace().contains("Request: " + missing));
        assertTrue(trace(), trace().contains("Response: {\"status\":404,\"message\":\"Book 9999 not found\""));

        // Once paused, the main screen stops adding failures: the trace keeps the first request
        // but not this one.
        main.pause();
        String later = Constants.getBaseUrl() + "/edition/9998/detail.json?auth_token=" + token;
        fail(later);
        assertFalse(trace().contains(later));
    }
}
