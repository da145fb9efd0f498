/*
 * Runs the full-screen book reader. It gets the edition for the book held by the application from
 * one of three places: state saved by an earlier session, a finished download, or the server. It
 * then builds a ViewPager of ReaderWebView pages and the managers that drive them. ReaderManager,
 * JavaScriptManager and SyncPetitionManager share the edition. The JavaScript listeners registered
 * in createManagers are how pages report load progress, page labels, bookmarks, highlights and
 * font changes, and each report can trigger a sync request or a reload at a new location. Side
 * panels, a page seek bar, ads for non-premium users and lifecycle hooks that save state, run the
 * sync service and relaunch after a purchase complete the screen.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.telvifen.elapsedtime.ElapsedTime;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.CanRedeem;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.Highlight;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.ReaderInfoBookAdapter;
import com.fenteno.androidapp.adapters.ReaderPagerAdapter;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.cache.ReaderEditionState;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.firebase.FirebaseEvents;
import com.fenteno.androidapp.manager.AdManager;
import com.fenteno.androidapp.manager.BuyManager;
import com.fenteno.androidapp.manager.DownloadsManager;
import com.fenteno.androidapp.manager.EventManager;
import com.fenteno.androidapp.manager.JavaScriptManager;
import com.fenteno.androidapp.manager.QuickActionManager;
import com.fenteno.androidapp.manager.ReaderManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.manager.ShareManager;
import com.fenteno.androidapp.manager.SyncPetitionManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.quickaction.QuickAction;
import com.fenteno.androidapp.quickaction.QuickActionSize;
import com.fenteno.androidapp.service.SyncService;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;
import com.fenteno.androidapp.views.FixedSpeedScroller;
import com.fenteno.androidapp.views.NonSwipeableViewPager;
import com.fenteno.androidapp.views.ReaderWebView;
import com.fenteno.androidapp.views.ScaleImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are filled in stages: onCreate sets the book, user and API client; createReader sets
 * the pager; createManagers sets the managers; loadUI sets the loading view. Callbacks that run
 * before a stage has finished would find its fields still null.
 */
public class ReaderPagerActivity extends AppCompatActivity {

    private static final String TAG = "ReaderPagerActivity";
    private static final String SCREEN_STATS = "Reader";
    /**
     * These alias this so that the many anonymous listeners below can reach the activity without
     * writing ReaderPagerActivity.this.
     */
    private Activity activity = this ;
    private Context context = this;
    private User user;
    private Edition edition;
    private Book book;
    private ViewPager vp;
    private ReaderPagerAdapter rpa ;
    private NonSwipeableViewPager infoPager;
    private PagerSlidingTabStrip infoTabs ;
    private ReaderInfoBookAdapter infoAdapter;
    private ApiClient24Symbols api ;
    private QuickAction mQuickActionHighlight;
    private QuickActionSize  mQuickActionSize ;
    private ScrollView mScrollView;
    /**
     * Holds the pager position from the last onPageSelected call. The idle-scroll handler and the
     * arrow buttons read it. It starts at 1 until the pager reports a selection.
     */
    private int mSelectedPageIndex = 1 ;
    /**
     * Becomes true only when the edition comes from a complete download with chapters, and
     * getEditionOnline resets it to false. The value is copied into SyncPetitionManager and
     * ReaderInfoBookAdapter when they are built, so a later change does not reach them.
     */
    public boolean isOffline = false ;
    private ImageView loading;
    private DownloadsManager dm;
    private AppApplication application ;
    private BuyManager buyManager;
    /**
     * closeReader() sets this before calling finish(), so onStop skips saving the edition state.
     * Any other way of stopping the activity saves the state for a later launchRestore.
     */
    public boolean closeReader = false ;
    private QuickActionManager actionManager;
    private JavaScriptManager jsManager ;
    public ReaderManager readerManager ;
    public SyncPetitionManager syncPetitionManager ;
    private EventManager eventManager;
    /**
     * Picks what selected text from a page does in onTextHighlight. When true it opens the share
     * dialog; when false it opens the new-highlight panel.
     */
    public boolean shareTextHighlighted = false ;
    /**
     * The highlight currently shown in the side panel, set together with hlClickedId by
     * setHighlightCLickedData. The delete and note buttons read both, so that method must have run
     * before those buttons are pressed.
     */
    private Highlight hlClicked ;
    private String hlClickedId ;
    /**
     * Becomes true once the note field has been touched since the last note-button press. The note
     * button reads it to choose whether the typed text is saved or the note is cleared.
     */
    private boolean isEditNoteHL=false;
    /**
     * Read by onDestroy, which relaunches this activity with its original intent when the flag is
     * set. It is set after a successful purchase in checkChapterIsBlocked and after a
     * RESULT_FIRST_USER result for request 1000.
     */
    private boolean restart = false ;
    ReconnectManager reconnectManager ;
    AdManager adManager ;
    /**
     * The loading toast shown while the edition loads and while pages reload. readerMoveToLocation
     * changes its text, and finishLoadPages or setErrorEdition dismisses it.
     */
    public SuperActivityToast pDialog;
    SASInterstitialView mInterstitialView;
    SASAdView.AdResponseHandler interstitialResponseHandler;
    int loopCount = 10;

    /**
     * Starts the reader. With downloaded set to true, onCreate uses the downloaded edition when
     * the download is complete and fetches from the server otherwise.
     */
    public static void launch(Activity activity, boolean downloaded) {
        Intent intent = new Intent(activity, ReaderPagerActivity.class);
        intent.putExtra("DOWNLOADED", downloaded);
        activity.startActivity(intent);
    }

    /**
     * Same as launch, but also asks onCreate to rebuild the edition from the state saved in
     * onStop. If no saved state exists, the DOWNLOADED flag decides the source as in launch.
     */
    public static void launchRestore(Activity activity, boolean downloaded) {
        Intent intent = new Intent(activity, ReaderPagerActivity.class);
        intent.putExtra("DOWNLOADED", downloaded);
        intent.putExtra("ReaderEditionState", true);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these calls come
        // first. Together they give a title-less, full-screen window in which an action mode
        // overlays the content instead of pushing it down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reader);
        // Keeps the display awake for as long as this window is shown, so the screen does not turn
        // off while the user reads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.overrideFonts(context, findViewById(android.R.id.content));

        // The rest of the set-up lives in the no-argument overload so that the logout receiver's
        // reconnect handler can run it again without recreating the window.
        onCreate();
    }

