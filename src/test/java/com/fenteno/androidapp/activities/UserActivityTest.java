package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenteno.androidapp.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Another user's profile (here reached by a link to the user), following them from its action bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal")
public class UserActivityTest {

    /** Opens another user's profile from a link to /user/{id}, as MainActivity does. */
    static UserActivity openUser(int id) {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppTestSupport.server().getUrl() + "/user/" + id))).setup();
        return Probe.startNext(UserActivity.class);
    }

    static int icon(UserActivity user) {
        return Shadows.shadowOf(((ImageView) user.findViewById(R.id.iconOption)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anotherUsersProfileCanBeUnfollowedAndFollowedAgain() {
        Probe.signInAna();
        UserActivity carla = openUser(3);
        waitUntil(() -> texts(carla.findViewById(R.id.content_frame)).contains("Classics"));
        assertTrue(Probe.screen(carla).contains("CARLA"));
        // Ana follows Carla.
        assertEquals(R.drawable.following_icon, icon(carla));

        carla.findViewById(R.id.iconOption).performClick();
        waitUntil(() -> icon(carla) == R.drawable.follow_icon);
        assertTrue(Probe.notes(carla, R.string.info_unfollow_user));
        assertFalse(Probe.get("/user/3.json").contains("\"following\":true"));

        carla.findViewById(R.id.iconOption).performClick();
        waitUntil(() -> icon(carla) == R.drawable.following_icon);
        assertTrue(Probe.get("/user/3.json").contains("\"following\":true"));
    }

    @Test
    public void anUnknownUserShowsTheServerErrorAndTheFollowIconDoesNothing() {
        Probe.signInAna();
        UserActivity nobody = openUser(999);
        waitUntil(() -> Probe.screen(nobody).contains("USER 999 NOT FOUND"));
        // There is nobody to follow: the follow icon does nothing.
        nobody.findViewById(R.id.iconOption).performClick();
        AppTestSupport.settle();
        assertFalse(nobody.isFinishing());
    }

    /** A shelf followed from the profile's list still shows as followed when its row is drawn again. */
    @Test
    public void aShelfFollowedFromTheListStaysFollowedWhenItsRowIsDrawnAgain() {
        Probe.signInNew("shelves");
        UserActivity carla = openUser(3);
        waitUntil(() -> texts(carla.findViewById(R.id.content_frame)).contains("Classics"));
        ListView shelves = carla.findViewById(R.id.listLib);
        shelves.getChildAt(0).findViewById(R.id.buttonFollow).performClick();
        waitUntil(() -> Probe.notes(carla, R.string.info_follow_lib));
        // The row scrolls off and back: it is drawn again from the list's data.
        View row = shelves.getAdapter().getView(0, null, shelves);
        assertEquals(carla.getString(R.string.following), ((Button) row.findViewById(R.id.buttonFollow)).getText().toString());
    }

    /** A rotation rebuilds the profile's shelf list through its no-argument constructor. */
    @Test
    public void theProfileSurvivesARotation() {
        Probe.signInAna();
        ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class,
                new Intent(app(), UserActivity.class).putExtra(UserActivity.EXTRA_USER_ID, 3)).setup();
        waitUntil(() -> texts(c.get().findViewById(R.id.content_frame)).contains("Classics"));
        c.recreate();
        waitUntil(() -> texts(c.get().findViewById(R.id.content_frame)).contains("Classics"));
    }

    /** The session ended elsewhere: the profile's first request asks to reconnect (nothing shown yet). */
    @Test
    public void aRevokedSessionWhileTheProfileLoadsAsksToReconnect() {
        Probe.signInAna();
        app().getMyUser().setAuth_token("unknown-token");
        UserActivity carla = Robolectric.buildActivity(UserActivity.class,
                new Intent(app(), UserActivity.class).putExtra(UserActivity.EXTRA_USER_ID, 3)).setup().get();
        waitUntil(() -> MainActivitySessionTest.dialogWith(carla.getString(R.string.error_auth_needed)) != null);
        assertFalse(carla.isFinishing());
    }
}
