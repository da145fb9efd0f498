/*
 * Drives the book detail screen against the test backend. It opens the screen the way lists do or
 * through a /book/ link, then checks what the screen shows, the view it records, likes, the
 * comments popup and the share picker. open() prepares the application state the activity reads
 * when it is created, and page() takes the on-screen page from the pager's adapter; the other
 * helpers build on these two. Results are checked both on screen and by asking the backend
 * directly, and waitUntil covers each step the app finishes asynchronously.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenteno.androidapp.*;
import com.fenteno.androidapp.adapters.JazzyDetailBookAdapter;
import com.fenteno.androidapp.views.CustomDialog;
import com.jalrator.apiclient.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.List;

/** Book detail, and what it reaches: comments, like, share. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    /** Opens a book from its author's list, as the lists do: book and list set on the application. */
    public static BookDetailActivity open(int authorId, int bookId) {
        // The list comes from the backend, so the book and list the activity sees hold the same
        // data the app would get. get() throws if bookId is not among the author's books.
        List<Book> list = Probe.books("/contributor/" + authorId + "/books.json?page=1");
        app().setBook(list.stream().filter(b -> b.getId() == bookId).findFirst().get());
        app().setListBook(list);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class).setup().get();
        waitUntil(() -> page(detail) != null && page(detail).getTag() != null);
        // Drains every start the detail made while opening. Later calls to getNextStartedActivity
        // then see only the starts caused by the test's own clicks.
        while (Shadows.shadowOf(app()).getNextStartedActivity() != null) { }
        return detail;
    }

    /** The pager page on screen. */
    public static View page(BookDetailActivity detail) {
        androidx.viewpager.widget.ViewPager pager = detail.findViewById(R.id.viewPager);
        JazzyDetailBookAdapter pages = (JazzyDetailBookAdapter) pager.getAdapter();
        // This is null until the adapter is set, which is why open() checks for null while it
        // waits.
        return pages == null ? null : pages.getView(pager.getCurrentItem());
    }

    /** The "view" events the backend holds for Ana and the book (the probe, sent once, among them). */
    static int views(int bookId) {
        // The regex keeps only the digits after "count":, so a body containing "count":4 yields 4.
        // If there is no count, the whole body is left and parseInt throws.
        return Integer.parseInt(Probe.post("/event/view/" + bookId, "timestamp=36001").replaceAll(".*\"count\":(\\d+).*", "$1"));
    }

    @Test
    public void detailShowsTheChosenBookWithItsCategoryAndRecordsTheView() {
        Probe.signInAna();
        int before = views(1);
        // Henry Vale's books, newest first: The Glass Orchard, The Lighthouse Keeper's Log.
        BookDetailActivity detail = open(2, 1);

        waitUntil(() -> texts(page(detail)).contains("Fiction"));
        String shown = texts(page(detail));
        assertTrue(shown, shown.contains("The Lighthouse Keeper's Log\nAuthor: \nHenry Vale\nPublisher: \nNorthwind Press"));
        assertFalse(shown, shown.contains("The Glass Orchard"));
        // The view is recorded without holding up the screen, so the count is polled until it
        // rises above the value taken before opening.
        waitUntil(() -> views(1) > before);

        // The category chip opens that category; the author link the author's page.
        ((ViewGroup) page(detail).findViewById(R.id.tagContainer)).getChildAt(0).performClick();
        Probe.started(CategoryActivity.class);
        Probe.withText(page(detail), "Henry Vale").performClick();
        // The contributor id travels as an int extra; 2 is the author id that was passed to
        // open().
        assertEquals(2, Probe.started(ContributorDetailActivity.class).getIntExtra(ContributorDetailActivity.EXTRA_CONTRIBUTOR_ID, 0));
    }

    @Test
    public void aBookLinkFillsTheDetailFromTheEditionDetail() {
        Probe.signInAna();
        // A link to /book/{id}: only the id is known until detail.json answers.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppTestSupport.server().getUrl() + "/book/12"))).setup();
        // Opening the link in MainActivity has to lead to the detail screen, which is then picked
        // up as the started activity.
        BookDetailActivity detail = Probe.startNext(BookDetailActivity.class);
        waitUntil(() -> page(detail) != null && texts(page(detail)).contains("Notes on Walking\nAuthor: \nNoah Whitfield"));
        // The book on the application is replaced by the full one once the edition detail answers.
        assertEquals("Notes on Walking", app().getBook().getTitle());
    }

    @Test
    public void likeAndUnlikeAreStoredByTheBackend() {
        Probe.signInAna();
        View like = page(open(2, 11)).findViewById(R.id.imageActionLike);
        // The tag holds the like state as "active" or "inactive", which gives the test a value to
        // assert without reading drawables.
        assertEquals("inactive", like.getTag());

        like.performClick();
        // Favorites hold edition ids. Waiting on them first means the tag and backend checks below
        // run after the change has gone through.
        waitUntil(() -> app().getMyUser().getFavorites().contains(11));
        assertEquals("active", like.getTag());
        assertTrue(Probe.get("/user/1/library/favorite/books.json").contains("The Glass Orchard"));
        assertTrue(Probe.get("/edition/11/detail.json").contains("\"likes\":1"));

        like.performClick();
        waitUntil(() -> !app().getMyUser().getFavorites().contains(11));
        assertEquals("inactive", like.getTag());
        assertFalse(Probe.get("/user/1/library/favorite/books.json").contains("The Glass Orchard"));
    }

    /** The comments popup of the book on screen, once loaded. */
    static CustomDialog comments(BookDetailActivity detail) {
        page(detail).findViewById(R.id.layoutCommentsHeader).performClick();
        // The popup shows only after the comments have loaded, so the wait ends once a
        // CustomDialog is the current dialog.
        waitUntil(() -> Probe.dialog() instanceof CustomDialog);
        return (CustomDialog) Probe.dialog();
    }

    @Test
    public void commentsPopupListsThemAndPostsANewOne() {
        Probe.signInAna();
        BookDetailActivity detail = open(2, 1);
        // The nanoTime suffix makes the body unique, so a comment left on the same backend by
        // another run cannot satisfy the later searches.
        String body = "Read it in one night " + System.nanoTime();
        CustomDialog popup = comments(detail);
        assertTrue(Probe.dialogText().contains("Couldn't put it down."));

        // An empty comment is refused.
        popup.findViewById(R.id.btnOk).performClick();
        assertTrue(Probe.notes(detail, R.string.error_no_comment));
        assertTrue(popup.isShowing());

        ((EditText) popup.findViewById(R.id.editComment)).setText(body);
        popup.findViewById(R.id.btnOk).performClick();
        // A valid comment closes the popup straight away. The confirmation note and the backend
        // entry follow asynchronously.
        assertFalse(popup.isShowing());
        waitUntil(() -> Probe.notes(detail, R.string.info_comment_sent));
        assertTrue(Probe.get("/edition/1/comments.json").contains(body));
        // The page's own comment list follows.
        waitUntil(() -> texts(page(detail)).contains(body));
    }

    @Test
    public void aBookWithoutCommentsSaysSoAndAnOverlongCommentIsRefused() {
        Probe.signInAna();
        BookDetailActivity detail = open(2, 11);
        CustomDialog popup = comments(detail);
        assertTrue(Probe.dialogText().contains("No comments yet"));

        ((EditText) popup.findViewById(R.id.editComment)).setText("a".repeat(2001));
        // 2001 characters is one more than the 2000 allowed. The refusal shows on screen and
        // nothing reaches the backend.
        popup.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> Probe.screen(detail).contains("A COMMENT NEEDS BETWEEN 1 AND 2000 CHARACTERS"));
        assertFalse(Probe.get("/edition/11/comments.json").contains("aaaaaaaaaa"));
    }

    /** What a share button hands to the app it picks (the chooser wraps it). */
    static Intent shared(BookDetailActivity detail, int button) {
        page(detail).findViewById(R.id.imageShare).performClick();
        CustomDialog picker = (CustomDialog) Probe.dialog();
        picker.findViewById(button).performClick();
        // Picking a button dismisses the picker before the chooser starts.
        assertFalse(picker.isShowing());
        Intent chooser = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and that inner intent holds the
        // package and text to check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareHandsTheBookLinkToTheChosenApp() {
        Probe.signInAna();
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        // Registers one activity for plain-text sends so the package manager can resolve its
        // package. The dedicated share button's intent is then expected to name that package.
        Shadows.shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        BookDetailActivity detail = open(2, 1);

        Intent tweet = shared(detail, R.id.buttonTwitter);
        assertEquals("com.twitter.android", tweet.getPackage());
        String text = tweet.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("#NowReading - The Lighthouse Keeper's Log - http") && text.endsWith(" @24symbols"));
        // The link runs from the first "http" up to the last space, which comes just before the
        // trailing account handle.
        Uri link = Uri.parse(text.substring(text.indexOf("http"), text.lastIndexOf(' ')));
        assertEquals("/book/1", link.getPath());
        assertEquals("twitter", link.getQueryParameter("utm_medium"));
        assertEquals("book", link.getQueryParameter("utm_campaign"));
        // Fetching the shared link checks that it leads to this book's page on the test backend.
        assertTrue(Probe.http("GET", link.toString(), null).contains("The Lighthouse Keeper"));

        // "Other" lets the user pick any app.
        Intent other = shared(detail, R.id.buttonOther);
        assertNull(other.getPackage());
        assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).contains("utm_medium=mobile"));

        // A Spanish book names the Spanish account.
        text = shared(open(1, 2), R.id.buttonOther).getStringExtra(Intent.EXTRA_TEXT);
        // Opening a book by another author replaces the application's book and list. The trailing
        // handle then follows the book's language.
        assertTrue(text, text.startsWith("#NowReading - La ciudad de los relojes - ") && text.endsWith(" @24symbols_es"));
    }
}