    /**
     * Loads the book and user from the application, shows the cover and the loading toast, then
     * picks the edition source. Saved state is used when the launch asked for a restore and a
     * state exists. The download is used when DOWNLOADED is set and the download is complete. In
     * every other case the edition is fetched from the server. A local edition with chapters goes
     * straight to createReader, createManagers and loadUI in that order; one with no chapters goes
     * to setErrorEdition.
     */
    private void onCreate(){
        reconnectManager = new ReconnectManager(activity);
        application = ((AppApplication) getApplication());
        book = application.getBook();
        user = application.getMyUser();
        api = new ApiClient24Symbols(getApplicationContext()) ;
        dm = DownloadsManager.getSharedInstance(activity);
        eventManager = new EventManager(context);

        // Without a book nothing can be shown. The activity finishes here, before the cover, the
        // ads and the analytics event, all of which read book fields.
        if (book == null){
            ToastManager.showErrorMessageSuperToast(activity,getString(R.string.error_common));
            finish();
            return;
        }

        // The toast stays up until finishLoadPages dismisses it after the first full page load, or
        // until setErrorEdition dismisses it on failure.
        pDialog = ToastManager.createLoadingSuperToast(context,context.getString(R.string.info_sync_book));
        pDialog.show();

        FirebaseEvents firebaseEvents = new FirebaseEvents(context);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", String.valueOf(user.getId()));
        bundle.putString("book_id", String.valueOf(book.getId()));
        // A null category list is sent as an empty string, so the analytics bundle always carries
        // the key.
        bundle.putString("category",book.getCategories() != null ? book.getCategories().toString():"");
        bundle.putString("publisher",book.getPublisher().getName());

        firebaseEvents.sendEvent("read",bundle);

        initAds();

        showInitialCover();

        int bookId = book.getId();
        // DOWNLOADED defaults to false when the intent has no extras, which sends a plain launch
        // down the online path.
        boolean isDownloaded = false ;
        if (getIntent().getExtras() != null ){
            isDownloaded = getIntent().getExtras().getBoolean("DOWNLOADED");
        }
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().getBoolean("ReaderEditionState") &&
                ReaderEditionState.existEditionState(context)){
            edition = ReaderEditionState.restoreEditionState(context);
            if (edition.getChapters().size() > 0 ){
                createReader();
                createManagers();
                loadUI();
            }else{
                setErrorEdition(null);
            }
        }else if (isDownloaded) {
            edition = application.getDownloadedEdition();
            // An incomplete download falls back to the server, which leaves isOffline false. Only
            // a complete download with at least one chapter marks the reader as offline.
            if (!dm.isDownloadComplete(bookId)) {
                getEditionOnline(bookId);
            }else{
                if (edition.getChapters().size() > 0 ){
                    isOffline = true ;
                    createReader();
                    createManagers();
                    loadUI();
                }else{
                    setErrorEdition(null);
                }
            }

        } else {
            getEditionOnline(bookId);
        }

    }

    /**
     * Premium users and users with an active promotion get no ads, and adManager then stays null.
     * That is why every later use of adManager, in onPause, onDestroy and the reconnect handler,
     * checks it for null first.
     */
    private void initAds(){
        if (user.isUserPremium() || user.isPromotionActive()){
            return;
        }
        LinearLayout ad = (LinearLayout) findViewById(R.id.bannerFBLayout);
        adManager = new AdManager(this,ad);
        adManager.loadBanner(true);
        adManager.loadInterstitial();
    }

    /**
     * Requests the edition JSON with the user's auth token as a query parameter. For book 42 the
     * URL is the base URL followed by /edition/42.json?auth_token= and the token. The named timer
     * started here is stopped only when the server result is accepted.
     */
    private void getEditionOnline(int id){
        ElapsedTime.getSharedInstance(context).start("getEditionOnline");
        isOffline = false ;
        api.getListaEditionByUrl(Constants.getBaseUrl() + "/edition/"
                        + id + ".json?auth_token=" + application.getMyUser().getAuth_token(),
                new ApiClient24Symbols.ApiClient24SymbolsListener() {
                    @Override
                    public void onServerFinish(List<?> listObject) {
                        // A non-empty result whose first element is a Boolean is skipped by this
                        // callback; only a list headed by an edition moves on to setDataEdition.
                        // An empty or failing result ends in setErrorEdition.
                        if (Utils.checkLista(listObject)){
                            if (!(listObject.get(0) instanceof Boolean)){
                                ElapsedTime.getSharedInstance(context).stop("getEditionOnline");
                                setDataEdition(listObject);
                            }
                        }else{
                            setErrorEdition(null);
                        }

                    }

                    @Override
                    public void onDatabaseFinish(List<?> listObject) {
                        if (Utils.checkLista(listObject)){
                            setDataEdition(listObject);
                        }else{
                            setErrorEdition(null);
                        }
                    }

                    @Override
                    public void onServerError(SymbolsError error) {
                        setErrorEdition(error.getMessage());
                    }
                });
    }

    /**
     * Takes the first list element as the edition. The purchase popup, when the edition asks for
     * one, is shown without stopping the reader set-up that follows.
     */
    private void setDataEdition(List<?> listObject){
        edition = (Edition) listObject.get(0);
        if(edition.isPurchase_error_popup()){
            AppDialog.showPurchasePopupDialog(activity);
        }
        if (edition.getChapters().size() > 0 ){
            createReader();
            createManagers();
            loadUI();
        }else{
            setErrorEdition(null);
        }

    }

    /**
     * A null or empty message falls back to the generic download error. The activity stays open,
     * with the loading toast dismissed and the cover faded out.
     */
    private void setErrorEdition(String message){
        if (StringUtils.isEmpty(message)) {
            ToastManager.showErrorMessageSuperToast(context, context.getString(R.string.error_downloading_book));
        }else{
            ToastManager.showErrorMessageSuperToast(context,message);
        }
        pDialog.dismiss();

        hideInitialCover();
    }

    /**
     * Splits the screen height between header, pages and footer using layout weights with zero
     * height, which makes LinearLayout share the height by weight. On a phone the split is 10, 80
     * and 10 out of 100, so the page area gets 80%. On a tablet it is 7, 86 and 7.
     */
    private void loadInitReaderSize(){

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.layoutReaderHeader);
        RelativeLayout readerLayout = (RelativeLayout) findViewById(R.id.layoutReaderCenter);
        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.layoutReaderFooter);

        LinearLayout.LayoutParams headerParams;
        LinearLayout.LayoutParams contentParams;
        LinearLayout.LayoutParams footerParams;

        if (!Utils.isTableta(context)) {
            headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 10);
            contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 80);
            footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 10);
        } else {
            headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 7);
            contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 86);
            footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 7);
        }
        headerLayout.setLayoutParams(headerParams);
        readerLayout.setLayoutParams(contentParams);
        footerLayout.setLayoutParams(footerParams);
    }

    /**
     * Sizes the cover to the full screen width and keeps its aspect ratio. For a 1080-pixel screen
     * and a 600×900 cover, the height is 900 × 1080 / 600 = 1620. The multiplication comes before
     * the integer division so that precision is not lost.
     */
    private void showInitialCover(){
        int Width = Utils.getAnchoPantalla(context);
        int Height = book.getCover().getHeight() * Width / book.getCover().getWidth();
        ScaleImageView profile_pic = findViewById(R.id.cover);
        findViewById(R.id.layoutCover).setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Width, Height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        profile_pic.setScaleType(ImageView.ScaleType.FIT_XY);
        profile_pic.setLayoutParams(layoutParams);
        Picasso.with(context).load(book.getCover().getDetail()).into(profile_pic);
    }

    private void hideInitialCover(){
        // Acts only while the cover is visible. Because both the error path and the finished-load
        // path call this method, the check stops the fade-out from replaying.
        if (findViewById(R.id.layoutCover).getVisibility() == View.VISIBLE){
            findViewById(R.id.layoutCover).setVisibility(View.GONE);
            findViewById(R.id.layoutCover).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));
        }
    }

    /**
     * Builds an interstitial ad view, logs its state changes and load results, and loads an ad
     * whose page and format values depend on whether the device is a tablet.
     */
    private void loadInsertialAd(){

        // Create SASInterstitialView instance
        mInterstitialView = new SASInterstitialView(this);

        // Logs the MRAID state changes of the interstitial
        mInterstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener()
        {
            public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent)
            {
                switch (stateChangeEvent.getType())
                {
                    case 1:
                        Log.i(TAG, "Interstitial MRAID state : DEFAULT");
                        break;

                    case 0:
                        Log.i(TAG, "Interstitial MRAID state : EXPANDED");
                        break;

                    case 2:
                        Log.i(TAG, "Interstitial MRAID state : HIDDEN");
                        break;
                }
            }
        });

        // Set ad response handler
        interstitialResponseHandler = new SASAdView.AdResponseHandler()
        {
            public void adLoadingCompleted(SASAdElement adElement)
            {
                Log.i(TAG, "Interstitial loading completed");
            }

            public void adLoadingFailed(Exception e)
            {
                Log.i(TAG, "Interstitial loading failed: "+e.getMessage());
            }
        };
        if (Utils.isTableta(context)){
            mInterstitialView.loadAd(0, "YOUR_TABLET_PAGE_ID", 24188, true, "", interstitialResponseHandler);
        }else{
            mInterstitialView.loadAd(0, "YOUR_PHONE_PAGE_ID", 24080, true, "", interstitialResponseHandler);
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads at the current page's own location before the configuration change is passed on,
        // so the pages re-lay out for the new size at the same reading point. This needs
        // readerManager to exist already.
        readerMoveToLocation(readerManager.actualWebView.getUserLocation(),null);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the page pager and its arrow buttons. An offscreen limit of 3 keeps up to three
     * pages on each side of the current one alive, so neighbouring WebViews are not torn down
     * while the user swipes. The page margin puts 30 pixels between pages.
     */
    private void createReader(){
        ElapsedTime.getSharedInstance(context).start("createReaderPager");

        vp = (ViewPager) findViewById(R.id.viewPager);
        vp.setOffscreenPageLimit(3);
        vp.setPageMargin(30);
        rpa = new ReaderPagerAdapter();
        vp.setAdapter(rpa);

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // The work waits until a swipe has fully settled and readerManager is not in the
                // middle of a programmatic move. This avoids reacting to each intermediate page
                // and clashing with reloads.
                if(state == ViewPager.SCROLL_STATE_IDLE && !readerManager.isReaderMoving) {

                    if(findViewById(R.id.layoutReaderHeader).getVisibility() == View.VISIBLE){
                        hideHeaderAndFooter();
                    }
                    readerManager.newPage = mSelectedPageIndex ;
                    // The settled position may not have a view yet; in that case nothing further
                    // is done for this swipe.
                    ReaderWebView wv = ((ReaderWebView)rpa.getView(mSelectedPageIndex));
                    if (wv == null ){
                        return;
                    }
                    // Re-clicking whichever day or night button is active applies the current
                    // colour mode to the page that has just come into view.
                    if (actionManager.isNightMode){
                        actionManager.nightMode.performClick();
                    }else{
                        actionManager.dayMode.performClick();
                    }
                    Log.w(TAG,"webView id: " + wv.getPageId());
                    if (!wv.hasFocus()){
                        wv.requestFocus();
                    }
                    wv.requestFocus(View.FOCUS_DOWN);
                    // Each page that comes into view has its chapter checked, so a blocked chapter
                    // starts the redeem or premium flow as soon as it is reached by swiping.
                    checkChapterIsBlocked(edition.getChapters().get(wv.getChapterIndex()));
                    readerManager.actualWebView = wv;
                    jsManager.setWebView(readerManager.actualWebView);

                        // The page label, bookmark check and addNewPage run only after the initial
                        // load has finished and this page has reported its own initialisation.
                        // Before that, only the session sync is scheduled.
                        if (readerManager.init && wv.isInit()){
                                checkPage(readerManager.actualWebView.getUserLocation());
                                checkBookmarks();
                                syncPetitionManager.scheduleSendSessionSync(readerManager.actualWebView);
                                Log.e(TAG,"MOVIENDO_------->MOVIENDO");
                                readerManager.addNewPage();
                        }else{
                                syncPetitionManager.scheduleSendSessionSync(readerManager.actualWebView);
                        }

                }

            }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageSelected(int position) {
                // Only the index is recorded here. The real work waits until the scroll state
                // turns idle.
                mSelectedPageIndex = position ;
            }
        });

        findViewById(R.id.goLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows move one page left or right. ViewPager clamps an index outside its
                // range to the first or last item.
                vp.setCurrentItem(mSelectedPageIndex - 1);
            }
        });

        findViewById(R.id.goRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp.setCurrentItem(mSelectedPageIndex + 1);
            }
        });

        ElapsedTime.getSharedInstance(context).stop("createReaderPager");
    }

    /**
     * Creates the managers and wires every JavaScript callback. jsManager is built first because
     * QuickActionManager, SyncPetitionManager and ReaderManager all take it. ReaderManager also
     * takes rpa and vp, so createReader must already have run. All listeners are registered before
     * readerManager.createReader() at the end, so the first page reports find them in place.
     */
    public void createManagers() {
        ElapsedTime.getSharedInstance(context).start("createManagers");
        jsManager = new JavaScriptManager(this,api,edition);

        actionManager = new QuickActionManager(context,jsManager, edition);

        mQuickActionHighlight = new QuickAction(this);
        mQuickActionSize = new QuickActionSize(this);

        actionManager.quickActionCreateHighlight(mQuickActionHighlight,book,activity);

        buyManager = new BuyManager(activity,api);

        actionManager.quickActionSize(mQuickActionSize,this);
        // Paints the activity's root background black in night mode and white in day mode, so the
        // margins match the pages.
        actionManager.setActionNightMode(mQuickActionSize, new QuickActionManager.NightModeListener() {
            @Override
            public void onSetNightMode(boolean enabled) {
                if (enabled){
                    findViewById(R.id.parent).setBackgroundColor(ReaderPagerActivity.this.getResources().getColor(R.color.black));
                }else{
                    findViewById(R.id.parent).setBackgroundColor(ReaderPagerActivity.this.getResources().getColor(R.color.white));
                }

            }
        });

        // SyncPetitionManager receives the isOffline value as it stands at this moment.
        syncPetitionManager = new SyncPetitionManager(activity, edition, user, isOffline, jsManager,api);

        readerManager = new ReaderManager(activity, rpa, vp, user, edition, jsManager);

        readerManager.setLongClickReader(longClickReader);
        readerManager.setTouchListener(touchListener);
        ElapsedTime.getSharedInstance(context).stop("createManagers");


        jsManager.setJsNoteListener(new JavaScriptManager.JSNoteListener() {

            // Opens a dialog showing a note's HTML, with a button that jumps to where the note
            // points. The chapter is found by substring: the first chapter in edition order whose
            // code contains the given code is used.
            @Override
            public void onClickedNote(View v, String chapterCode, String htmlResp, String percent) {
                Chapters actualChapter = null;
                for (Chapters chapter: edition.getChapters()){
                    if (chapter.getCode().contains(chapterCode)){
                        actualChapter = chapter;
                        break;
                    }
                }

                checkChapterIsBlocked(actualChapter);

                CustomDialog cdd = new CustomDialog(activity,false);
                cdd.setTextTitle(actualChapter.getTitle());
                cdd.setColorParent(R.color.yellow_highlight);
                cdd.setKOButtonVisibility(View.VISIBLE);
                cdd.setTextOkButton(ReaderPagerActivity.this.getString(R.string.go));
                cdd.setTextKOButton(ReaderPagerActivity.this.getString(R.string.exit));
                Chapters localActualChapter = actualChapter;
                cdd.setOnClickListenerOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // play_order counts from 1 while chapter indexes count from 0, so play
                        // order 3 becomes index 2. The same percent is used as both the start and
                        // end offset, which makes the target a single point.
                        int chapterIndex = localActualChapter.getPlay_order() -1;
                        double startOffset = Double.valueOf(percent);
                        double endOffset = Double.valueOf(percent);
                        JSONObject userLocation = new JSONObject();
                        try {
                            userLocation.put("chapterIndex",chapterIndex);
                            userLocation.put("startOffset",startOffset);
                            userLocation.put("endOffset",endOffset);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error creating UserLocation: " + e.getMessage());
                        }

                        readerMoveToLocation(userLocation,null);

                        cdd.dismiss();
                    }
                });

                // Renders the note with JavaScript turned off. The client logs a tapped link and
                // returns true, so the WebView does not navigate to it.
                final WebView wv = new WebView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WebView.LayoutParams.WRAP_CONTENT, WebView.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                params.setMargins(10, 10, 10, 10);
                wv.setLayoutParams(params);

                // A blocking progress dialog covers the time until the note HTML has finished
                // loading; onPageFinished then dismisses it.
                final ProgressDialog pd = ProgressDialog.show(activity,"", activity.getString(R.string.info_loading_data),true);

                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if(pd.isShowing() && pd != null){
                            pd.dismiss();
                        }
                    }
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d(TAG,"URL clicked: " + url);

                        return true;
                    }
                });

                wv.getSettings().setJavaScriptEnabled(false);
                wv.loadDataWithBaseURL("",htmlResp, "text/html", "charset=UTF-8", "");
                wv.setBackgroundColor(context.getResources().getColor(R.color.yellow_highlight));

                cdd.setContent(wv);
                cdd.show();


            }

            @Override
            public void onClickedIndex(View v, String chapterCode) {
                Chapters actualChapter = null;
                for (Chapters chapter: edition.getChapters()){
                    if (chapter.getCode().equalsIgnoreCase(chapterCode)){
                        actualChapter = chapter;
                        break;
                    }
                }
                if (actualChapter != null ){
                    int chapterIndex = actualChapter.getPlay_order() -1;
                    double startOffset = 0 ;
                    double endOffset = 0 ;
                    JSONObject userLocation = new JSONObject();
                    try {
                        userLocation.put("chapterIndex",chapterIndex);
                        userLocation.put("startOffset",startOffset);
                        userLocation.put("endOffset",endOffset);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error creating UserLocation: " + e.getMessage());
                    }

                    readerMoveToLocation(userLocation,null);

                }

            }
        });

        // Forwards bookmark changes from the page to the sync layer as JSON arrays: true for
        // create and false for destroy. If the payload does not parse, the error is logged and no
        // sync request is made.
        jsManager.setJsBookmarkListener(new JavaScriptManager.JSBookmarkListener() {
            @Override
            public void onDestroyBookmark(View v, String chapterCodes) {
                try {
                    syncPetitionManager.sendBookmarkSync(false,new JSONArray(chapterCodes));
                } catch (JSONException e) {
                    Log.w(TAG, "Error in JSON: " + e.getMessage());
                }

            }

            @Override
            public void onCreateBookmark(View v, String json) {
                try {
                    syncPetitionManager.sendBookmarkSync(true,new JSONArray(json));
                } catch (JSONException e) {
                    Log.w(TAG, "Error in JSON: " + e.getMessage());
                }

            }

            @Override
            public void onCheckBookmark(View v, String check) {
                if (check != null && check.equalsIgnoreCase("true")){
                    Log.d(TAG,"Bookmark true");
                    ((ImageView)findViewById(R.id.bookmark)).setImageResource(R.drawable.reader_btn_bookmark_on);
                    ((ImageView)findViewById(R.id.bookmark)).setTag("active");
                    ((ImageView)findViewById(R.id.bookmarkBig)).setTag("active");
                    if (findViewById(R.id.layoutReaderHeader).getVisibility() == View.VISIBLE){
                        ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.GONE);
                    }else{
                        findViewById(R.id.bookmarkBig).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
                        ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.VISIBLE);
                    }
                }else{
                    Log.d(TAG,"Bookmark false");
                    ((ImageView)findViewById(R.id.bookmark)).setImageResource(R.drawable.reader_btn_bookmark_off);
                    ((ImageView)findViewById(R.id.bookmark)).setTag("inactive");
                    // The large icon fades out only when it was marked active and the header is
                    // GONE. In every other case it is hidden with no animation. Either way it is
                    // then marked inactive.
                    if (findViewById(R.id.bookmarkBig).getTag() != null &&
                            findViewById(R.id.bookmarkBig).getTag().equals("active") && findViewById(R.id.layoutReaderHeader).getVisibility() == View.GONE){
                        ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.GONE);
                        findViewById(R.id.bookmarkBig).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));
                    }else{
                        ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.GONE);
                    }
                    ((ImageView)findViewById(R.id.bookmarkBig)).setTag("inactive");
                }
            }
        });


        // Sends highlight changes to the sync layer. A create carries the page's whole highlight
        // JSON, while update and destroy carry only the highlight id and chapter index.
        jsManager.setJsHighlightListener(new JavaScriptManager.JSHighlightListener() {
            @Override
            public void onCreateHighlight(View v, String json) {
                try {
                    syncPetitionManager.sendHighlightSync("create",new JSONObject(json),null,0);
                } catch (JSONException e) {
                    Log.w(TAG, "Error in JSON: " + e.getMessage());
                    e.printStackTrace();
                }

            }

            @Override
            public void onUpdateHighlight(View v, String highlightId, int chapterIndex) {
                try {
                    syncPetitionManager.sendHighlightSync("update",null,highlightId,chapterIndex);
                } catch (JSONException e) {
                    Log.w(TAG, "Error in JSON: " + e.getMessage());
                    e.printStackTrace();
                }

            }

            @Override
            public void onDestroyHighlight(View v, String highlightId, int chapterIndex) {
                try {
                    syncPetitionManager.sendHighlightSync("destroy",null,highlightId,chapterIndex);
                } catch (JSONException e) {
                    Log.w(TAG, "Error in JSON: " + e.getMessage());
                }

            }

            @Override
            public void onClickedHighlight(View v, String highlightId) {
                Highlight hlClicked = null;
                Chapters actualChapter = edition.getChapters().get(readerManager.actualWebView.getChapterIndex());
                for (Highlight hl : actualChapter.getHighlights()){
                    if (hl.getId().equalsIgnoreCase(highlightId)){
                        hlClicked = hl ;
                        break;
                    }
                }
                if (hlClicked !=  null){
                    hlClicked.setChapter_index(readerManager.actualWebView.getChapterIndex());
                    setHighlightCLickedData(hlClicked,true);
                    toggleHighlight();
                }


            }

            @Override
            public void onTextHighlight(View v, String text) {
                if (shareTextHighlighted){
                    showShareDialog(text);
                }else{
                    setCreateHL(text);
                    toggleHighlight();
                }

            }
        });

        jsManager.setJsTextListener(new JavaScriptManager.JSTextListener() {

            // A font change alters the page layout. The new preference is synced first, then the
            // reader reloads at the location the page sent, with a loading message naming the
            // change.
            @Override
            public void onFontTypeChange(View v, String json) {
                try {
                    syncPetitionManager.sendFontFamily();
                    readerMoveToLocation(new JSONObject(json),context.getString(R.string.info_modify_font_type));
                } catch (JSONException e) {
                    Log.w(TAG, "Error in JSON: " + e.getMessage());
                    e.printStackTrace();
                }

            }

            @Override
            public void onFontSizeChange(View v, String json) {
                try {
                    syncPetitionManager.sendFontSize();
                    readerMoveToLocation(new JSONObject(json),context.getString(R.string.info_modify_font_size));
                } catch (JSONException e) {
                    Log.w(TAG, "Error in JSON: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        });

        // Passes form and follow-link events from the page on to the event manager, and opens the
        // survey dialog for a form the page sends. Night-mode reports from the page are received
        // but not acted on.
        jsManager.setJSEventListener(new JavaScriptManager.JSEventListener() {
            @Override
            public void onFormEvent(View v, String formTitle, String button) {
                eventManager.sendFormEvent(formTitle,button);

            }

            @Override
            public void onNightMode(View v, String enabled, String day_font_color) {

            }

            @Override
            public void onFollowLink(View v, String title, String sub, String category) {
                eventManager.sendFollowEvent(title,sub,category);

            }

            @Override
            public void onShowForm(View v, String jsonForm) {
                createSurveyDialog(jsonForm);

            }
        });

       // This timer spans from here to finishLoadPages, so it measures how long the first full
       // page load takes after the listeners are in place.
       ElapsedTime.getSharedInstance(context).start("createReader");
        jsManager.setJsListener(new JavaScriptManager.JSListener() {


            @Override
            public void onPageLabelChange(View v, String jsonPageLabel) {
                ((TextView)findViewById(R.id.footerText)).setText(jsonPageLabel + " / " + readerManager.getBookPages());
                ((TextView)findViewById(R.id.footerCap)).setText(edition.getChapters().get(readerManager.actualWebView.getChapterIndex()).getTitle());

                int actualReaderPage = readerManager.getActualReaderPage(readerManager.actualWebView.getChapterIndex(),readerManager.actualWebView.getStartOffset());
                ((SeekBar)findViewById(R.id.seekBarPages)).setProgress(actualReaderPage - 1);
            }

            // The page sends a JSON array whose first element is its location. That location is
            // stored both on ReaderManager and on the page that sent it, and the page is marked
            // initialised. jsManager is then pointed back at the current page, because the report
            // may have come from a neighbouring page.
            private void updateNewUserLocation(View v, String chapterCodes) throws JSONException {
                JSONArray array = new JSONArray(chapterCodes);
                readerManager.mNewUserLocation = (JSONObject) array.get(0);
                ReaderWebView wv = (ReaderWebView) v;
                wv.setUserLocation(readerManager.mNewUserLocation);
                wv.setInit(true);
                jsManager.setWebView(readerManager.actualWebView);
            }

            // The last step of a load chain. It sets init, settles on the starting page (right or
            // left, depending on which page finished the chain), hides the cover, asks for the
            // page label and bookmarks, makes the page and pager visible, dismisses the loading
            // toast and checks whether the chapter is blocked.
            private void finishLoadPages(Boolean isRight){
                ElapsedTime.getSharedInstance(context).stop("createReader");
                Log.i(TAG,"Finish load pages!!");
                readerManager.init = true ;
                readerManager.setInitialPage(isRight);
                hideInitialCover();
                jsManager.setWebView(readerManager.actualWebView);
                checkPage(readerManager.actualWebView.getUserLocation());
                checkBookmarks();
                if(!readerManager.actualWebView.isShown()) {
                    readerManager.actualWebView.setVisibility(View.VISIBLE);
                    readerManager.actualWebView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
                }
                vp.setVisibility(View.VISIBLE);
                if(pDialog.isShowing() && pDialog != null){
                    pDialog.dismiss();
                }
                hideLoading();

                checkChapterIsBlocked(edition.getChapters().get(readerManager.actualWebView.getChapterIndex()));

            }
            @Override
            public void onReaderDidInitialize(View v, String chapterCodes) {
                try {
                    updateNewUserLocation(v, chapterCodes);

                    Log.d(TAG,"Finish Load JS in WebView");

                    if (!readerManager.init){
                        if (v.equals(readerManager.wvCenter)){
                            readerManager.createLateralReaderPages("CREATE");
                        }else if(readerManager.wvRight != null && v.equals(readerManager.wvRight)){
                            if (readerManager.wvLeft != null){
                                if (!readerManager.wvLeft.isCreated()){
                                    readerManager.wvLeft.createWebView(readerManager.jsonInitialChapters);
                                }else{
                                    readerManager.refresLeftPage();
                                }
                            }else{
                                finishLoadPages(true);
                            }
                        }else if(v.equals(readerManager.wvLeft)){
                            finishLoadPages(false);
                        }
                    }else{
                        if (readerManager.isReaderMoving){
                            hideLoading();
                            readerManager.isReaderMoving = false ;
                        }
                    }

                }catch (JSONException e){
                    Log.e(TAG,"Error in onReaderDidInitialize:" + e.getMessage());
                }
            }

            @Override
            public void onReaderDidMoveToLocation(View v, String chapterCodes) {
                try {
                    updateNewUserLocation(v, chapterCodes);

                    Log.d(TAG,"Moving JS in WebView");

                    if (readerManager.init && readerManager.moveToFront){
                        readerManager.moveToFront = false ;
                        readerManager.movePageBackToFront();
                        hideLoading();
                        readerManager.isReaderMoving = false ;
                    }else if (readerManager.init && readerManager.moveToBack){
                        readerManager.moveToBack = false ;
                        readerManager.movePageFrontToBack();
                        hideLoading();
                        readerManager.isReaderMoving = false ;
                    }else {
                        if(v.equals(readerManager.wvCenter)){
                            readerManager.wvCenter.invalidate();
                            readerManager.createLateralReaderPages("REFRESH");
                        }else if(readerManager.wvRight != null && v.equals(readerManager.wvRight)){
                            readerManager.wvRight.invalidate();
                            if(readerManager.wvLeft != null){
                                readerManager.refresLeftPage();
                            }else {
                                finishLoadPages(true);
                            }
                        }else if(v.equals(readerManager.wvLeft)){
                            readerManager.wvLeft.invalidate();
                            finishLoadPages(false);
                        }
                    }

                }catch (JSONException e){
                    Log.e(TAG,"Error in onReaderDidMoveToLocation:" + e.getMessage());
                }
            }
        });

        // Loading starts last, once every listener above is registered.
        readerManager.createReader();

    }

    /**
     * Shows a form page in a full-size dialog. JavaScript is on, and jsManager is exposed to the
     * page as AndroidManager, so the form can call back into the app, for example to report form
     * events. Link navigation is blocked and the page's console output is logged.
     */
    private void createSurveyDialog(String jsonForm) {

        CustomDialog cdd = new CustomDialog(activity,true);
        cdd.setTextTitle("");
        cdd.setColorParent(R.color.white);
        cdd.setTextOkButton(ReaderPagerActivity.this.getString(R.string.exit));
        cdd.setOnClickListenerOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cdd.dismiss();
            }
        });

        final WebView wv = new WebView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WebView.LayoutParams.MATCH_PARENT, WebView.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(10, 10, 10, 10);
        wv.setLayoutParams(params);

        final ProgressDialog pd = ProgressDialog.show(activity,"", activity.getString(R.string.info_loading_data),true);

        wv.addJavascriptInterface(jsManager, "AndroidManager");

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.w(TAG,"onConsoleMessage: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if(pd.isShowing() && pd != null){
                    pd.dismiss();
                }
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG,"URL clicked: " + url);

                return true;
            }
        });

        wv.getSettings().setJavaScriptEnabled(true);
        // The form HTML is loaded as raw UTF-8 text, so characters such as '#' and '%' are kept
        // as they are.
        wv.loadDataWithBaseURL(null, jsonForm, "text/html", "UTF-8", null);
        wv.setBackgroundColor(context.getResources().getColor(R.color.white));

        cdd.setContent(wv);
        cdd.show();
    }

    /**
     * The common entry point for jumping to a location. A null or empty message falls back to the
     * sync text, upper-cased in both cases. The pager is made INVISIBLE, which keeps its layout,
     * and stays hidden until finishLoadPages shows it again. The toast is shown only if it is not
     * already up.
     */
    public void readerMoveToLocation(JSONObject location,String message) {
        if (message != null && !message.equalsIgnoreCase("")){
            pDialog.setText(message .toUpperCase());
        }else{
            pDialog.setText(context.getString(R.string.info_sync_book).toUpperCase());
        }
        vp.setVisibility(View.INVISIBLE);
        if (!pDialog.isShowing()){
            pDialog.show();
        }
        readerManager.reloadReader(location);
    }

    /**
     * Uses reflection to replace ViewPager's private mScroller with a FixedSpeedScroller whose
     * duration is set to 1000. If the field is missing or cannot be set, the exception is
     * swallowed and the pager keeps its default scrolling.
     */
    private void changePagerSpeed(){
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(vp.getContext());
            scroller.setmDuration(1000);
            mScroller.set(vp, scroller);
        } catch (NoSuchFieldException|IllegalArgumentException|IllegalAccessException e) {
        }
    }

    /**
     * Makes the long-pressed page the current one, so that highlight calls from the popup act on
     * it, and shows the highlight popup above the fakeAction anchor. Returning false leaves the
     * long press unconsumed, so the page's own handling still runs.
     */
    View.OnLongClickListener longClickReader= new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            readerManager.actualWebView  = (ReaderWebView) v;
            jsManager.setWebView(readerManager.actualWebView);
            mQuickActionHighlight.showOnTop(findViewById(R.id.fakeAction));

            return false;
        }
    };

    /**
     * Toggles the header and footer when a finger lifts. Returning false passes the event on, so
     * the page can still scroll and select text.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP){
                toggleHeaderAndFooter();
            }
            return false;
        }
    };

    /**
     * Needs readerManager for page counts, so it runs after createManagers. It also sets the
     * loading view, which showLoading and hideLoading need.
     */
    private void loadUI(){

        loading = (ImageView) findViewById(R.id.loading);

        findViewById(R.id.headerBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        ((TextView)findViewById(R.id.headerTitle)).setText(book.getTitle());

        final ImageView textType = (ImageView) findViewById(R.id.textType);
        final ImageView bookmark = (ImageView) findViewById(R.id.bookmark);
        final ImageView infoButton = (ImageView)findViewById(R.id.infoBook);
        SeekBar seekBarPages = (SeekBar)findViewById(R.id.seekBarPages);
        LinearLayout indexLayout = (LinearLayout) findViewById(R.id.indexLayout);
        LinearLayout indexLayoutHL = (LinearLayout) findViewById(R.id.indexHighlightLayout);

        textType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the day and night buttons in the text popup to match the current mode
                // before the popup opens.
                if(!actionManager.isNightMode){
                    actionManager.setDayModeOn();
                    actionManager.setNightModeOff();
                }else{
                    actionManager.setDayModeOff();
                    actionManager.setNightModeOn();
                }

                findViewById(R.id.layoutTextType).setBackgroundColor(getResources().getColor(R.color.bg_screen));
                // Marks the edition's current font in the popup by comparing its name, ignoring
                // case, with the four supported families. Any other name leaves no font marked.
                if(edition.getFont_family().equalsIgnoreCase("Lato")){
                    actionManager.setBackgroundLatoOn();
                }else if(edition.getFont_family().equalsIgnoreCase("PTSerif")){
                    actionManager.setBackgroundPtSerifOn();
                }else if(edition.getFont_family().equalsIgnoreCase("NotoSerif")){
                    actionManager.setBackgroundNotoSerifOn();
                }else if(edition.getFont_family().equalsIgnoreCase("Quattrocento")){
                    actionManager.setBackgroundQuattrocentoOn();
                }

                mQuickActionSize.show(findViewById(R.id.layoutTextType));
                // Closing the popup clears the background that marked its anchor as active.
                mQuickActionSize.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        findViewById(R.id.layoutTextType).setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                });

            }
        });

        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the bookmark state. The icon flips at once, the page is told to
                // create or destroy the bookmark, and checkBookmarks then asks the page again so
                // both icons follow its answer.
                if ((v.getTag() != null && v.getTag().equals("active"))){
                    Log.d(TAG,"Destroy bookmark");
                    ((ImageView) v).setImageResource(R.drawable.reader_btn_bookmark_off);
                    v.setTag("inactive");
                    deleteBookmark();
                }else{
                    Log.d(TAG,"Create bookmark");
                    ((ImageView) v).setImageResource(R.drawable.reader_btn_bookmark_on);
                    v.setTag("active");
                    createBookmark();
                }
                checkBookmarks();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutInfo).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
            }
        });

        // The footer starts from the saved reading session's chapter and offset. The seek bar's
        // maximum is the page count minus one, so progress 0 to max maps to pages 1 to count. With
        // 250 pages the maximum is 249, and page 17 sits at progress 16.
        int actualReaderPage = readerManager.getActualReaderPage(edition.getReader_session().getChapterIndex(),edition.getReader_session().getStartOffset());
        ((TextView)findViewById(R.id.footerText)).setText(actualReaderPage + " / " + readerManager.getBookPages());
        ((TextView)findViewById(R.id.footerCap)).setText(edition.getChapters().get(edition.getReader_session().getChapterIndex()).getTitle());
        seekBarPages.setMax(readerManager.getBookPages()-1);
        seekBarPages.setProgress(actualReaderPage - 1);


        final Button footerProgress = (Button)findViewById(R.id.footerProgress);
        seekBarPages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int mProgress;


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A touch without a move reports no change, so the slider is read again.
                mProgress = seekBar.getProgress() + 1;
                footerProgress.setVisibility(View.GONE);
                footerProgress.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));

                // Picks the first chapter whose page range, from its minimum to its maximum page
                // inclusive, contains the chosen page.
                Chapters actualChapter = null;
                for (Chapters chapter: edition.getChapters()){
                    if (mProgress >= Chapters.getMinRangeChapter(chapter) && mProgress <= Chapters.getMaxRangeChapter(chapter)){
                        actualChapter = chapter;
                        break;
                    }
                }

                // The cast to double comes before the division, so the result is a fraction rather
                // than an integer 0. For a chapter starting at page 11 with 20 pages, releasing on
                // page 16 gives (16 − 11) / 20 = 0.25. Play order 3 then becomes chapter index 2.
                double percent = (double)(mProgress - Chapters.getMinRangeChapter(actualChapter))/actualChapter.getChapter_pages();

                int chapterIndex = actualChapter.getPlay_order() -1;
                double startOffset = percent ;
                double endOffset = percent ;
                JSONObject userLocation = new JSONObject();
                try {
                    userLocation.put("chapterIndex",chapterIndex);
                    userLocation.put("startOffset",startOffset);
                    userLocation.put("endOffset",endOffset);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating UserLocation: " + e.getMessage());
                }

                ((TextView)findViewById(R.id.footerText)).setText(readerManager.getActualReaderPage(chapterIndex,startOffset) + " / " + readerManager.getBookPages());
                ((TextView)findViewById(R.id.footerCap)).setText(edition.getChapters().get(chapterIndex).getTitle());

                readerMoveToLocation(userLocation,null);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                footerProgress.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
                footerProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // This also fires when the code sets the progress itself, as onPageLabelChange
                // does, so the bubble text follows every change and not only drags.
                mProgress = progresValue+1;
                Log.d(TAG,"Moving seek to page: " + mProgress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        footerProgress.setText(String.valueOf(mProgress));
                    }
                });
            }
        });


        // On a tablet the index panel takes 80% of the screen width and the highlight panel 70%,
        // with the result truncated by the int cast. A 1200-pixel screen gives 960 and 840 pixels.
        // On a phone both panels take the full width.
        if (Utils.isTableta(context)) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(Utils.getAnchoPantalla(context) * 0.8), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            indexLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParamsHL = new RelativeLayout.LayoutParams((int)(Utils.getAnchoPantalla(context) * 0.7), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParamsHL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            indexLayoutHL.setLayoutParams(layoutParamsHL);
        }else{
            int size = 1 ;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utils.getAnchoPantalla(context) * size,ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            indexLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParamsHL = new RelativeLayout.LayoutParams(Utils.getAnchoPantalla(context) * size,ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParamsHL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            indexLayoutHL.setLayoutParams(layoutParamsHL);
        }

        loadUILateralInfo();
        loadUILateralHL();


    }

    /**
     * Builds the three-tab info panel. The tab views are read from the tab strip's first child by
     * position, so the adapter must provide at least three tabs. The first tab starts out marked
     * as selected.
     */
    private void loadUILateralInfo(){
        infoTabs = (PagerSlidingTabStrip) findViewById(R.id.infoTabs);
        infoTabs.enableFixedTabs = true;
        infoPager = (NonSwipeableViewPager) findViewById(R.id.infoPager);
        infoAdapter = new ReaderInfoBookAdapter(getSupportFragmentManager(),context,api,edition, isOffline);
        infoPager.setOffscreenPageLimit(2);
        infoPager.setAdapter(infoAdapter);
        infoTabs.setViewPager(infoPager);
        infoAdapter.notifyDataSetChanged();

        LinearLayout tabs = (LinearLayout) infoTabs.getChildAt(0);
        final View tab1 = tabs.getChildAt(0);
        final View tab2 = tabs.getChildAt(1);
        final View tab3 = tabs.getChildAt(2);

        tab1.setBackgroundColor(getResources().getColor(R.color.white));

        infoTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each tab switch refreshes the adapter's pages, updates the panel title and marks
                // only the selected tab white.
                infoAdapter.notifyDataSetChanged();

                switch (position){
                    case 0:
                        ((TextView)findViewById(R.id.textInfoTitle)).setText(context.getString(R.string.index));
                        tab1.setBackgroundColor(getResources().getColor(R.color.white));
                        tab2.setBackgroundColor(getResources().getColor(R.color.bg_tab_reader_btn));
                        tab3.setBackgroundColor(getResources().getColor(R.color.bg_tab_reader_btn));
                        break;
                    case 1:
                        ((TextView)findViewById(R.id.textInfoTitle)).setText(context.getString(R.string.notes));
                        tab2.setBackgroundColor(getResources().getColor(R.color.white));
                        tab1.setBackgroundColor(getResources().getColor(R.color.bg_tab_reader_btn));
                        tab3.setBackgroundColor(getResources().getColor(R.color.bg_tab_reader_btn));
                        break;
                    case 2:
                        ((TextView)findViewById(R.id.textInfoTitle)).setText(context.getString(R.string.bookmarks));
                        tab3.setBackgroundColor(getResources().getColor(R.color.white));
                        tab1.setBackgroundColor(getResources().getColor(R.color.bg_tab_reader_btn));
                        tab2.setBackgroundColor(getResources().getColor(R.color.bg_tab_reader_btn));
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Both the close button and a tap on the panel's background go through
        // toggleHeaderAndFooter, which also hides the panel while it is visible.
        findViewById(R.id.infoExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderPagerActivity.this.toggleHeaderAndFooter();
            }
        });
        findViewById(R.id.indexParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderPagerActivity.this.toggleHeaderAndFooter();
            }
        });

    }

    /**
     * The blocked flag is a string compared with "true", ignoring case. A blocked chapter asks the
     * server whether the book can be redeemed. If not, the premium dialog appears; if so, the
     * exchange offer appears and reports back to this same listener. Any purchase result closes
     * the reader, and a successful one also sets restart so that onDestroy relaunches it.
     */
    private void checkChapterIsBlocked(Chapters actualChapter ){
        if(actualChapter.getBlocked().equalsIgnoreCase("true")){
            buyManager.canRedeemEdition(book.getId(), new BuyManager.BuyManagerListener() {
                @Override
                public void onCanRedeem(CanRedeem canRedeem) {
                    if (!canRedeem.getCan_redeem()){
                        dm.showPremiumDialog(activity,false);
                    }else{
                        buyManager.showExchangeBook(book.getId(), canRedeem,false, this);
                    }
                }

                @Override
                public void onBuyBookFinish(Boolean result) {
                    if (result){
                        restart = true ;
                        closeReader();
                    }else{
                        closeReader();
                    }
                }
            });
        }
    }


    /**
     * Wires the highlight side panel. Closing it in either way also resets the note-editing flag,
     * so the next highlight opens with the note button in its default state.
     */
    private void loadUILateralHL(){

        findViewById(R.id.highlightExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderPagerActivity.this.toggleHighlight();
                isEditNoteHL = false;
            }
        });
        findViewById(R.id.indexHighlightParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderPagerActivity.this.toggleHighlight();
                isEditNoteHL = false;
            }
        });
        findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes using the id and chapter index stored when the panel was filled, then
                // closes the panel.
                ReaderPagerActivity.this.deleteHL(hlClickedId,hlClicked.getChapter_index());
                toggleHighlight();
                isEditNoteHL = false;

            }
        });
        findViewById(R.id.note).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the note field marks the note as being edited and turns the button
                // into an update button. Returning false lets the field still take focus and place
                // the cursor.
                isEditNoteHL = true;
                ((Button)findViewById(R.id.buttonNote)).setText(context.getString(R.string.update_note));
                ((Button)findViewById(R.id.buttonNote)).setBackgroundColor(context.getResources().getColor(R.color.main_confirm));
                return false;
            }
        });

        findViewById(R.id.buttonNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText note = (EditText) findViewById(R.id.note);
                // If the field was not touched since the last press, the note is cleared and the
                // empty text is sent. Otherwise the typed text is sent and the button offers
                // deletion next. In both cases the keyboard is hidden and the editing flag is
                // reset before the update.
                if(!isEditNoteHL ){

                    note.setText("");
                    ((Button)findViewById(R.id.buttonNote)).setText(context.getString(R.string.create_note));
                    ((Button)findViewById(R.id.buttonNote)).setBackgroundColor(context.getResources().getColor(R.color.preview_color));
                }else{

                    ((Button)findViewById(R.id.buttonNote)).setText(context.getString(R.string.delete_note));
                    ((Button)findViewById(R.id.buttonNote)).setBackgroundColor(context.getResources().getColor(R.color.premium_color));
                }
                isEditNoteHL = false;

                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.note).getWindowToken(), 0);
                updateHL(hlClickedId,hlClicked.getChapter_index(),note.getText().toString());

            }
        });


    }

    /**
     * The share button is shown only for books with social actions enabled. Its listener is
     * replaced on each call, so it always shares the text passed most recently.
     */
    private void shareHighlight(final String text){

        if (book.isSocial_action_enabled()){
            findViewById(R.id.buttonShareHL).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.buttonShareHL).setVisibility(View.GONE);
        }
        findViewById(R.id.buttonShareHL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(text);
            }
        });

    }

    private void showShareDialog(String text){
        CustomDialog cdd = new CustomDialog(activity,false);
        cdd.setTextTitle(activity.getString(R.string.share));
        // The text is wrapped in single quotes and followed by a dash, so Call me becomes 'Call
        // me' - before the share link.
        cdd.setContent(ShareManager.createShareView(activity,cdd,"'" + text + "' - ",book.getShare_link(),"",book.getCover().getList()));
        cdd.show();
    }

    /**
     * Fills the panel for an existing highlight and stores it for the delete and note buttons.
     * fromText is true when the highlight was tapped on the page; in that case the main button
     * only closes the panel. Otherwise the main button jumps to the highlight's position.
     */
    public void setHighlightCLickedData(final Highlight hl, final boolean fromText){

        hlClickedId = hl.getId();
        hlClicked = hl ;

        ((TextView)findViewById(R.id.textHighlightTitle)).setText(hl.getTitle());
        ((TextView)findViewById(R.id.textHighlighted)).setText(hl.getText());
        ((EditText) findViewById(R.id.note)).setText(hl.getNote());

        findViewById(R.id.buttonNote).setVisibility(View.VISIBLE);

        // A highlight that already has a note offers deletion, and one with an empty note offers
        // creation.
        if (!hl.getNote().equalsIgnoreCase("")){
            ((Button)findViewById(R.id.buttonNote)).setText(context.getString(R.string.delete_note));
            ((Button)findViewById(R.id.buttonNote)).setBackgroundColor(context.getResources().getColor(R.color.premium_color));
        }else{
            ((Button)findViewById(R.id.buttonNote)).setText(context.getString(R.string.create_note));
            ((Button)findViewById(R.id.buttonNote)).setBackgroundColor(context.getResources().getColor(R.color.preview_color));
        }

        findViewById(R.id.buttonEndHL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fromText){
                    // The highlight's percent is used as both offsets. After the jump the panel
                    // closes and the header and footer are toggled.
                    int chapterIndex = hl.getChapter_index();
                    double startOffset = hl.getPercent();
                    double endOffset = hl.getPercent();
                    JSONObject userLocation = new JSONObject();
                    try {
                        userLocation.put("chapterIndex",chapterIndex);
                        userLocation.put("startOffset",startOffset);
                        userLocation.put("endOffset",endOffset);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error creating UserLocation: " + e.getMessage());
                    }

                    readerMoveToLocation(userLocation,null);
                    toggleHighlight();
                    toggleHeaderAndFooter();
                }else{
                    toggleHighlight();
                }

            }
        });

        ((Button)findViewById(R.id.buttonEndHL)).setText(context.getString(R.string.go_to_page));
        findViewById(R.id.buttonDelete).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.name)).setText(user.getName());
        Picasso.with(context).load(user.getAvatar()).into((ImageView)findViewById(R.id.imageProfile));

        shareHighlight(hl.getText());
    }

    /**
     * Prepares the panel for a new highlight from selected text. The chapter title comes from the
     * current page, the note button is hidden and the delete button is made INVISIBLE. The main
     * button creates the highlight with whatever note has been typed.
     */
    public void setCreateHL(final String text){
        ((TextView)findViewById(R.id.textHighlightTitle)).setText(edition.getChapters().get(readerManager.actualWebView.getChapterIndex()).getTitle());
        ((TextView)findViewById(R.id.textHighlighted)).setText(text);
        final EditText note = (EditText) findViewById(R.id.note);
        note.setText("");

        findViewById(R.id.buttonNote).setVisibility(View.GONE);

        findViewById(R.id.buttonEndHL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String textNote = note.getText().toString();
                createHL(textNote);

                note.setText("");
                toggleHighlight();
            }
        });

        ((Button)findViewById(R.id.buttonEndHL)).setText(context.getString(R.string.create));
        findViewById(R.id.buttonDelete).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.name)).setText(user.getName());
        Picasso.with(context).load(user.getAvatar()).into((ImageView)findViewById(R.id.imageProfile));

        shareHighlight(text);
    }

    public void createHL(String note){

        // The note is quoted as a JS string literal so user text cannot break out of it
        String funcToCall = "highlightsAPI.create(" + JSONObject.quote(note) + ")";

        jsManager.callJSFunction(funcToCall, null);
    }

    public void deleteHL(String highlightId, int chapterIndex){

        // The id is placed between single quotes and the index is left as a number. Id abc in
        // chapter 3 gives reader.dataSource.destroyHighlight('abc',3).
        String funcToCall = "reader.dataSource.destroyHighlight('" + highlightId + "'," + chapterIndex + ")";

        jsManager.callJSFunction(funcToCall, null);
    }

    public void updateHL(String highlightId, int chapterIndex, String note){

        // The note goes through JSONObject.quote here as well, so it arrives as one JavaScript
        // string argument after the id and chapter index.
        String funcToCall = "reader.dataSource.updateHighlightNote('" + highlightId + "'," + chapterIndex + "," + JSONObject.quote(note) + ")";

        jsManager.callJSFunction(funcToCall, null);
    }

    public void deleteBookmark(){
        String funcToCall = "reader.destroyBookmark";
        jsManager.callJSFunction(funcToCall, null);
    }

    public void deleteBookmarkByPercent(double percent,int chapterIndex){
        // The values are inlined as numbers. A percent of 0.25 in chapter 2 gives
        // reader.dataSource.destroyBookmarkByPercent(0.25,2).
        String funcToCall = "reader.dataSource.destroyBookmarkByPercent("+ percent+","+chapterIndex+")";
        jsManager.callJSFunction(funcToCall, null);
    }

    public void createBookmark(){
        String funcToCall = "reader.createBookmark";
        jsManager.callJSFunction(funcToCall, null);
    }

    private void checkBookmarks(){
        ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.GONE);

        String funcToCall = "reader.checkBookmarks";
        jsManager.callJSFunction(funcToCall, null);
    }

    private void checkPage(JSONObject location){
        // The location's JSON text is placed directly into the call as a JavaScript object literal
        // argument.
        String funcToCall = "reader.dataSource.getPageLabel("+ location+")";
        jsManager.callJSFunction(funcToCall, null);
    }


    /**
     * Flips the header and footer together, and also slides the info panel out whenever it is
     * showing.
     */
    public void toggleHeaderAndFooter() {

        if(findViewById(R.id.layoutReaderHeader).getVisibility() == View.VISIBLE){
            hideHeaderAndFooter();
        }else{
            showHeaderAndFooter();
        }

        if(findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE){
            findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            findViewById(R.id.layoutInfo).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
        }

    }

    private void hideHeaderAndFooter(){
        // INVISIBLE keeps the bars' space in the layout, so the page area does not resize. While
        // the page is bookmarked, the large icon takes over from the header icon.
        findViewById(R.id.layoutReaderHeader).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutReaderHeader).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));
        findViewById(R.id.layoutReaderFooter).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutReaderFooter).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));

        if (findViewById(R.id.bookmarkBig).getTag()!=null && findViewById(R.id.bookmarkBig).getTag().equals("active")){
            findViewById(R.id.bookmarkBig).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
            ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.VISIBLE);
        }else{
            ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.GONE);
        }

    }
    private void showHeaderAndFooter(){
        findViewById(R.id.layoutReaderHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutReaderHeader).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
        findViewById(R.id.layoutReaderFooter).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutReaderFooter).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));

        // With the header back in view, the large icon always hides. It fades out only when it had
        // been showing as active.
        if (findViewById(R.id.bookmarkBig).getTag()!=null && findViewById(R.id.bookmarkBig).getTag().equals("active")){
            ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.GONE);
            findViewById(R.id.bookmarkBig).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));
        }else{
            ((ImageView)findViewById(R.id.bookmarkBig)).setVisibility(View.GONE);
        }

    }

    /**
     * Slides the highlight panel in or out, based on whether it is currently VISIBLE.
     */
    public void toggleHighlight(){
        if (findViewById(R.id.layoutHighlight).getVisibility() == View.VISIBLE){
            findViewById(R.id.layoutHighlight).setVisibility(View.GONE);
            findViewById(R.id.layoutHighlight).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
        }else{
            findViewById(R.id.layoutHighlight).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutHighlight).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
        }
    }

    public List<ReaderWebView> getAllWebReaders(){

        // One entry per adapter position, in order. An entry is null where the adapter has no view
        // for that position, the same case the page-change handler checks for.
        List<ReaderWebView> allWebReaders = new ArrayList<ReaderWebView>(rpa.getCount());
        for(int i = 0; i < rpa.getCount(); i++){
            allWebReaders.add(((ReaderWebView)rpa.getView(i)));
        }

        return allWebReaders;
    }

    private void fakeTouch(View v) {
        // Sends a synthetic ACTION_UP at coordinates 0,0 to the view, with an event time 100 ms
        // after its down time.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+100, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the highlight panel first, then the info panel. Only when neither is open
        // does it show the exit dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK )
        {
            if (findViewById(R.id.layoutHighlight).getVisibility() == View.VISIBLE){
                findViewById(R.id.layoutHighlight).setVisibility(View.GONE);
                findViewById(R.id.layoutHighlight).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
                return true;
            }

            if (findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE){
                findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                findViewById(R.id.layoutInfo).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
                return true;
            }

            showExitDialog();
            return false;

        }
        return super.onKeyDown(keyCode, event);
    }
    private void showExitDialog(){
        final CustomDialog cd = new CustomDialog(activity,false);
        cd.setTextTitle(context.getString(R.string.exit).toUpperCase());
        cd.setContent(AppDialog.createOkView(activity,context.getString(R.string.info_exit_reader)));
        // Confirming dismisses the dialog and closes the reader. Closing through closeReader also
        // drops the saved edition state.
        cd.setOnClickListenerOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd.dismiss();
                closeReader();
            }
        });

        cd.show();
    }

    public void showLoading(){
        // Both of these need loadUI to have run, since that is where loading is assigned. The
        // visibility check avoids setting a value that is already in place.
        if (loading.getVisibility() != View.VISIBLE){
            loading.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading(){
        if (loading.getVisibility() != View.GONE){
            loading.setVisibility(View.GONE);
        }
    }

    public void closeReader(){
        // The flag is set before finish() so that onStop does not save the state again. Removing
        // the saved state stops a later launchRestore from reopening this session.
        closeReader = true;
        ReaderEditionState.removeEditionState(context);

        if (isOffline){
            dm.updateDownloadBackground(edition,true);
            finish();
        }else{
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to DownloadsManager first. For request 1000, a cancel closes the reader, and
        // RESULT_FIRST_USER closes it with restart set so that onDestroy relaunches it.
        dm.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000){
            if (resultCode == RESULT_CANCELED){
                closeReader();
            }else
            if (resultCode == RESULT_FIRST_USER){
                restart = true ;
                closeReader();
            }
        }
    }


    @Override
    protected void onPause() {
        // Pairs with onResume. The receiver registered there is unregistered here, and Android
        // throws IllegalArgumentException when unregistering a receiver that is not registered.
        // The sync service also stops and the banner timer is cancelled while the reader is in the
        // background.
        SuperActivityToast.cancelAllSuperActivityToasts();
        SyncService.stopService(getApplicationContext());
        unregisterReceiver(tr);
        if (adManager != null)
            adManager.cancelBannerTimer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From Android 8.0 on, a service started this way must use startForegroundService; earlier
        // versions use a plain startService. The logout receiver is registered again on every
        // resume.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), SyncService.class));
        } else {
            startService(new Intent(getApplicationContext(), SyncService.class));
        }
        registerReceiver(tr, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Saves the edition so that launchRestore can reopen it, unless closeReader has already
        // marked the reader as closing.
        api.onStop();
        if (!closeReader)
            ReaderEditionState.saveEditionState(context, edition);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ad resources are released and, if restart is set, a new copy of the reader is started,
        // before the activity itself is destroyed.
        api.onDestroy();
        if (book != null)
            eventManager.sendExitReaderEvent(String.valueOf(book.getId()));
        if(mInterstitialView != null)
            mInterstitialView.onDestroy();
        if (adManager != null) {
            adManager.destroyBanner();
            adManager.destroyInterstitial();
            adManager.cancelBannerTimer();
        }
        if(restart) {
            restart();
        }
        super.onDestroy();
    }

    private void restart(){
        // The original intent is reused, so the new activity gets the same DOWNLOADED and restore
        // extras. The flag is cleared before the new activity starts.
        Intent intent = getIntent();
        restart = false ;
        startActivity(intent);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Key-up events also go to the interstitial view when one exists, so it can react to keys
        // while it is showing.
        if(mInterstitialView != null)
            mInterstitialView.handleKeyUpEvent(keyCode, event);

        return super.onKeyUp(keyCode, event);
    }

    public SyncPetitionManager getSyncPetitionManager() {
        return syncPetitionManager;
    }

    public void setSyncPetitionManager(SyncPetitionManager syncPetitionManager) {
        this.syncPetitionManager = syncPetitionManager;
    }

    /**
     * Reacts to the logout broadcast registered in onResume by dismissing the loading toast and
     * offering to reconnect. On success the ad objects are released and the set-up in onCreate
     * runs again, reloading the book, user and edition. On failure the reader closes and the user
     * is logged out.
     */
    TraceReceiver tr = new TraceReceiver() {

    @Override
    protected void onAuthNeeded() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
            @Override
            public void onReconnectSuccess() {
                if (adManager != null) {
                    adManager.destroyBanner();
                    adManager.destroyInterstitial();
                    adManager.cancelBannerTimer();
                    adManager = null;
                }
                onCreate();
            }

            @Override
            public void onReconnectError() {
                closeReader();
                reconnectManager.logout();
            }
        });

        }
    };

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Removes every item from any action mode that does start, so it shows no entries.
        Menu menu = mode.getMenu();
        menu.clear();
        super.onActionModeStarted(mode);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // Both overloads hand back the no-op action mode from dummyActionMode instead of starting
        // a real one.
        return dummyActionMode();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return dummyActionMode();
    }

    /**
     * Rather than returning NULL or ActionMode for this
     * we will return an anonymous class.
     * @return ActionMode
     */
    public ActionMode dummyActionMode(){
        // Every setter does nothing and every getter returns null, so a caller gets an action mode
        // with no menu, title or view.
        return new ActionMode() {
            @Override
            public void setTitle(CharSequence title) {

            }
            @Override
            public void setTitle(int resId) {

            }
            @Override
            public void setSubtitle(CharSequence subtitle) {

            }
            @Override
            public void setSubtitle(int resId) {

            }
            @Override
            public void setCustomView(View view) {

            }
            @Override
            public void invalidate() {

            }
            @Override
            public void finish() {

            }

            @Override
            public Menu getMenu() {
                return null;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public CharSequence getSubtitle() {
                return null;
            }

            @Override
            public View getCustomView() {
                return null;
            }

            @Override
            public MenuInflater getMenuInflater() {
                return null;
            }
        };
    }

}
