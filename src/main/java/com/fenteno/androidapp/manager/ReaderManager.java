/*
 * Keeps a ViewPager of up to three ReaderWebView pages (left, center, right) around the reader's
 * current location, and recycles them as the user pages through the book. The location comes from
 * mNewUserLocation when it is set, otherwise from the edition's reader session. It decides which
 * chapters carry full content in the JSON given to each web view, and whether a left or right page
 * exists at all. createReader or reloadReader builds the center page first, then
 * createLateralReaderPages adds its neighbours; on a swipe addNewPage loads the far page, and the
 * movePage methods rotate the adapter's view list. Touch and long-click listeners must be set
 * before pages are built, because each page takes them when it is created.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.telvifen.elapsedtime.ElapsedTime;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.adapters.ReaderPagerAdapter;
import com.fenteno.androidapp.views.ReaderWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderManager {

    private static final String TAG = "ReaderManager";

    public static final String READER_REFRESH = "REFRESH";
    public static final String READER_CREATE = "CREATE";

    /**
     * oldPage and newPage are the pager positions before and after a move; addNewPage compares
     * them to pick a direction, and the reset and refresh paths set both back to 1.
     */
    public int oldPage = 1, newPage = 1;
    /**
     * init gates addNewPage, so no page is loaded until it is set. moveToFront is set by
     * loadPageBack and createPageFront, and moveToBack by loadPageFront and createPageBack. Both
     * are cleared on reset or refresh.
     */
    public boolean init = false, isReaderMoving = false, moveToFront = false, moveToBack = false;

    private JavaScriptManager jsManager;

    /**
     * Edition JSON built by createInitialChapters and passed to createWebView; it is null if the
     * Gson output could not be parsed.
     */
    public JSONObject jsonInitialChapters;
    /**
     * Location that overrides the edition's reader session in getChapterIndex, getStartOffset and
     * getEndOffset; while it is null the session is used.
     */
    public JSONObject mNewUserLocation;

    private Activity activity;
    private ReaderPagerAdapter rpa;
    private ViewPager vp;
    private User user;
    private Edition edition;
    /**
     * The left, center and right pages are built with positions -1, 0 and 1; actualWebView points
     * at the center page once it is added.
     */
    public ReaderWebView wvCenter, wvRight, wvLeft, actualWebView;
    private OnLongClickListener longClickReader;
    private OnTouchListener touchListener;

    /**
     * The chapter JSON is built at once, so the edition and its reader session must already be
     * set; mNewUserLocation is still null here, so the session location is used.
     */
    public ReaderManager(Activity activity, ReaderPagerAdapter rpa,
                         ViewPager vp, User user, Edition edition, JavaScriptManager jsManager) {
        this.activity = activity;
        this.rpa = rpa;
        this.vp = vp;
        this.user = user;
        this.edition = edition;
        this.jsManager = jsManager;
        jsonInitialChapters = createInitialChapters();
    }

    /**
     * Copies the edition into a new one whose chapters keep only id, blocked flag and code, then
     * puts back the full chapter objects for the current chapter and its neighbours, so only those
     * carry content. With ten chapters, index 0 keeps 0, 1 and 2 full, index 9 keeps 9, 8 and 7,
     * and index 4 keeps 3, 4 and 5. The copy goes through Gson to a string and then into a
     * JSONObject; on a JSONException the result is null and the timer is left running.
     */
    private JSONObject createInitialChapters() {

        ElapsedTime.getSharedInstance(activity).start("createInitialChapters");
        JSONObject jsonObject = null;
        try {
            Edition _edition = new Edition();
            _edition.setBook(edition.getBook());
            _edition.setCache_hash(edition.getCache_hash());
            _edition.setCacheHash(edition.getCacheHash());
            // Each stub is a new Chapters object holding only three fields, so the JSON for
            // chapters away from the location stays small.
            List<Chapters> chapters = new ArrayList<Chapters>(edition.getChapters().size());
            for (int i = 0; i < edition.getChapters().size(); i++) {
                Chapters mChapter = new Chapters();
                mChapter.setId(edition.getChapters().get(i).getId());
                mChapter.setBlocked(edition.getChapters().get(i).getBlocked());
                mChapter.setCode(edition.getChapters().get(i).getCode());
                chapters.add(mChapter);
            }
            _edition.setChapters(chapters);

            _edition.setComplete(edition.getComplete());
            _edition.setCss(edition.getCss());
            _edition.setFont_family(edition.getFont_family());
            _edition.setFont_size(edition.getFont_size());
            _edition.setJson(edition.getJson());
            _edition.setLastPetition(edition.getLastPetition());
            _edition.setPremium_until(edition.getPremium_until());
            _edition.setReader_session(edition.getReader_session());
            _edition.setPetition_Type(edition.getPetition_Type());
            _edition.setUrlPetition(edition.getUrlPetition());
            _edition.setFormInfo(edition.getFormInfo());
            // The index comes from the override location or the reader session, so the location
            // must be stored before this method runs.
            int chapterIndex = getChapterIndex();
            if (chapterIndex == 0) {
                _edition.getChapters().set(chapterIndex, edition.getChapters().get(chapterIndex));
                _edition.getChapters().set(chapterIndex + 1, edition.getChapters().get(chapterIndex + 1));
                // With exactly two chapters there is no third one to copy, so only two full
                // chapters are placed.
                if (edition.getChapters().size() > 2) {
                    _edition.getChapters().set(chapterIndex + 2, edition.getChapters().get(chapterIndex + 2));
                }
            } else if (chapterIndex == edition.getChapters().size() - 1) {
                _edition.getChapters().set(chapterIndex, edition.getChapters().get(chapterIndex));
                _edition.getChapters().set(chapterIndex - 1, edition.getChapters().get(chapterIndex - 1));
                if (edition.getChapters().size() > 2) {
                    _edition.getChapters().set(chapterIndex - 2, edition.getChapters().get(chapterIndex - 2));
                }

            } else {
                _edition.getChapters().set(chapterIndex - 1, edition.getChapters().get(chapterIndex - 1));
                _edition.getChapters().set(chapterIndex, edition.getChapters().get(chapterIndex));
                _edition.getChapters().set(chapterIndex + 1, edition.getChapters().get(chapterIndex + 1));

            }
            String json = new Gson().toJson(_edition);
            jsonObject = new JSONObject(json);

            ElapsedTime.getSharedInstance(activity).stop("createInitialChapters");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonObject;
    }

    /**
     * Clears all state and page references and empties the adapter, so the next
     * createCenterReaderPage must use READER_CREATE. The chapter JSON here is built from the
     * reader session, because mNewUserLocation was cleared just before it.
     */
    private void resetInitialData() {
        oldPage = 1;
        newPage = 1;
        mNewUserLocation = null;
        actualWebView = null;
        init = false;
        moveToFront = false;
        moveToBack = false;
        jsonInitialChapters = createInitialChapters();


        wvRight = null;
        wvCenter = null;
        wvLeft = null;
        // The count is read once because each removal at index 0 shrinks the adapter; removing by
        // a rising index would skip views.
        int size = rpa.getCount();
        for (int i = 0; i < size; i++) {
            rpa.removeView(vp, 0);
        }
        rpa.notifyDataSetChanged();

    }

    /**
     * Works like resetInitialData but keeps the three page references and stores the new location
     * before building the chapter JSON. The JSON then reflects that location, and the
     * READER_REFRESH paths can reuse the existing web views.
     */
    private void refreshInitialData(JSONObject newUserLocation) {
        oldPage = 1;
        newPage = 1;
        mNewUserLocation = newUserLocation;
        actualWebView = null;
        init = false;
        moveToFront = false;
        moveToBack = false;
        jsonInitialChapters = createInitialChapters();

        int size = rpa.getCount();
        for (int i = 0; i < size; i++) {
            rpa.removeView(vp, 0);
        }
        rpa.notifyDataSetChanged();

    }


    public void createReader() {

        createCenterReaderPage(READER_CREATE);

    }

    /**
     * Empties the pager, then re-adds and reloads the existing center page at newUserLocation;
     * createReader must have run before, so wvCenter is not null.
     */
    public void reloadReader(JSONObject newUserLocation) {
        refreshInitialData(newUserLocation);
        createCenterReaderPage(READER_REFRESH);
    }

    /**
     * READER_REFRESH reuses wvCenter, gives it the stored location and reloads it from the
     * edition. Any other action builds a new center page and loads it with jsonInitialChapters. In
     * both cases the page is added to the adapter before its content is loaded.
     */
    public void createCenterReaderPage(String action) {
        if (action.equalsIgnoreCase(READER_REFRESH)) {
            wvCenter.setUserLocation(mNewUserLocation);
            wvCenter.position = 0;
            wvCenter.setOnTouchListener(touchListener);
            wvCenter.setOnLongClickListener(longClickReader);
            rpa.addView(wvCenter);
            actualWebView = wvCenter;
            rpa.notifyDataSetChanged();
            wvCenter.reloadWebView(edition);
        } else {
            wvCenter = new ReaderWebView(activity, jsManager, edition,
                    user.getTimestamp(), 0, mNewUserLocation, user.getId());
            wvCenter.setPageId("CENTER");
            wvCenter.setOnTouchListener(touchListener);
            wvCenter.setOnLongClickListener(longClickReader);

            // setLayerType exists from API 11, so every level above 10 forces software rendering
            // for the page.
            if (Build.VERSION.SDK_INT > 10) {
                wvCenter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            rpa.addView(wvCenter);
            actualWebView = wvCenter;
            rpa.notifyDataSetChanged();
            wvCenter.createWebView(jsonInitialChapters);
        }


    }


    /**
     * Adds the pages around the center: a left page unless the location is the book's first page,
     * and a right page unless it is the last. The left page goes to adapter index 0 and the right
     * page is appended. With READER_REFRESH an existing page is re-added rather than rebuilt, and
     * it is reloaded if it was created before.
     */
    public void createLateralReaderPages(String action) {
        boolean isFirtPage = isFirstPage();
        boolean isLastPage = isLastPage();
        //Left Page
        if (!isFirtPage) {
            if (action.equalsIgnoreCase(READER_REFRESH)) {
                reloadLeftPage();
            } else {
                createLeftPage();
            }
        } else {
            // At the first page no left page is kept, and the reference is dropped so later code
            // treats it as absent.
            if (wvLeft != null) {
                wvLeft = null;
            }
        }
        rpa.notifyDataSetChanged();

        //Right Page
        if (!isLastPage) {
            if (action.equalsIgnoreCase(READER_REFRESH)) {
                reloadRigthPage();
            } else {
                createRigthPage();
            }
        } else {
            if (wvRight != null) {
                wvRight = null;
            }
        }
        rpa.notifyDataSetChanged();


        // Loading starts for one page only: the right page if it exists, otherwise the left one.
        if (wvRight != null) {
            if (action.equalsIgnoreCase(READER_REFRESH)) {
                if (wvRight.isCreated())
                    wvRight.reloadWebView(edition);
                else
                    wvRight.createWebView(jsonInitialChapters);
            } else {
                wvRight.createWebView(jsonInitialChapters);
            }
        } else {
            if (action.equalsIgnoreCase(READER_REFRESH))
                refresLeftPage();
            else
                wvLeft.createWebView(jsonInitialChapters);
        }
    }

    /**
     * Reloads the left page from the edition if its web view was created before, otherwise loads
     * it with the chapter JSON; wvLeft must not be null.
     */
    public void refresLeftPage() {
        if (wvLeft.isCreated())
            wvLeft.reloadWebView(edition);
        else
            wvLeft.createWebView(jsonInitialChapters);
    }

    /**
     * Builds a page with position 1, appends it at the end of the adapter and returns it without
     * loading content; the caller starts the load.
     */
    private ReaderWebView createRigthPage() {
        wvRight = new ReaderWebView(activity, jsManager, edition,
                user.getTimestamp(), 1, mNewUserLocation, user.getId());
        wvRight.setPageId("RIGHT");
        wvRight.setOnTouchListener(touchListener);
        wvRight.setOnLongClickListener(longClickReader);

        if (Build.VERSION.SDK_INT > 10) {
            wvRight.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        rpa.addView(wvRight);
        rpa.notifyDataSetChanged();

        return wvRight;
    }

    /**
     * With no right page, one is created. Otherwise the page is reset with setInit(false) and
     * given the new location and position 1. It is then removed and appended again, so it sits
     * after the center page.
     */
    private ReaderWebView reloadRigthPage() {

        if (wvRight == null) {
            createRigthPage();
        } else {
            wvRight.setInit(false);
            wvRight.setUserLocation(mNewUserLocation);
            wvRight.position = 1;
            wvRight.setOnTouchListener(touchListener);
            wvRight.setOnLongClickListener(longClickReader);

            rpa.removeView(vp, wvRight);
            rpa.addView(wvRight);
            rpa.notifyDataSetChanged();
        }
        return wvRight;
    }


    /**
     * Like createRigthPage, but with position -1 and inserted at adapter index 0, so it comes
     * before the center page.
     */
    private ReaderWebView createLeftPage() {
        wvLeft = new ReaderWebView(activity, jsManager, edition,
                user.getTimestamp(), -1, mNewUserLocation, user.getId());
        wvLeft.setPageId("LEFT");
        wvLeft.setOnTouchListener(touchListener);
        wvLeft.setOnLongClickListener(longClickReader);

        if (Build.VERSION.SDK_INT > 10) {
            wvLeft.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        rpa.addView(wvLeft, 0);
        rpa.notifyDataSetChanged();
        return wvLeft;
    }

    /**
     * Mirrors reloadRigthPage, but re-inserts the existing left page at index 0.
     */
    private ReaderWebView reloadLeftPage() {
        if (wvLeft == null) {
            createLeftPage();
        } else {
            wvLeft.setInit(false);
            wvLeft.setUserLocation(mNewUserLocation);
            wvLeft.position = -1;
            wvLeft.setOnTouchListener(touchListener);
            wvLeft.setOnLongClickListener(longClickReader);

            rpa.removeView(vp, wvLeft);
            rpa.addView(wvLeft, 0);
            rpa.notifyDataSetChanged();
        }

        return wvLeft;
    }


    /**
     * Without a left page the center page is at pager index 0, otherwise at 1; oldPage and newPage
     * are set to match, so addNewPage sees no move.
     */
    public void setInitialPage(boolean firstPage) {
        if (firstPage) {
            oldPage = 0;
            newPage = 0;
            vp.setCurrentItem(0);
        } else {
            oldPage = 1;
            newPage = 1;
            vp.setCurrentItem(1);
        }
    }

    /**
     * resetInitialData clears mNewUserLocation, so the new location is stored only after it, and
     * the chapter JSON is built again. The page references were cleared, so a new center page is
     * created.
     */
    public void moveToLocation(JSONObject userLocation) {
        resetInitialData();
        mNewUserLocation = userLocation;
        jsonInitialChapters = createInitialChapters();
        createCenterReaderPage(READER_CREATE);
    }


    /**
     * Moving right (oldPage below newPage) loads the next page unless the location is the book's
     * last page. Moving left loads toward the start unless it is the first page. Equal values do
     * nothing.
     */
    public void addNewPage() {
        if (init) {
            if (oldPage < newPage) {
                if (!isLastPage()) {
                    isReaderMoving = true;
                    if (activity instanceof ReaderPagerActivity) {
                        ((ReaderPagerActivity) activity).showLoading();
                    }
                    loadPageBack();
                }
            } else if (oldPage > newPage) {
                if (!isFirstPage()) {
                    isReaderMoving = true;
                    if (activity instanceof ReaderPagerActivity) {
                        ((ReaderPagerActivity) activity).showLoading();
                    }
                    loadPageFront();
                }
            }
        }
    }

    /**
     * Total pages are the last chapter's previous pages plus its own, e.g. 120 + 15 = 135; the
     * chapter list must not be empty.
     */
    public int getBookPages() {
        //Last Chapter of Book
        int pageNumber = edition.getChapters().get(edition.getChapters().size() - 1)
                .getPrevious_chapters_pages() + edition.getChapters()
                .get(edition.getChapters().size() - 1).getChapter_pages();

        return pageNumber;
    }

    /**
     * The page is the chapter's word count times endOffset divided by 250, plus the chapter's
     * previous pages, rounded up. For 1000 words, endOffset 0.5 and 10 previous pages: 1000 * 0.5
     * / 250 = 2, plus 10 gives 12.
     */
    public int getActualReaderPage(int chapterActualIndex, double endOffset) {
        int pageNumber = -1;

        Chapters actualCharter = edition.getChapters().get(chapterActualIndex);
        double pageActual = Math.ceil(actualCharter.
                getNumberOfWords() * endOffset / 250 +
                actualCharter.
                        getPrevious_chapters_pages());

        pageNumber = (int) pageActual;

        return pageNumber;
    }

    /**
     * True only when the location is chapter 0 and startOffset is exactly 0; a missing key in the
     * override location gives -1, and so false.
     */
    public boolean isFirstPage() {
        boolean isFirstPage = false;
        int chapterIndex = getChapterIndex();
        double startOffset = getStartOffset();

        if (chapterIndex == 0 && startOffset == 0) {
            isFirstPage = true;
            Log.d(TAG, "Is First Page!");
        }
        return isFirstPage;
    }

    /**
     * True only for the last chapter with endOffset exactly 1.
     */
    public boolean isLastPage() {

        boolean isLastPage = false;

        int lastChapterIndex = edition.getChapters().size() - 1;

        int chapterIndex = getChapterIndex();
        double endOffset = getEndOffset();

        if (chapterIndex == lastChapterIndex && endOffset == 1) {
            isLastPage = true;
            Log.d(TAG, "Is Last Page!");
        }

        return isLastPage;
    }

    /**
     * With two views, a new right page is created with the location of the view at index 1, and
     * oldPage is set to 1 before it loads. With three views, the view at index 0 is reused as the
     * next page: it takes the location of the view at index 2, gets position 1 and is reloaded
     * from the edition.
     */
    public void loadPageBack() {
        moveToFront = true;
        if (rpa.getCount() == 2) {
            ReaderWebView tempWv = createRigthPage();
            tempWv.setUserLocation(((ReaderWebView) rpa.getView(1)).getUserLocation());
            rpa.notifyDataSetChanged();
            oldPage = 1;
            tempWv.createWebView(jsonInitialChapters);
        } else {
            ReaderWebView tempWv = (ReaderWebView) rpa.getViews().get(0);
            tempWv.setUserLocation(((ReaderWebView) rpa.getView(2)).getUserLocation());
            tempWv.position = 1;
            tempWv.setOnTouchListener(touchListener);
            tempWv.setOnLongClickListener(longClickReader);
            tempWv.reloadWebView(edition);
            if (Build.VERSION.SDK_INT > 10) {
                tempWv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    /**
     * Rotates the views left: [A, B, C] becomes [B, A, C] and then [B, C, A], so the first view
     * moves to the end; the pager then goes to oldPage. Three views are needed.
     */
    public void movePageBackToFront() {
        Collections.swap(rpa.getViews(), 0, 1);
        Collections.swap(rpa.getViews(), 1, 2);
        rpa.notifyDataSetChanged();
        vp.setCurrentItem(oldPage);
        Log.d(TAG, "New page ->");
    }

    /**
     * Builds a page with position 1 from the last adapter view's location and starts loading it,
     * but does not add it to the adapter; addPageFront appends a page.
     */
    public void createPageFront() {
        moveToFront = true;
        ReaderWebView wv = new ReaderWebView(activity, jsManager, edition,
                user.getTimestamp(), 1, mNewUserLocation, user.getId());
        wv.setUserLocation(((ReaderWebView) rpa.getView(rpa.getCount() - 1)).getUserLocation());
        wv.setOnTouchListener(touchListener);
        wv.setOnLongClickListener(longClickReader);
        wv.createWebView(jsonInitialChapters);

        if (Build.VERSION.SDK_INT > 10) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void addPageFront(View wv) {
        rpa.addView(wv);
        rpa.notifyDataSetChanged();
        Log.d(TAG, "New page ->");
    }

    /**
     * Mirrors loadPageBack. With two views a new left page is inserted at index 0; with three, the
     * view at index 2 is reused with position -1 and the location of the view at index 0.
     */
    public void loadPageFront() {
        moveToBack = true;
        if (rpa.getCount() == 2) {
            ReaderWebView tempWv;
            tempWv = createLeftPage();
            tempWv.setUserLocation(((ReaderWebView) rpa.getView(1)).getUserLocation());
            rpa.notifyDataSetChanged();
            oldPage = 1;
            tempWv.createWebView(jsonInitialChapters);
        } else {
            ReaderWebView tempWv = (ReaderWebView) rpa.getViews().get(2);
            tempWv.setUserLocation(((ReaderWebView) rpa.getView(0)).getUserLocation());
            tempWv.position = -1;
            tempWv.setOnTouchListener(touchListener);
            tempWv.setOnLongClickListener(longClickReader);
            tempWv.reloadWebView(edition);
            if (Build.VERSION.SDK_INT > 10) {
                tempWv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    /**
     * Rotates the views right: [A, B, C] becomes [A, C, B] and then [C, A, B], so the last view
     * moves to the front.
     */
    public void movePageFrontToBack() {
        Collections.swap(rpa.getViews(), 2, 1);
        Collections.swap(rpa.getViews(), 1, 0);
        rpa.notifyDataSetChanged();
        vp.setCurrentItem(oldPage);
        Log.d(TAG, "New page <-");
    }

    /**
     * Mirrors createPageFront, using the first view's location and position -1; addPageBack
     * inserts a page at index 0.
     */
    public void createPageBack() {

        moveToBack = true;
        ReaderWebView wv = new ReaderWebView(activity, jsManager, edition,
                user.getTimestamp(), -1, mNewUserLocation, user.getId());
        wv.setUserLocation(((ReaderWebView) rpa.getView(0)).getUserLocation());
        wv.setOnTouchListener(touchListener);
        wv.setOnLongClickListener(longClickReader);

        wv.createWebView(jsonInitialChapters);

        if (Build.VERSION.SDK_INT > 10) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void addPageBack(View wv) {
        rpa.addView(wv, 0);
        rpa.notifyDataSetChanged();
        Log.d(TAG, "New page <-");

    }

    /**
     * Reads chapterIndex from the override location, or from the reader session when there is
     * none; a missing or non-numeric key leaves -1.
     */
    public int getChapterIndex() {
        int chapter_index = -1;
        if (mNewUserLocation != null) {
            try {
                chapter_index = mNewUserLocation.getInt("chapterIndex");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            chapter_index = edition.getReader_session().getChapterIndex();
        }
        return chapter_index;
    }

    /**
     * Uses the same sources as getChapterIndex; isFirstPage compares the result to 0.
     */
    public double getStartOffset() {
        double startOffset = -1;
        if (mNewUserLocation != null) {
            try {
                startOffset = mNewUserLocation.getDouble("startOffset");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            startOffset = edition.getReader_session().getStartOffset();
        }
        return startOffset;
    }

    /**
     * Uses the same sources as getChapterIndex; isLastPage compares the result to 1.
     */
    public double getEndOffset() {
        double endOffset = -1;
        if (mNewUserLocation != null) {
            try {
                endOffset = mNewUserLocation.getDouble("endOffset");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            endOffset = edition.getReader_session().getEndOffset();
        }
        return endOffset;
    }

    public OnLongClickListener getLongClickReader() {
        return longClickReader;
    }

    public void setLongClickReader(OnLongClickListener longClickReader) {
        this.longClickReader = longClickReader;
    }

    public OnTouchListener getTouchListener() {
        return touchListener;
    }

    public void setTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
