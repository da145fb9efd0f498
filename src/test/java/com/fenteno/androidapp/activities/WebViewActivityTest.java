/*
 * Checks that a link to a page on the app's own host, opened through MainActivity, lands in
 * WebViewActivity with JavaScript on, keeps followed links inside the view and starts the sync
 * service while in front. It then broadcasts a logout, answers the reconnect dialog and expects a
 * new WebView reloading the same page, a new token, and the old token refused by the backend.
 * Pausing the activity stops the service.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.fenteno.androidapp.*;
import com.fenteno.androidapp.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** In-app web viewer, opened by a link to a page of the app's host. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void aPageOfTheAppsHostOpensInTheAppAndSurvivesAnExpiredSession() {
        Probe.signInAna();
        String page = AppTestSupport.server().getUrl() + "/subscriptions";
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup();
        Intent opened = Probe.started(WebViewActivity.class);
        // Empties the queue of service starts recorded so far, MainActivity's included, so the
        // next one read below is the start made by this activity.
        while (Shadows.shadowOf(app()).getNextStartedService() != null) { }
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, opened).setup();
        WebViewActivity web = controller.get();

        WebView view = web.findViewById(R.id.webView);
        ShadowWebView shadow = Shadows.shadowOf(view);
        assertEquals(page, shadow.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Links stay inside the view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, page + "/change_credit_card"));
        // A true return means the client loaded the link itself, which the last loaded URL then
        // confirms.
        assertEquals(page + "/change_credit_card", shadow.getLastLoadedUrl());
        // The sync service runs while the page is in front.
        assertEquals(SyncService.class.getName(), Shadows.shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The session expires: the app asks to reconnect, gets a new token and reloads the page.
        String oldToken = app().getMyUser().getAuth_token();
        // Broadcasting the logout action is enough to raise the reconnect dialog; no request has
        // to fail first.
        app().sendBroadcast(new Intent("com.fenteno.androidapp.intent.action.LOGOUT"));
        waitUntil(() -> Probe.dialogText().contains(web.getString(R.string.error_auth_needed)));
        Probe.dialog().findViewById(R.id.btnOk).performClick();
        waitUntil(() -> !oldToken.equals(app().getMyUser().getAuth_token()));
        // The view is rebuilt rather than reused: a different WebView instance now sits under that
        // id.
        assertNotEquals(view, web.findViewById(R.id.webView));
        assertEquals(page, Shadows.shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(Probe.get("/user/1.json").contains("\"status\":200"));
        // The old token is sent straight to the backend, outside the app's client, and must now
        // get a 401.
        assertTrue(Probe.http("GET", com.fenteno.androidapp.utils.Constants.getBaseUrl() + "/user/1.json?auth_token=" + oldToken, null).contains("\"status\":401"));

        controller.pause();
        assertTrue(Shadows.shadowOf(app()).getNextStoppedService() != null);
    }
}
