/*
 * Exercises ReaderPagerActivity against the test backend, playing the page side by calling the
 * JavaScriptManager bridge directly. Each test signs in and attaches a new Wire in the @Before
 * method. It then opens a book with open, which sets the app's book and waits for the reader
 * manager and its centre page. Most tests next call initialize, so readerManager.init is true
 * before any swipe, highlight or bookmark. What the app tells a page is read back from the shadow
 * WebView's last loaded URL or evaluated script, and what reached the server from the calls Wire
 * lists, with their parameters and replies.
 */
package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.Paid;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.Reading;
import com.fenteno.androidapp.Wire;
import com.fenteno.androidapp.manager.JavaScriptManager;
import com.fenteno.androidapp.views.ReaderWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import androidx.fragment.app.Fragment;
import com.fenteno.androidapp.cache.ReaderEditionState;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.fragments.BookmarksInfoFragment;
import com.fenteno.androidapp.fragments.EditionInfoFragment;
import com.fenteno.androidapp.fragments.HighlightInfoFragment;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.database.DataBaseHandler;
import com.jalrator.apiclient.model.SyncReader;

/**
 * The reader. Robolectric's WebView runs no JavaScript, so the page's side is played here:
 * the tests call the AndroidManager bridge (JavaScriptManager) as reader.js calls it, and read the
 * scripts the app hands to the pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPagerActivityTest {

    /**
     * The callback name the page passes to downloadEditionChapter; the script that serves a
     * chapter must call it with the chapter's JSON.
     */
    private static final String CALLBACK = "reader.dataSource.chapterLoaded";
    /**
     * Attached in signIn after the account is signed in and before any reader opens; tests read
     * the backend traffic from it.
     */
    private Wire wire;
    /**
     * Kept so a test can later drive the lifecycle (pause, stop, destroy) or deliver a new intent
     * to the same reader.
     */
    private ActivityController<ReaderPagerActivity> controller;

    @Before
    public void signIn() {
        AppTestSupport.signInAna();
        wire = Wire.attach();
    }

    private ReaderPagerActivity open(int bookId, Intent intent) {
        // The reader takes its book from the app, so the book must be set before the activity is
        // built.
        app().setBook(Reading.book(bookId));
        controller = Robolectric.buildActivity(ReaderPagerActivity.class, intent).setup();
        ReaderPagerActivity reader = controller.get();
        // setup() alone is not enough: the reader manager and its centre page appear later, so the
        // test waits for both.
        waitUntil(() -> reader.readerManager != null && reader.readerManager.wvCenter != null);
        return reader;
    }

    private ReaderPagerActivity open(int bookId) {
        // DOWNLOADED false opens the book as not downloaded, which the offline check in the
        // progress test depends on.
        return open(bookId, new Intent(app(), ReaderPagerActivity.class).putExtra("DOWNLOADED", false));
    }

    /** The bridge object the pages see as window.AndroidManager. */
    private static JavaScriptManager bridge(ReaderWebView page) {
        // Tests fetch this object from a page and call its methods in the way reader.js would.
        return (JavaScriptManager) shadowOf(page).getJavascriptInterface("AndroidManager");
    }

    /**
     * Offsets are rounded to two decimals so derived values print cleanly: 0.4 + 0.2 is
     * 0.6000000000000001 as a double, and rounding gives 0.6. For example, loc(1, 0.4, 0.5) yields
     * {"chapterIndex":1,"startOffset":0.4,"endOffset":0.5}.
     */
    private static String loc(int chapter, double start, double end) {
        start = Math.round(start * 100) / 100.0;
        end = Math.round(end * 100) / 100.0;
        return "{\"chapterIndex\":" + chapter + ",\"startOffset\":" + start + ",\"endOffset\":" + end + "}";
    }

    /** The pages report their first location: centre first, then right, then left (reader.js prepareReader). */
    private static void initialize(ReaderPagerActivity reader, String centre, String right, String left) {
        // All three reports go through the centre page's bridge, which is the same object the
        // right page uses, as the first test asserts.
        JavaScriptManager js = bridge(reader.readerManager.wvCenter);
        js.readerDidInitialize("[" + centre + "]", null);
        // The right page's report is sent only when that page exists.
        if (reader.readerManager.wvRight != null) {
            js.readerDidInitialize("[" + right + "]", null);
        }
        // The left report is sent only while init is still false; the assert after it requires
        // initialisation to have ended either way.
        if (reader.readerManager.wvLeft != null && !reader.readerManager.init) {
            js.readerDidInitialize("[" + left + "]", null);
        }
        assertTrue(reader.readerManager.init);
    }

    private static void initialize(ReaderPagerActivity reader, int chapter, double start) {
        // The pages sit around start: centre from start to start+0.1, right from start+0.1 to
        // start+0.2, left from start-0.1 to start. With chapter 1 and 0.4, after rounding, these
        // are 0.4–0.5, 0.5–0.6 and 0.3–0.4.
        initialize(reader, loc(chapter, start, start + 0.1), loc(chapter, start + 0.1, start + 0.2), loc(chapter, start - 0.1, start));
    }

    /** After a swipe the reused page reports where it now is, which ends the move. */
    private static void moved(ReaderPagerActivity reader, String where) {
        bridge(reader.readerManager.wvCenter).readerDidMoveToLocation("[" + where + "]", null);
        // A location report must end the move, which this assert holds the reader to.
        assertFalse(reader.readerManager.isReaderMoving);
    }

    /** The last script the app gave a page. */
    private static String script(ReaderWebView page) {
        // The app hands scripts to pages as javascript: URLs, so each later load replaces the one
        // read here.
        return shadowOf(page).getLastLoadedUrl();
    }

    /** A user's swipe to pager item i, as ViewPager reports it. */
    private static void swipeTo(ReaderPagerActivity reader, int item) throws Exception {
        ViewPager vp = reader.findViewById(R.id.viewPager);
        // ViewPager keeps its listener in a private field. Reading it by reflection lets the test
        // send page selection and then the idle state, in the order a finished swipe produces.
        Field f = ViewPager.class.getDeclaredField("mOnPageChangeListener");
        f.setAccessible(true);
        ViewPager.OnPageChangeListener l = (ViewPager.OnPageChangeListener) f.get(vp);
        l.onPageSelected(item);
        l.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void theReaderLoadsTheEditionIntoThreePagesAndServesChaptersToThem() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        ReaderWebView centre = reader.readerManager.wvCenter;

        // Opening the free book must fetch its edition exactly once.
        assertEquals(1, wire.calls("/edition/1.json").size());
        assertEquals("file:///android_asset/reader/loader.html", shadowOf(centre).getLastLoadedUrl());
        assertTrue(centre.getSettings().getJavaScriptEnabled());
        // onPageFinished is fired by hand because no page really loads; the reader answers with a
        // prepareReader call that carries the chapters.
        shadowOf(centre).getWebViewClient().onPageFinished(centre, "file:///android_asset/reader/loader.html");
        String prepare = shadowOf(centre).getLastEvaluatedJavascript();
        assertTrue(prepare.startsWith("prepareReader({"));
        assertTrue(prepare.contains("\"chapters\":[{"));

        // After initialisation the side pages must exist, share the centre's bridge object, and
        // the cover must be hidden.
        initialize(reader, 1, 0.4);
        assertNotNull(reader.readerManager.wvLeft);
        assertNotNull(reader.readerManager.wvRight);
        assertSame(bridge(centre), bridge(reader.readerManager.wvRight));
        assertEquals(View.GONE, reader.findViewById(R.id.layoutCover).getVisibility());

        // The page asks for a chapter it lacks; the edition holds its text, so it is handed over at once.
        bridge(centre).downloadEditionChapter("[103,2]", CALLBACK);
        // The served JSON is what lies inside CALLBACK(...): the substring from after the first
        // parenthesis up to the last character drops the call wrapper.
        String served = script(centre);
        assertTrue(served.startsWith("javascript:" + CALLBACK + "({"));
        assertTrue(new JSONObject(served.substring(served.indexOf('(') + 1, served.length() - 1)).getString("content")
                .contains("The Last Entry"));
        // No /chapter/ request may go out, since the edition already holds the text of chapter
        // 103.
        assertTrue(wire.calls("/chapter/").isEmpty());
        // pageLabelChange sets the footer's page number, which the footer shows as the label, then
        // " / ", then a total.
        bridge(centre).pageLabelChange("[\"7\"]", null);
        assertTrue(((TextView) reader.findViewById(R.id.footerText)).getText().toString().startsWith("7 / "));
    }

    /** The seek bar stands on the page the footer shows (its progress counts from 0). */
    @Test
    public void theSeekBarStandsOnTheShownPage() {
        ReaderPagerActivity reader = open(Reading.FREE);
        String shown = ((TextView) reader.findViewById(R.id.footerText)).getText().toString();
        // The page number is the text before " / "; for a footer of "4 / 120" that gives page 4,
        // so the expected progress is 3.
        int page = Integer.parseInt(shown.substring(0, shown.indexOf(" / ")));
        assertEquals(page - 1, ((SeekBar) reader.findViewById(R.id.seekBarPages)).getProgress());
    }

    @Test
    public void aLockedChapterIsFetchedOnDemandShowsThePremiumWallAndIsNeverSynced() throws Exception {
        ReaderPagerActivity reader = open(Reading.PREMIUM);
        // The centre page sits at the end of chapter 0, the right page in chapter 1 and the left
        // page earlier in chapter 0.
        initialize(reader, loc(0, 0.8, 1.0), loc(1, 0.0, 0.5), loc(0, 0.6, 0.8));

        // Chapter 202 is fetched from the server rather than taken from the edition. The script
        // that serves it must carry blocked "true".
        bridge(reader.readerManager.wvCenter).downloadEditionChapter("[202,1]", CALLBACK);
        waitUntil(() -> !wire.calls("/chapter/202.json").isEmpty());
        waitUntil(() -> script(reader.readerManager.wvCenter).startsWith("javascript:" + CALLBACK));
        assertTrue(script(reader.readerManager.wvCenter).contains("\"blocked\":\"true\""));

        // The right page shows chapter 2, which the plan does not open.
        swipeTo(reader, 2);
        // The premium wall is recognised by its upper-cased premium_ title and by exactly one
        // can_redeem call for book 2.
        Dialog wall = Reading.dialog();
        assertEquals(1, wire.calls("/can_redeem/2.json").size());
        assertEquals(reader.getString(R.string.premium_).toUpperCase(), Reading.title(wall));

        // The session planned when the chapter came stays the one sent: the locked page plans none.
        waitUntil(() -> !wire.calls("/reader/2/session.json").isEmpty());
        // settle lets any later session request go out before every session call is checked to
        // carry chapter 201.
        AppTestSupport.settle();
        for (Wire.Call c : wire.calls("/session.json")) {
            assertEquals("201", c.p("chapter_id"));
        }
    }

    @Test
    public void readingProgressIsSentOnceAfterThePageSettlesAndNotOfflineWithoutRights() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);

        // Two page turns within the debounce window send one session, with the later place.
        swipeTo(reader, 2);
        // A swipe, a move report and a second swipe all fall within the debounce window. The
        // single session sent afterwards carries the reported move: chapter id 102 with offsets
        // 0.6 and 0.7.
        moved(reader, loc(1, 0.6, 0.7));
        swipeTo(reader, 2);
        waitUntil(() -> !wire.calls("/reader/1/session.json").isEmpty());
        // settle gives a second session time to go out, if one were sent, before the count of one
        // is asserted.
        AppTestSupport.settle();
        Wire.Call session = wire.calls("/reader/1/session.json").get(0);
        assertEquals(1, wire.calls("/reader/1/session.json").size());
        assertEquals("102", session.p("chapter_id"));
        assertEquals("0.6", session.p("start_offset"));
        assertEquals("0.7", session.p("end_offset"));
        // Another move report ends the current move, so the next swipe starts from a reader that
        // is not moving.
        moved(reader, loc(1, 0.7, 0.8));

        // Offline, with a book that is not downloaded and no premium time left: the reader closes.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, this swipe must show the ups dialog; dismissing it lets the
        // reader finish.
        swipeTo(reader, 1);
        Dialog offline = Reading.dialog();
        assertEquals(reader.getString(R.string.ups).toUpperCase(), Reading.title(offline));
        offline.dismiss();
        waitUntil(reader::isFinishing);
    }

    @Test
    public void highlightsAreCreatedUpdatedAndDestroyedThroughTheQueueAndListed() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        ReaderWebView centre = reader.readerManager.wvCenter;
        JavaScriptManager page = bridge(centre);

        // textHighlight opens the highlight panel. The selected text passed here does not appear
        // in the create script, which carries only the note.
        page.textHighlight("[\"a name that should not be there\"]", null);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layoutHighlight).getVisibility());
        ((EditText) reader.findViewById(R.id.note)).setText("check the register");
        reader.findViewById(R.id.buttonEndHL).performClick();
        // Ending the highlight turns the note into a create call on the page. The page then
        // reports the result back through createHighlight.
        assertEquals("javascript:highlightsAPI.create(\"check the register\")", script(centre));

        // The page's report: the highlight JSON, the chapter index 1 and a list holding the
        // highlight. The create request must send the xpath as content and chapter id 102 for
        // index 1.
        String hl = "{\"id\":\"tmp1700\",\"percent\":0.45,\"note\":\"check the register\",\"xpath\":\"/p[2]:0,/p[2]:31\","
                + "\"text\":\"a name that should not be there\",\"chapter_index\":1,\"timestamp\":1700}";
        page.createHighlight(new JSONArray().put(hl).put(1).put(new JSONArray().put(new JSONObject(hl))).toString(), null);
        // The create reply gives the real id, and the page is told to swap its temporary id for it
        // through highlightsAPI.updateId.
        waitUntil(() -> script(centre).startsWith("javascript:highlightsAPI.updateId("));
        Wire.Call create = wire.calls("/highlight/1/create.json").get(0);
        assertEquals("102", create.p("chapter_id"));
        assertEquals("tmp1700", create.p("id"));
        assertEquals("/p[2]:0,/p[2]:31", create.p("content"));
        assertEquals("check the register", create.p("note"));
        // The data field of the create reply holds the new id.
        String id = new JSONObject(create.reply).get("data").toString();
        assertEquals("javascript:highlightsAPI.updateId('tmp1700'," + id + ")", script(centre));

        // The update reuses the same JSON with the real id and a new note; only the note is
        // checked on the update request.
        String updated = hl.replace("tmp1700", id).replace("check the register", "ask the keeper");
        page.updateHighlight(new JSONArray().put(id).put(1).put(new JSONArray().put(new JSONObject(updated))).toString(), null);
        waitUntil(() -> !wire.calls("/highlight/" + id + "/update.json").isEmpty());
        assertEquals("ask the keeper", wire.calls("/highlight/" + id + "/update.json").get(0).p("note"));

        // The notes tab lists the highlight from the server.
        HighlightInfoFragment notes = tab(reader, 1, HighlightInfoFragment.class);
        // The notes tab's list fills only after its request answers, so the list length is
        // compared with the highlights array of that reply.
        waitUntil(() -> list(notes, R.id.listHighlights) != null && list(notes, R.id.listHighlights).getCount() > 0);
        String listedNotes = wire.calls("/edition/1/highlights.json").get(0).reply;
        assertTrue(listedNotes.contains("ask the keeper"));
        assertEquals(new JSONObject(listedNotes).getJSONObject("data").getJSONArray("highlights").length(),
                list(notes, R.id.listHighlights).getCount());
        assertFalse(wire.calls("/edition/1/highlights.json").isEmpty());
        // The highlight is removed from the page: destroy goes to the server.
        page.destroyHighlight(new JSONArray().put(id).put(1).put(new JSONArray()).toString(), null);
        // A highlight that already has a server id is destroyed with a request to the server.
        waitUntil(() -> !wire.calls("/highlight/" + id + "/destroy.json").isEmpty());

        // One never sent (still a tmp id) is only taken off the local queue.
        DataBaseHandler db = new DataBaseHandler(app());
        // A queued create for tmp42 is a highlight not yet sent. Destroying tmp42 must empty the
        // sync queue without any request that names tmp42.
        SyncReader pending = new SyncReader(app().getMyUser().getAuth_token(),
                "1", Constants.getBaseUrl() + "/highlight/1/create.json", "1", "102", "0.7",
                "x", "tmp42", "/p[1]:0,/p[1]:1", "", "android", "42");
        pending.setType("Highlight");
        db.addSyncPetition(pending);
        page.destroyHighlight("[\"tmp42\",1,[]]", null);
        waitUntil(() -> db.getSyncPetitionsCount() == 0);
        assertTrue(wire.calls("/highlight/tmp42").isEmpty());
    }

    private static <T> T tab(ReaderPagerActivity reader, int position, Class<T> type) {
        // The tab strip is the first child of infoTabs; the info panel is opened before a tab is
        // picked.
        LinearLayout tabs = (LinearLayout) ((ViewGroup) reader.findViewById(R.id.infoTabs)).getChildAt(0);
        reader.findViewById(R.id.infoBook).performClick();
        // settle lets the panel's fragments attach before the tab is clicked.
        AppTestSupport.settle();
        tabs.getChildAt(position).performClick();
        Object[] found = new Object[1];
        // Waits for a fragment of the wanted type whose view exists, since the list lives in that
        // view. If several match, the last one in the fragment manager is kept.
        waitUntil(() -> {
            for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static ListAdapter list(Fragment f, int listId) {
        // Null until the fragment's list has an adapter, which the callers' waits check for.
        return ((ListView) f.getView().findViewById(listId)).getAdapter();
    }

    @Test
    public void bookmarksAreToggledFromTheToolbarSentAndListed() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        JavaScriptManager page = bridge(reader.readerManager.wvCenter);
        View toolbarBookmark = reader.findViewById(R.id.bookmark);

        // The toolbar tag flips as soon as the button is clicked; the create request goes out only
        // once the page reports createBookmark.
        toolbarBookmark.performClick();
        assertEquals("active", toolbarBookmark.getTag());
        // The array holds chapter id 102, index 1, start 0.4, end 0.5 and a list of percents; the
        // request must carry the id and both offsets.
        page.createBookmark("[102,1,0.4,0.5,[0.4]]", null);
        waitUntil(() -> !wire.calls("/bookmark/1/create.json").isEmpty());
        Wire.Call create = wire.calls("/bookmark/1/create.json").get(0);
        assertEquals("102", create.p("chapter_id"));
        assertEquals("0.4", create.p("start_offset"));
        assertEquals("0.5", create.p("end_offset"));
        // The page's confirmation must leave the tag active.
        page.checkBookmark("[\"true\"]", null);
        assertEquals("active", toolbarBookmark.getTag());

        BookmarksInfoFragment listed = tab(reader, 2, BookmarksInfoFragment.class);
        waitUntil(() -> !wire.calls("/edition/1/bookmarks.json").isEmpty() && list(listed, R.id.listBookmarks) != null
                && list(listed, R.id.listBookmarks).getCount() > 0);
        String answer = wire.calls("/edition/1/bookmarks.json").get(0).reply;
        // The reply is matched on its raw JSON text: percent 0.4 in chapter index 1.
        assertTrue(answer.contains("\"percent\":0.4,") && answer.contains("\"chapter_index\":1"));
        assertEquals(new JSONObject(answer).getJSONObject("data").getJSONArray("bookmarks").length(),
                list(listed, R.id.listBookmarks).getCount());

        // A second click marks the place inactive; the destroy request carries the start offset
        // from the page's report.
        toolbarBookmark.performClick();
        assertEquals("inactive", toolbarBookmark.getTag());
        page.destroyBookmark("[102,1,0.4,0.5,[]]", null);
        waitUntil(() -> !wire.calls("/bookmark/1/destroy.json").isEmpty());
        assertEquals("0.4", wire.calls("/bookmark/1/destroy.json").get(0).p("start_offset"));
    }

    @Test
    public void theInfoPanelShowsTheServersProgressAndItsIndexMovesTheReader() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        reader.findViewById(R.id.infoBook).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layoutInfo).getVisibility());

        // Waits for the reply as well as the request, since its percent is read next.
        waitUntil(() -> !wire.calls("/edition/1/percent_read.json").isEmpty() && wire.calls("/edition/1/percent_read.json").get(0).reply != null);
        double percent = new JSONObject(wire.calls("/edition/1/percent_read.json").get(0).reply).getJSONObject("data").getDouble("percent_read");
        assertTrue(percent > 0);
        EditionInfoFragment info = null;
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof EditionInfoFragment) {
                info = (EditionInfoFragment) f;
            }
        }
        TextView shown = info.getView().findViewById(R.id.percent);
        // The panel shows the percent cut down to a whole number: a reply of 0.456 gives (int)
        // 45.6, so the text is 45%.
        waitUntil(() -> shown.getText().toString().equals((int) (percent * 100.0) + "%"));

        ListView chapters = info.getView().findViewById(R.id.listChapters);
        assertEquals(3, chapters.getAdapter().getCount());
        // Picking the third chapter, index 2, must sync and move the centre page to offset 0 of
        // that chapter and close the panel.
        chapters.performItemClick(null, 2, 2);
        assertTrue(script(reader.readerManager.wvCenter).startsWith("javascript:reader.dataSource.syncAndMove("));
        assertTrue(script(reader.readerManager.wvCenter).contains("{\"chapterIndex\":2,\"startOffset\":0,\"endOffset\":0}"));
        assertEquals(View.GONE, reader.findViewById(R.id.layoutInfo).getVisibility());

        // The pages report the new place in turn (centre, right, left) and are rebuilt around it.
        moved(reader, loc(2, 0, 0.1));
        moved(reader, loc(2, 0.1, 0.2));
        moved(reader, loc(1, 0.9, 1.0));
        ViewPager vp = reader.findViewById(R.id.viewPager);
        assertEquals(3, vp.getAdapter().getCount());
        assertEquals(1, vp.getCurrentItem());
        assertEquals(2, reader.readerManager.wvCenter.getChapterIndex());
        bridge(reader.readerManager.wvCenter).pageLabelChange("[\"9\"]", null);
        assertTrue(((TextView) reader.findViewById(R.id.footerText)).getText().toString().startsWith("9 / "));
    }

    @Test
    public void finishedInTheInfoPanelEndsTheReadingAndClosesTheReader() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        // The free book must be on the user's reading list before it can be ended.
        assertTrue(app().getMyUser().getReadings().contains(Reading.FREE));
        // The finally block calls can_read on the backend so the book goes back on the list.
        // Otherwise later tests would find it missing, since the backend lives as long as the test
        // JVM.
        try {
            tab(reader, 0, EditionInfoFragment.class).getView().findViewById(R.id.buttonEnd).performClick();
            waitUntil(reader::isFinishing);
            // end_reading answers with the readings left; the stored readings count must match its
            // length.
            JSONArray left = new JSONObject(wire.calls("/edition/1/end_reading.json").get(0).reply).getJSONArray("data");
            assertFalse(app().getMyUser().getReadings().contains(Reading.FREE));
            assertEquals(left.length(), new DatabaseHandler(app()).getUserDetails().getReadingsCount());
        } finally {
            // Ana's reading list on the backend is put back as opening the book does.
            MainActivitySessionTest.http("GET", "/api/v4/can_read/1.json?auth_token=" + app().getMyUser().getAuth_token());
        }
    }

    @Test
    public void fontChangesAreSavedOnTheServerAndNightModeReachesEveryPage() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        JavaScriptManager page = bridge(reader.readerManager.wvCenter);
        reader.findViewById(R.id.textType).performClick();
        // mQuickActionSize is private, so the size panel and its getters are reached by
        // reflection.
        Object sizes = field(reader, "mQuickActionSize");

        ((View) sizes.getClass().getMethod("getLayoutGeor").invoke(sizes)).performClick();
        // Picking the font only sends a script to the page; the server hears of it after the page
        // answers with fontFamilyChange.
        assertEquals("javascript:reader.setFontFamily('PTSerif',true)", script(reader.readerManager.wvCenter));
        // The location JSON is escaped and wrapped as one string inside the array, in the form the
        // page sends it.
        page.fontFamilyChange("[\"" + loc(1, 0.4, 0.5).replace("\"", "\\\"") + "\"]", null);
        waitUntil(() -> !wire.calls("/reader/font_settings.json").isEmpty());
        assertEquals("PTSerif", wire.calls("/reader/font_settings.json").get(0).p("font_family"));
        // The saved settings are handed back to the page in a script that holds font_family.
        assertTrue(script(reader.readerManager.wvCenter).contains("\"font_family\":\"PTSerif\""));

        SeekBar size = (SeekBar) sizes.getClass().getMethod("getSeekBarSize").invoke(sizes);
        // Progress 8 gives font size 18, since the size is progress plus 10; the font_settings
        // request carries it as 18.0.
        size.setProgress(8);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals("javascript:reader.setFontSize('18',true)", script(reader.readerManager.wvCenter));
        page.fontSizeChange("[\"" + loc(1, 0.4, 0.5).replace("\"", "\\\"") + "\"]", null);
        waitUntil(() -> wire.calls("/reader/font_settings.json").size() == 2);
        assertEquals("18.0", wire.calls("/reader/font_settings.json").get(1).p("font_size"));

        ((View) sizes.getClass().getMethod("getLayoutNight").invoke(sizes)).performClick();
        // Night mode must reach every page, not only the centre one.
        for (ReaderWebView p : reader.getAllWebReaders()) {
            assertEquals("javascript:reader.setNightMode(true)", script(p));
        }
        waitUntil(() -> !wire.calls("/event/night_mode/1").isEmpty());
        assertEquals("on", wire.calls("/event/night_mode/1").get(0).p("mode"));
    }

    @Test
    public void linksAndFormsInTheBookAreReportedAndTheFormOpensWithTheBridge() {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        JavaScriptManager page = bridge(reader.readerManager.wvCenter);

        // The arguments are the book id, chapter id 102 and the link; the event must report 102 as
        // chapterId.
        page.followLink("[\"1\",\"102\",\"https://example.org/more\"]", null);
        waitUntil(() -> !wire.calls("/event/link/1").isEmpty());
        assertEquals("102", wire.calls("/event/link/1").get(0).p("chapterId"));

        page.showForm("<html><body><form id='f'><button>Send</button></form></body></html>", null);
        // The form is shown in a WebView inside a dialog, and it gets the same bridge object so
        // its own script can call formEvent.
        WebView form = find(Reading.dialog().getWindow().getDecorView(), WebView.class);
        assertSame(page, shadowOf(form).getJavascriptInterface("AndroidManager"));
        assertTrue(shadowOf(form).getLastLoadDataWithBaseURL().data.contains("<form id='f'>"));

        // The form's own script reports its events through the same bridge.
        page.formEvent("[\"77\",\"submit\"]", null);
        // formEvent's first argument, 77, is the form id that ends up in the event path; the
        // second is the event type.
        waitUntil(() -> !wire.calls("/reader/form/event/77").isEmpty());
        assertEquals("submit", wire.calls("/reader/form/event/77").get(0).p("event_type"));
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of the type, the root included, or null
        // when there is none.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void theReaderResumesFromTheStateSavedWhenItStoppedUntilTheUserLeaves() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        // A swipe followed by pause and stop saves the reading state; wire.clear then drops
        // earlier calls so the resume can be shown to fetch no edition.
        swipeTo(reader, 2);
        controller.pause().stop();
        waitUntil(() -> ReaderEditionState.existEditionState(app()));
        wire.clear();

        // The next start of the launcher, with no book held, opens the saved book's screen, which reopens the reader.
        app().setBook(null);
        // With no book held, the launcher starts BookDetailActivity for the saved book, and that
        // screen in turn starts the reader.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                MainActivitySessionTest.started(MainActivitySessionTest.main(null), BookDetailActivity.class)).setup().get();
        ReaderPagerActivity resumed = Robolectric.buildActivity(ReaderPagerActivity.class,
                MainActivitySessionTest.started(detail, ReaderPagerActivity.class)).setup().get();
        waitUntil(() -> resumed.readerManager != null && resumed.readerManager.wvCenter != null);
        // The resumed reader takes its place from the saved state: no edition request, and the
        // centre page at chapter 1, offset 0.5, where the swipe left it.
        assertTrue(wire.calls("/edition/1.json").isEmpty());
        assertEquals(1, resumed.readerManager.wvCenter.getChapterIndex());
        assertEquals(0.5, resumed.readerManager.wvCenter.getStartOffset(), 1e-9);

        // Leaving through the header's back button and confirming must delete the saved state.
        resumed.findViewById(R.id.headerBack).performClick();
        Reading.dialog().findViewById(R.id.btnOk).performClick();
        assertTrue(resumed.isFinishing());
        assertFalse(ReaderEditionState.existEditionState(app()));
    }

    @Test
    public void aSubscriberRedeemsAnExchangeBookFromItsLockedChapterAndTheReaderRestarts() throws Exception {
        // Paid.cancel runs in the finally block, so a failure here still leaves no subscription
        // behind for later tests.
        Paid.subscribe(Robolectric.buildActivity(PremiumActivity.class).setup().get());
        try {
            ReaderPagerActivity reader = open(Reading.EXCHANGE);
            initialize(reader, loc(0, 0.8, 1.0), loc(1, 0.0, 0.5), loc(0, 0.6, 0.8));
            // The swipe onto the locked chapter must offer an exchange, because can_redeem for
            // book 5 answers true.
            swipeTo(reader, 2);
            Dialog exchange = Reading.dialog();
            assertEquals(reader.getString(R.string.exchange), Reading.title(exchange));
            assertTrue(new JSONObject(wire.calls("/can_redeem/5.json").get(0).reply).getJSONObject("data").getBoolean("can_redeem"));

            exchange.findViewById(R.id.btnOk).performClick();
            // Confirming the exchange purchases edition 5 and finishes the reader; the reply lists
            // 5 as redeemed.
            waitUntil(() -> !wire.calls("/edition/5/purchase.json").isEmpty() && reader.isFinishing());
            assertTrue(wire.calls("/edition/5/purchase.json").get(0).reply.contains("\"redeemed\":[5]"));
            // The lifecycle is run through destroy before the next started activity is read, which
            // must be a new ReaderPagerActivity.
            controller.pause().stop().destroy();
            Intent again = shadowOf(reader).getNextStartedActivity();
            assertEquals(ReaderPagerActivity.class.getName(), again.getComponent().getClassName());
        } finally {
            Paid.cancel();
        }
    }

    @Test
    public void thePaymentProblemPopupLeadsToTheChangeCardPage() {
        ReaderPagerActivity reader = open(Reading.FREE);
        // The popup is shown directly on the reader. Its OK button must open WebViewActivity at
        // the change-card page with the user's token.
        AppDialog.showPurchasePopupDialog(reader);
        Dialog popup = Reading.dialog();
        assertEquals(reader.getString(R.string.change_credit_card), ((TextView) popup.findViewById(R.id.btnOk)).getText().toString());
        popup.findViewById(R.id.btnOk).performClick();
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Constants.getUrlHost() + "/subscriptions/change_credit_card?auth_token="
                + app().getMyUser().getAuth_token(), web.getStringExtra(WebViewActivity.DEEP_LINKING_WEB_VIEW));
    }

    /** A touch on the size slider without a move keeps the font size (it was set to 0). */
    @Test
    public void releasingTheSizeSliderWithoutMovingItKeepsTheFontSize() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        reader.findViewById(R.id.textType).performClick();
        Object sizes = field(reader, "mQuickActionSize");
        SeekBar size = (SeekBar) sizes.getClass().getMethod("getSeekBarSize").invoke(sizes);
        // The font size is the progress plus 10, so releasing the slider without moving it must
        // send that same size; for example, progress 6 sends 16.
        int before = size.getProgress() + 10;

        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals("javascript:reader.setFontSize('" + before + "',true)", script(reader.readerManager.wvCenter));
    }

    /** A highlight at percent 0 comes from the page as a whole number and is still sent. */
    @Test
    public void aHighlightAtTheVeryStartOfAChapterIsSent() throws Exception {
        ReaderPagerActivity reader = open(Reading.FREE);
        initialize(reader, 1, 0.4);
        // percent is written as 0 with no decimal point, so the page hands over a whole number
        // rather than a double.
        String hl = "{\"id\":\"tmp1800\",\"percent\":0,\"note\":\"\",\"xpath\":\"/p[1]:0,/p[1]:9\","
                + "\"text\":\"The first\",\"chapter_index\":1,\"timestamp\":1800}";
        bridge(reader.readerManager.wvCenter).createHighlight(
                new JSONArray().put(hl).put(1).put(new JSONArray().put(new JSONObject(hl))).toString(), null);
        waitUntil(() -> !wire.calls("/highlight/1/create.json").isEmpty());
        // The create request must still go out, carrying the temporary id.
        assertEquals("tmp1800", wire.calls("/highlight/1/create.json").get(0).p("id"));
    }
}
