/*
 * Opens the privacy policy and the licence agreement from Settings. Each dialog's web view must
 * load the backend page with an English locale, and that page must hold the expected title. The
 * open helper clicks a button and picks the showing CustomDialog and progress dialog from
 * Robolectric's shown list. It reads the URL the web view loaded, checks that the progress dialog
 * closes once the page finishes, then dismisses the text.
 */
package com.fenteno.androidapp.dialogs;

import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.webkit.WebView;

import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.views.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** Legal texts, opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsDialogTest {

    /** Opens a legal text from Settings; returns the page its web view loads, once loaded. */
    static String open(MainActivity main, int button) {
        main.findViewById(button).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        CustomDialog text = null;
        Dialog progress = null;
        // Dialogs stay in the shown list after dismissal, so only those still showing are kept; a
        // later showing match replaces an earlier one.
        for (Dialog d : shown) {
            if (d instanceof CustomDialog && d.isShowing()) text = (CustomDialog) d;
            if (d instanceof android.app.ProgressDialog && d.isShowing()) progress = d;
        }
        // The web view is the first child of the dialog's content layout.
        WebView web = (WebView) ((android.view.ViewGroup) text.findViewById(R.id.layoutContent)).getChildAt(0);
        ShadowWebView shadow = Shadows.shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        // A loading note shows until the page has finished.
        assertTrue(progress.isShowing());
        // The page-finished callback is fired by hand, as the shadow web view does not finish a
        // load by itself.
        shadow.getWebViewClient().onPageFinished(web, url);
        assertFalse(progress.isShowing());
        // Dismissed so the next call finds only its own text dialog showing.
        text.dismiss();
        return url;
    }

    @Test
    public void privacyPolicyAndConditionsComeFromTheBackendInTheDevicesLanguage() {
        Probe.signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imageConfig).performClick();
        waitUntil(() -> main.findViewById(R.id.buttonPrivacityPolicy) != null);

        String privacy = open(main, R.id.buttonPrivacityPolicy);
        // The locale parameter follows the device language, English under the runner's default
        // configuration.
        assertEquals(Constants.getBaseUrl() + "/privacy_policy?locale=en", privacy);
        assertTrue(Probe.http("GET", privacy, null).contains("Privacy policy"));

        String conditions = open(main, R.id.buttonTermsAndConditions);
        assertEquals(Constants.getBaseUrl() + "/license_agreement?locale=en", conditions);
        assertTrue(Probe.http("GET", conditions, null).contains("Licence agreement"));
    }
}
