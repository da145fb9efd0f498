package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.JazzyDetailBookAdapter;
import com.fenteno.androidapp.jazzyviewpager.JazzyViewPager;
import com.fenteno.androidapp.views.CustomDialog;
import com.jalrator.apiclient.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

/** J36 book detail, and what it reaches: J43 comments, J44 like, J47 share. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    /** Opens the detail of a book from its author's list, as the lists do (book and list set on the application). */
    public static BookDetailActivity open(int authorId, int bookId) {
        List<Book> list = Probe.books("/contributor/" + authorId + "/books.json?page=1");
        app().setBook(Probe.byId(list, bookId));
        app().setListBook(list);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class).setup().get();
        waitUntil(() -> page(detail) != null && page(detail).getTag() != null);
        return detail;
    }

    /** The pager page on screen. */
    public static View page(BookDetailActivity detail) {
        JazzyViewPager pager = detail.findViewById(R.id.viewPager);
        JazzyDetailBookAdapter pages = (JazzyDetailBookAdapter) pager.getAdapter();
        return pages == null ? null : pages.getView(pager.getCurrentItem());
    }

    /** How many "view" events the backend holds for the book (the probe itself counts once). */
    static int views(int bookId, int probe) {
        String answer = Probe.post("/event/view/" + bookId, "timestamp=" + probe);
        return Integer.parseInt(answer.replaceAll(".*\"count\":(\\d+).*", "$1"));
    }

    @Test
    public void detailShowsTheChosenBookWithItsCategoryAndRecordsTheView() throws Exception {
        Probe.signInAna();
        int before = views(1, 36001);
        // Henry Vale's books, newest first: The Glass Orchard, then The Lighthouse Keeper's Log.
        BookDetailActivity detail = open(2, 1);

        waitUntil(() -> texts(page(detail)).contains("Fiction"));
        String shown = texts(page(detail));
        assertTrue(shown, shown.contains("The Lighthouse Keeper's Log"));
        assertTrue(shown, shown.contains("Henry Vale"));
        assertTrue(shown, shown.contains("Northwind Press"));
        assertFalse(shown, shown.contains("The Glass Orchard"));
        waitUntil(() -> views(1, 36001) > before);

        // The category chip opens that category's books.
        ((android.view.ViewGroup) page(detail).findViewById(R.id.tagContainer)).getChildAt(0).performClick();
        Probe.started(CategoryActivity.class);
        // The author link opens the author's page.
        Probe.withText(page(detail), "Henry Vale").performClick();
        Intent next = Probe.started(ContributorDetailActivity.class);
        assertEquals(2, next.getIntExtra(ContributorDetailActivity.EXTRA_CONTRIBUTOR_ID, 0));
    }

    @Test
    public void aBookLinkFillsTheDetailFromTheEditionDetail() throws Exception {
        Probe.signInAna();
        // A link to a book opens the app on /book/{id}: only the id is known until detail.json answers.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppTestSupport.server().getUrl() + "/book/12"))).setup().get();
        BookDetailActivity detail = Probe.startNext(BookDetailActivity.class);

        waitUntil(() -> page(detail) != null && texts(page(detail)).contains("Notes on Walking"));
        assertTrue(texts(page(detail)).contains("Noah Whitfield"));
        assertEquals("Notes on Walking", app().getBook().getTitle());
    }

    @Test
    public void likeAndUnlikeAreStoredByTheBackend() {
        Probe.signInAna();
        BookDetailActivity detail = open(2, 11);
        View like = page(detail).findViewById(R.id.imageActionLike);
        assertEquals("inactive", like.getTag());

        like.performClick();
        waitUntil(() -> app().getMyUser().getFavorites().contains(11));
        assertEquals("active", like.getTag());
        assertTrue(Probe.get("/user/1/library/favorite/books.json").contains("The Glass Orchard"));
        assertTrue(Probe.get("/edition/11/detail.json").contains("\"likes\":1"));

        like.performClick();
        waitUntil(() -> !app().getMyUser().getFavorites().contains(11));
        assertEquals("inactive", like.getTag());
        assertFalse(Probe.get("/user/1/library/favorite/books.json").contains("The Glass Orchard"));
    }

    @Test
    public void commentsPopupListsThemAndPostsANewOne() {
        Probe.signInAna();
        BookDetailActivity detail = open(2, 1);
        String body = "Read it in one night " + System.nanoTime();

        page(detail).findViewById(R.id.layoutCommentsHeader).performClick();
        waitUntil(() -> Probe.dialogText().contains("Couldn't put it down."));
        CustomDialog popup = (CustomDialog) Probe.dialog();

        // An empty comment is refused and nothing is sent.
        popup.findViewById(R.id.btnOk).performClick();
        assertTrue(Probe.screen(detail), Probe.screen(detail).contains(detail.getString(R.string.error_no_comment).toUpperCase()));
        assertTrue(popup.isShowing());

        ((EditText) popup.findViewById(R.id.editComment)).setText(body);
        popup.findViewById(R.id.btnOk).performClick();
        assertFalse(popup.isShowing());
        waitUntil(() -> Probe.screen(detail).contains(detail.getString(R.string.info_comment_sent).toUpperCase()));
        assertTrue(Probe.get("/edition/1/comments.json").contains(body));
        // The page's comment list and count follow the backend's.
        waitUntil(() -> texts(page(detail)).contains(body));
    }

    @Test
    public void aBookWithoutCommentsSaysSoAndAnOverlongCommentIsRefused() {
        Probe.signInAna();
        BookDetailActivity detail = open(2, 11);
        page(detail).findViewById(R.id.layoutCommentsHeader).performClick();
        waitUntil(() -> Probe.dialog() instanceof CustomDialog);
        CustomDialog popup = (CustomDialog) Probe.dialog();
        assertTrue(Probe.dialogText(), Probe.dialogText().contains("No comments yet"));

        ((EditText) popup.findViewById(R.id.editComment)).setText(new String(new char[2001]).replace('\0', 'a'));
        popup.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> Probe.screen(detail).contains("A COMMENT NEEDS BETWEEN 1 AND 2000 CHARACTERS"));
        assertFalse(Probe.get("/edition/11/comments.json").contains("aaaaaaaaaa"));
    }

    /** The text a share button hands to the app it picks (the chooser wraps it). */
    static Intent shared(BookDetailActivity detail, int button) {
        page(detail).findViewById(R.id.imageShare).performClick();
        CustomDialog picker = (CustomDialog) Probe.dialog();
        picker.findViewById(button).performClick();
        assertFalse(picker.isShowing());
        Intent chooser = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareHandsTheBookLinkToTheChosenApp() {
        Probe.signInAna();
        // A Twitter app is installed.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        Shadows.shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        BookDetailActivity detail = open(2, 1);
        while (Shadows.shadowOf(app()).getNextStartedActivity() != null) { }

        Intent tweet = shared(detail, R.id.buttonTwitter);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());
        String text = tweet.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("#NowReading - The Lighthouse Keeper's Log - "));
        assertTrue(text, text.endsWith(" @24symbols"));
        Uri link = Uri.parse(text.substring(text.indexOf("http"), text.lastIndexOf(' ')));
        assertEquals("/book/1", link.getPath());
        assertEquals("twitter", link.getQueryParameter("utm_medium"));
        assertEquals("book", link.getQueryParameter("utm_campaign"));
        // The backend serves the page the link points at.
        assertTrue(Probe.http("GET", link.toString(), null).contains("The Lighthouse Keeper"));

        // "Other" lets the user pick any app, with the same text.
        Intent other = shared(detail, R.id.buttonOther);
        assertEquals(null, other.getPackage());
        assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).contains("utm_medium=mobile"));
    }

    @Test
    public void aSpanishBookIsSharedWithTheSpanishAccount() {
        Probe.signInAna();
        // Marta Olmedo's La ciudad de los relojes.
        BookDetailActivity detail = open(1, 2);
        while (Shadows.shadowOf(app()).getNextStartedActivity() != null) { }

        String text = shared(detail, R.id.buttonOther).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("#NowReading - La ciudad de los relojes - "));
        assertTrue(text, text.endsWith(" @24symbols_es"));
    }
}
