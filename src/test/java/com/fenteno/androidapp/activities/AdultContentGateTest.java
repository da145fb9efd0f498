package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenteno.androidapp.AppTestSupport;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.views.CustomDialog;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J49 adult-content gate on the book detail (download and read of Midnight Letters, book 6), with the J48 birthday editor it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AdultContentGateTest {

    /** Covers Picasso has run a transformation on (only the blur, on the detail page). */
    static int transformed() {
        return Picasso.with(app()).getSnapshot().transformedBitmapCount;
    }

    /** Opens Midnight Letters from Claire Dubois's books, its cover fetched afresh. */
    static BookDetailActivity openAdultBook() {
        Picasso.with(app()).invalidate(AppTestSupport.server().getUrl() + "/img/cover/6_detail.png");
        return BookDetailActivityTest.open(7, 6);
    }

    /** A touch on the cover: the reader opens once the press animation ends. */
    static void touchCover(BookDetailActivity detail) {
        View cover = BookDetailActivityTest.page(detail).findViewById(R.id.cover);
        long t = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static final String PREMIUM_WALL = "This book is part of the premium catalogue";

    static String noAdult(BookDetailActivity detail) {
        return detail.getString(R.string.error_no_adult).toUpperCase();
    }

    @Test
    public void aMinorGetsABlurredCoverAndCanNeitherDownloadNorRead() {
        Probe.signInAs("ben@example.org", "ben-secret2");
        int before = transformed();
        BookDetailActivity detail = openAdultBook();
        waitUntil(() -> transformed() > before);

        detail.findViewById(R.id.iconDownload).performClick();
        assertTrue(Probe.screen(detail), Probe.screen(detail).contains(noAdult(detail)));

        SuperActivityToast.cancelAllSuperActivityToasts();
        touchCover(detail);
        assertTrue(Probe.screen(detail), Probe.screen(detail).contains(noAdult(detail)));
        assertEquals(null, Probe.dialog());
    }

    @Test
    public void anAdultGetsTheCoverAsItIsAndPassesTheGate() {
        Probe.signInAna();
        int before = transformed();
        BookDetailActivity detail = openAdultBook();
        ImageView cover = BookDetailActivityTest.page(detail).findViewById(R.id.cover);
        // Picasso hands finished images over in batches, 200 ms (of the looper clock) apart.
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return cover.getDrawable() != null;
        });
        AppTestSupport.settle();
        assertEquals(before, transformed());

        // Past the gate the premium wall decides: Ana has no subscription.
        detail.findViewById(R.id.iconDownload).performClick();
        waitUntil(() -> Probe.dialogText().contains(PREMIUM_WALL));
        Probe.dialog().dismiss();
        touchCover(detail);
        waitUntil(() -> Probe.dialogText().contains(PREMIUM_WALL));
        assertFalse(Probe.screen(detail).contains(noAdult(detail)));
    }

    @Test
    public void aUserWithoutBirthdayIsAskedForItAndCanThenDownload() {
        // A new account has no birthday.
        String email = "reader" + System.nanoTime() + "@example.org";
        Probe.signInAs(email, "reader-secret");
        int before = transformed();
        BookDetailActivity detail = openAdultBook();
        waitUntil(() -> transformed() > before);

        touchCover(detail);
        assertTrue(Probe.dialogText(), Probe.dialogText().contains(detail.getString(R.string.error_no_birthday)));
        Probe.dialog().dismiss();
        detail.findViewById(R.id.iconDownload).performClick();
        CustomDialog ask = (CustomDialog) Probe.dialog();
        assertTrue(Probe.dialogText(), Probe.dialogText().contains(detail.getString(R.string.error_no_birthday)));

        // "Edit" opens the profile editor; the birthday is picked there and confirmed with the password.
        ask.findViewById(R.id.btnOk).performClick();
        CustomDialog editor = (CustomDialog) Probe.dialog();
        editor.findViewById(R.id.layoutEditBirthday).performClick();
        CustomDialog date = (CustomDialog) Probe.dialog();
        ((DatePicker) date.findViewById(R.id.editBirthday)).updateDate(1990, 4, 7);
        date.findViewById(R.id.btnOk).performClick();
        CustomDialog password = (CustomDialog) Probe.dialog();
        ((EditText) password.findViewById(R.id.editNewPassword)).setText("reader-secret");
        password.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> Probe.get("/user/" + app().getMyUser().getId() + ".json").contains("\"birthday\":\"1990-5-7\""));
        assertTrue(editor.isShowing());
        waitUntil(() -> AppTestSupport.texts(editor.getWindow().getDecorView()).contains("7/5/1990"));
        editor.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> app().getMyUser().isUserAdult());

        // Now the gate lets the download through to the premium wall.
        detail.findViewById(R.id.iconDownload).performClick();
        waitUntil(() -> Probe.dialogText().contains(PREMIUM_WALL));
    }
}
