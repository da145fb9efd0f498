package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static com.fenteno.androidapp.activities.BookDetailActivityTest.page;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.fenteno.androidapp.*;
import com.fenteno.androidapp.views.CustomDialog;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Adult-content gate on the book detail (download and read of Midnight Letters, book 6), and the birthday editor it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AdultContentGateTest {

    static final String PREMIUM_WALL = "This book is part of the premium catalogue";

    /** Covers Picasso ran a transformation on: on the detail page, only the blur. */
    static int blurred() {
        return Picasso.with(app()).getSnapshot().transformedBitmapCount;
    }

    /** Midnight Letters from Claire Dubois's books, its cover fetched afresh. */
    static BookDetailActivity openAdultBook() {
        Picasso.with(app()).invalidate(AppTestSupport.server().getUrl() + "/img/cover/6_detail.png");
        return BookDetailActivityTest.open(7, 6);
    }

    /** A touch on the cover: the reader is asked for once the press animation ends. */
    static void touchCover(BookDetailActivity detail) {
        View cover = page(detail).findViewById(R.id.cover);
        long t = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aMinorGetsABlurredCoverAndCanNeitherDownloadNorRead() {
        Probe.signInAs("ben@example.org", "ben-secret2");
        int before = blurred();
        BookDetailActivity detail = openAdultBook();
        waitUntil(() -> blurred() > before);

        detail.findViewById(R.id.iconDownload).performClick();
        assertTrue(Probe.notes(detail, R.string.error_no_adult));
        SuperActivityToast.cancelAllSuperActivityToasts();
        touchCover(detail);
        assertTrue(Probe.notes(detail, R.string.error_no_adult));
        assertNull(Probe.dialog());
    }

    @Test
    public void anAdultGetsTheCoverAsItIsAndPassesTheGate() {
        Probe.signInAna();
        int before = blurred();
        BookDetailActivity detail = openAdultBook();
        ImageView cover = page(detail).findViewById(R.id.cover);
        // Picasso hands finished images over in batches, 200 ms of the looper clock apart.
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return cover.getDrawable() != null;
        });
        AppTestSupport.settle();
        assertEquals(before, blurred());

        // Past the gate the premium wall decides: Ana has no subscription.
        detail.findViewById(R.id.iconDownload).performClick();
        waitUntil(() -> Probe.dialogText().contains(PREMIUM_WALL));
        Probe.dialog().dismiss();
        touchCover(detail);
        waitUntil(() -> Probe.dialogText().contains(PREMIUM_WALL));
        assertFalse(Probe.notes(detail, R.string.error_no_adult));
    }

    @Test
    public void aUserWithoutBirthdayIsAskedForItAndCanThenDownload() {
        Probe.signInAs("reader" + System.nanoTime() + "@example.org", "reader-secret");
        int before = blurred();
        BookDetailActivity detail = openAdultBook();
        waitUntil(() -> blurred() > before);
        String ask = detail.getString(R.string.error_no_birthday);

        touchCover(detail);
        assertTrue(Probe.dialogText().contains(ask));
        Probe.dialog().dismiss();
        detail.findViewById(R.id.iconDownload).performClick();
        assertTrue(Probe.dialogText().contains(ask));

        // "Edit" opens the profile editor; the birthday is picked there and confirmed with the password.
        Probe.dialog().findViewById(R.id.btnOk).performClick();
        CustomDialog editor = (CustomDialog) Probe.dialog();
        editor.findViewById(R.id.layoutEditBirthday).performClick();
        ((DatePicker) Probe.dialog().findViewById(R.id.editBirthday)).updateDate(1990, 4, 7);
        Probe.dialog().findViewById(R.id.btnOk).performClick();
        ((EditText) Probe.dialog().findViewById(R.id.editNewPassword)).setText("reader-secret");
        Probe.dialog().findViewById(R.id.btnOk).performClick();
        waitUntil(() -> Probe.get("/user/" + app().getMyUser().getId() + ".json").contains("\"birthday\":\"1990-5-7\""));
        waitUntil(() -> AppTestSupport.texts(editor.getWindow().getDecorView()).contains("7/5/1990"));
        editor.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> app().getMyUser().isUserAdult());

        // Now the gate lets the download through to the premium wall.
        detail.findViewById(R.id.iconDownload).performClick();
        waitUntil(() -> Probe.dialogText().contains(PREMIUM_WALL));
    }
}
