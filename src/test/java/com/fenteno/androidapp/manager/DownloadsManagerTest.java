/*
 * Tests offline downloads driven from the book detail screen. Each test signs in, starts a Relay
 * in front of the backend, loads one edition's detail through the API client, stores its book in
 * the app and opens BookDetailActivity. Downloads are started, confirmed or cancelled through the
 * detail's download icon and its dialogs, or by calling DownloadsManager directly. Results are
 * read from the relay's recorded requests, files under the app's files dir, broadcast intents,
 * posted notifications and the latest dialog. A test steers the relay by rewriting answers with
 * edit, or by holding requests under holdPath until its hold latch is counted down. tearDown stops
 * the relay.
 */
package com.fenteno.androidapp.manager;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.BookDetailActivity;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest.Got;
import com.jalrator.apiclient.controller.ApiClient24SymbolsTest.Relay;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Downloading a book for offline reading, cancelling or deleting it; from the book detail screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsManagerTest {

    /**
     * Set by openDetail; it stays null in a test that never reaches it, which is why tearDown
     * checks for null.
     */
    private Relay relay;
    /**
     * The app's files dir, where downloaded books, editions and resource folders are written.
     */
    private File files;

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
        if (relay != null) {
            relay.stop();
        }
    }

    /** Signs in, puts the relay in front of the backend and opens the detail of the book. */
    private BookDetailActivity openDetail(String email, String password, int bookId) {
        AppTestSupport.signIn(email, password);
        // The URLs below need the auth token, so the test waits until sign-in has stored it.
        waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null);
        relay = Relay.start();
        files = app().getFilesDir();
        Got got = new Got();
        // Got collects the callback's answer. Its first element is the Edition whose Book is used.
        new ApiClient24Symbols(app()).getListaEditionByUrl(Constants.getBaseUrl() + "/edition/" + bookId
                + "/detail.json?auth_token=" + app().getMyUser().getAuth_token(), got);
        Book book = ((Edition) got.first()).getBook();
        // The current book and a one-element book list are set before the activity is built,
        // because setup() runs its lifecycle at once.
        app().setBook(book);
        app().setListBook(new ArrayList<>(Collections.singletonList(book)));
        return Robolectric.buildActivity(BookDetailActivity.class).setup().get();
    }

    /**
     * Posted notifications are looked up by id, and these tests use the book id. The result is
     * null when nothing is posted under that id.
     */
    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(nm).getNotification(id);
    }

    private static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so the contains() checks inside
        // waitUntil keep polling instead of failing on null.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    @Test
    public void downloadFromTheDetailSavesTheBookForOfflineReading() throws Exception {
        // The file names below follow <bookId>_<userId>, so book 7 for a user with id 1 gives the
        // 7_1_ prefix.
        BookDetailActivity detail = openDetail(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD, 7);

        detail.findViewById(R.id.iconDownload).performClick();
        waitUntil(() -> app().getDownloadedEdition() != null);

        Relay.Req request = relay.to("/edition/7/download").get(0);
        assertEquals("GET", request.method());
        // The download request passes the resource folder as a content URI in basePATH, the same
        // form the saved CSS URL takes further down.
        assertEquals("content://com.fenteno.androidapp/7_1_book_resources_24symbols", request.params().get("basePATH"));
        // The chapter requests may arrive in any order, so their paths are sorted before being
        // compared.
        assertEquals(List.of("/api/v4/chapter/701/download.json", "/api/v4/chapter/702/download.json"),
                relay.to("/chapter/").stream().map(r -> r.path()).sorted().collect(Collectors.toList()));
        // resources untarred, the archive gone, edition and book saved under <id>_<userId>
        assertTrue(new File(files, "7_1_book_resources_24symbols/css/style.css").isFile());
        assertFalse(new File(files, "tmp").exists());
        assertTrue(new File(files, "7_1_24symbols.txt").isFile());
        assertTrue(new File(files, "7_1_book_24symbols.txt").isFile());

        List<Intent> percent = Shadows.shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.fenteno.androidapp.intent.action.DOWNLOAD_PERCENT".equals(i.getAction())).collect(Collectors.toList());
        // Only the last progress broadcast is checked, since it carries the download's final
        // values.
        Intent last = percent.get(percent.size() - 1);
        assertEquals(7, last.getIntExtra("BOOK_ID", 0));
        assertEquals(3, last.getIntExtra("PERCENT", 0));
        assertEquals(3, last.getIntExtra("TOTAL_PERCENT", 0));

        Notification done = notification(7);
        assertEquals("'PIP THE PAPER FOX' " + app().getString(R.string.downloaded),
                done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the finished-download notification opens MainActivity on the downloads list.
        Intent open = Shadows.shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("DownloadsFragment", open.getStringExtra(MainActivity.FRAGMENT_EXTRA));

        // The saved copy reads back offline, and its resource URLs resolve through the provider.
        Edition saved = DownloadsManager.getSharedInstance(detail).getDownloadById(7);
        assertEquals(2, saved.getChapters().size());
        assertTrue(((Chapters) saved.getChapters().get(1)).getContent().contains("The Windy Day"));
        String cssUri = saved.getCss().get(0);
        assertEquals("content://com.fenteno.androidapp/7_1_book_resources_24symbols/css/style.css", cssUri);
        // Reading the CSS through the content resolver must return the same bytes as the file on
        // disk, which shows the provider resolves the stored URI.
        try (InputStream in = app().getContentResolver().openInputStream(Uri.parse(cssUri))) {
            assertEquals(new String(Files.readAllBytes(new File(files, "7_1_book_resources_24symbols/css/style.css").toPath()),
                    StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadAnswersOtherThan200LeadToPremiumGeoblockRedeemOrLogout() {
        // A new account is used here, so the user id has to be read back for file names instead of
        // assuming 1.
        BookDetailActivity detail = openDetail("we-downloads@example.org", "we-downloads-1", 3);
        DownloadsManager dm = DownloadsManager.getSharedInstance(detail);
        int uid = app().getMyUser().getId();

        // 402: a subscription title for an unpaid user opens the premium wall, with the server's text
        detail.findViewById(R.id.iconDownload).performClick();
        waitUntil(() -> latestDialogText().contains("premium catalogue"));
        assertFalse(dm.isEditionDownloading(3));
        ShadowDialog.getLatestDialog().dismiss();

        // 403: geoblocked (the backend has no regions, so the relay answers as a blocked region would)
        relay.edit = body -> "{\"status\":403,\"message\":\"Not available in your country\",\"title\":\"Geoblocked\",\"button\":\"OK\",\"image\":\"\"}";
        dm.checkDownloadEdition(detail, 7, null);
        waitUntil(() -> latestDialogText().contains("Not available in your country"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(dm.isEditionDownloading(7));
        ShadowDialog.getLatestDialog().dismiss();
        relay.edit = null;

        // 201: a subscriber may redeem an exchange title; redeeming starts the download
        new SubscriptionManager(app(), detail).sendSubscriptionServer("purchase-token-" + System.nanoTime(), "signature-1", "billing-user-1");
        waitUntil(() -> app().getMyUser().isUserPremium());
        dm.checkDownloadEdition(detail, 5, null);
        waitUntil(() -> latestDialogText().toUpperCase().contains(app().getString(R.string.exchange).toUpperCase()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitUntil(() -> new File(files, "5_" + uid + "_book_24symbols.txt").isFile());
        // Exactly one purchase request shows that pressing OK redeemed the title once before the
        // download ran.
        assertEquals(1, relay.to("/edition/5/purchase").size());

        // 401: an expired session asks for a new one
        app().getMyUser().setAuth_token("expired-token");
        dm.checkDownloadEdition(detail, 7, null);
        waitUntil(() -> Shadows.shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.fenteno.androidapp.intent.action.LOGOUT".equals(i.getAction())));
        assertFalse(new File(files, "7_" + uid + "_book_24symbols.txt").exists());
    }

    @Test
    public void aFinishedDownloadIsDeletedAndOneUnderWayIsCancelled() {
        BookDetailActivity detail = openDetail(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD, 10);
        DownloadsManager dm = DownloadsManager.getSharedInstance(detail);
        detail.findViewById(R.id.iconDownload).performClick();
        waitUntil(() -> app().getDownloadedEdition() != null);

        // delete: the detail's icon now offers deletion
        detail.findViewById(R.id.iconDownload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertFalse(new File(files, "10_1_24symbols.txt").exists());
        assertFalse(new File(files, "10_1_book_24symbols.txt").exists());
        assertFalse(new File(files, "10_1_book_resources_24symbols").exists());
        // The removal event reaches the server asynchronously, so the test waits for it, while the
        // local files are already gone by the checks above.
        waitUntil(() -> !relay.to("/event/download/remove/10").isEmpty());
        assertFalse(dm.isDownloadComplete(10));

        // cancel while the chapters are on their way
        relay.requests.clear();
        relay.holdPath = "/chapter/";
        detail.findViewById(R.id.iconDownload).performClick();
        // Holding the chapter requests keeps the download in progress, so the next tap on the icon
        // offers cancelling it.
        waitUntil(() -> relay.to("/chapter/").size() == 2);
        detail.findViewById(R.id.iconDownload).performClick();
        assertTrue(latestDialogText().contains(app().getString(R.string.info_cancel_download)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertNull(notification(10));
        assertFalse(dm.isEditionDownloading(10));

        // Releasing the held chapters after the cancel checks that late answers neither post a
        // notification nor save the book.
        relay.hold.countDown();
        AppTestSupport.settle();
        assertNull("a cancelled download leaves no notification behind", notification(10));
        assertFalse("a cancelled download is not saved", new File(files, "10_1_book_24symbols.txt").exists());
        assertFalse(dm.isDownloadComplete(10));
    }

    /** Two accounts on one device each record the same downloaded book. */
    @Test
    public void twoAccountsOnOneDeviceEachRecordTheSameBook() {
        BookDetailActivity detail = openDetail(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD, 7);
        DownloadsManager dm = DownloadsManager.getSharedInstance(detail);
        Edition edition = new Edition();
        edition.setBook(app().getBook());
        assertTrue(dm.addDownload(edition, true));
        // A different auth token makes the second addDownload run under another session. Both
        // calls return true, yet only one download is counted.
        app().getMyUser().setAuth_token("second-account");
        assertTrue(dm.addDownload(edition, true));
        assertEquals(1, dm.getDownloadCount());
    }

    /** A chapter refused by the server ends the download as failed, so it can be tried again. */
    @Test
    public void aChapterTheServerRefusesEndsTheDownloadSoItCanBeTriedAgain() {
        BookDetailActivity detail = openDetail(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD, 7);
        DownloadsManager dm = DownloadsManager.getSharedInstance(detail);
        relay.holdPath = "/chapter/";
        detail.findViewById(R.id.iconDownload).performClick();
        waitUntil(() -> relay.to("/chapter/").size() == 2);
        // Both held chapter requests are released only after the edit is set, so each of them gets
        // the 500 answer.
        relay.edit = body -> "{\"status\":500,\"message\":\"\"}";
        relay.hold.countDown();

        // The download ends instead of hanging, and the error notification under the book id tells
        // the user the chapters failed.
        waitUntil(() -> !dm.isEditionDownloading(7));
        assertEquals(app().getString(R.string.error_downloading_chapters),
                notification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(new File(files, "7_1_book_24symbols.txt").exists());
    }

    /** Resources that can't be fetched end the download as failed before any chapter is asked for. */
    @Test
    public void resourcesThatFailToArriveEndTheDownloadBeforeAnyChapter() {
        BookDetailActivity detail = openDetail(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD, 7);
        DownloadsManager dm = DownloadsManager.getSharedInstance(detail);
        // Rewriting the archive name in the answer points the resource download at a file that
        // does not exist.
        relay.edit = body -> body.replace("resources.tar", "missing.tar");
        detail.findViewById(R.id.iconDownload).performClick();

        waitUntil(() -> !dm.isEditionDownloading(7));
        // No chapter request was made, which shows the failure stopped the download before the
        // chapter step.
        assertTrue(relay.to("/chapter/").isEmpty());
        assertFalse(new File(files, "7_1_book_24symbols.txt").exists());
        assertEquals(app().getString(R.string.error_downloading_chapters),
                notification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
