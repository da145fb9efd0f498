package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Followers / following lists (from the profile counts), the follow toggle on a row, and a row opening that user's profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal")
public class SocialActivityTest {

    /** The row of the named user, laid out. */
    static View row(SocialActivity social, String name) {
        RecyclerView list = social.findViewById(R.id.staggeredGridView);
        list.measure(0, 0);
        list.layout(0, 0, 360, 1400);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the signed-in user's followers (or following) list by tapping the count on their profile. */
    static SocialActivity open(boolean following) {
        MainActivity main = Probe.openLibrary();
        main.findViewById(following ? R.id.layoutFollowing : R.id.layoutFollowers).performClick();
        return Probe.startNext(SocialActivity.class);
    }

    @Test
    public void followersListShowsWhoFollowsAndOpensTheirProfile() {
        Probe.signInAna();
        SocialActivity social = open(false);
        // Ben and Carla follow Ana; Ana follows Carla back.
        waitUntil(() -> row(social, "Ben") != null && row(social, "Carla") != null);
        assertTrue(Probe.screen(social).contains("FOLLOWERS"));
        assertEquals("2", ((android.widget.TextView) social.findViewById(R.id.number)).getText().toString());
        assertEquals("Yes", row(social, "Carla").findViewById(R.id.row_follow).getTag());
        assertNull(row(social, "Ben").findViewById(R.id.row_follow).getTag());

        // A row opens that user's profile, with their public shelves only.
        row(social, "Carla").performClick();
        UserActivity carla = Probe.startNext(UserActivity.class);
        waitUntil(() -> texts(carla.findViewById(R.id.content_frame)).contains("Classics"));
        String shown = Probe.screen(carla);
        assertTrue(shown, shown.contains("CARLA") && shown.contains("Carla\n1\nFollowers\n1\nFollowing\nFollow\nClassics\n3 titles"));

        // Inviting friends goes to Facebook's invite dialog, which can't be had here: only the loading note shows.
        social.findViewById(R.id.iconOption).performClick();
        assertTrue(Probe.notes(social, R.string.info_loading_data));
    }

    @Test
    public void followingAUserFromTheListIsStoredAndUndone() {
        Probe.signInAna();
        SocialActivity social = open(false);
        waitUntil(() -> row(social, "Ben") != null);

        row(social, "Ben").findViewById(R.id.row_follow).performClick();
        waitUntil(() -> Probe.notes(social, R.string.info_follow_user));
        assertTrue(Probe.get("/user/1/following.json").contains("\"name\":\"Ben\""));
        // The list reloads from the backend and shows Ana now follows Ben.
        waitUntil(() -> "Yes".equals(row(social, "Ben").findViewById(R.id.row_follow).getTag()));

        row(social, "Ben").findViewById(R.id.row_follow).performClick();
        waitUntil(() -> Probe.notes(social, R.string.info_unfollow_user));
        assertFalse(Probe.get("/user/1/following.json").contains("\"name\":\"Ben\""));
        waitUntil(() -> row(social, "Ben").findViewById(R.id.row_follow).getTag() == null);
    }

    @Test
    public void followingListShowsWhomTheUserFollows() {
        Probe.signInAna();
        SocialActivity social = open(true);
        waitUntil(() -> row(social, "Carla") != null);
        assertTrue(Probe.screen(social).contains("FOLLOWING"));
        assertNull(row(social, "Ben"));
    }
}
