package com.fenteno.androidapp.fragments;

import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.Reading;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.PremiumActivity;
import com.fenteno.androidapp.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** J53: without Google Play services the premium button opens the web subscription page. */
@RunWith(RobolectricTestRunner.class)
public class PremiumFragmentTest {

    @Before
    public void newProcess() {
        Reading.newProcess();
    }

    @Test
    public void withoutPlayServicesBuyingOpensTheSubscriptionsPageInTheBrowser() {
        AppTestSupport.signInAna();
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        AppTestSupport.settle();

        activity.findViewById(R.id.buyPremium).performClick();

        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Constants.getUrlHost() + "/subscriptions", browser.getDataString());
    }
}
