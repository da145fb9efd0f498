/*
 * Shows the detail screen for one book. The current book and the list around it come from the
 * application object, not from the launching intent, so callers must set both first. On phones the
 * details sit in a swipeable pager over that list, and each selected page replaces the shared
 * `book` field and the application's book; on tablets setTabletData and setCommonData fill a
 * single layout. The private onCreate reads the user, wires the comment, favorite and library
 * dialogs, checks download state, fills the views and starts ads for non-premium users. A receiver
 * registered in onResume and removed in onPause reruns that setup after a successful reconnect.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.AuthorsInfo;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Categories;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.JazzyDetailBookAdapter;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.dialogs.AdultContentDialog;
import com.fenteno.androidapp.dialogs.CommentsDialog;
import com.fenteno.androidapp.dialogs.FavoriteDialog;
import com.fenteno.androidapp.dialogs.LibrariesDialog;
import com.fenteno.androidapp.firebase.FirebaseEvents;
import com.fenteno.androidapp.jazzyviewpager.JazzyViewPager;
import com.fenteno.androidapp.manager.AdManager;
import com.fenteno.androidapp.manager.DownloadsManager;
import com.fenteno.androidapp.manager.EventManager;
import com.fenteno.androidapp.manager.GoToReaderManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.manager.ShareManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.service.SyncService;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;
import com.fenteno.androidapp.views.ScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen state lives in fields that the private onCreate fills; that method can run again on the
 * same instance after a reconnect, so the fields must tolerate being reassigned.
 */
public class BookDetailActivity extends AppCompatActivity {

    private static final String TAG = "BookDetailActivity";

    private static final String SCREEN_STATS = "BookDetail";

    /**
     * Both references point at this instance so that anonymous listeners, where `this` means the
     * listener, can still reach the activity.
     */
    private Activity activity = this;

    private Context context = this;
    /**
     * The book on screen. Page changes and edition fetches replace it, and most click handlers
     * read it at tap time rather than capturing it, so they act on the current book.
     */
    private Book book;
    /**
     * Books the pager pages through. setDataEditionInfo edits this list in place at
     * initialPosition, and refreshCover pairs its indexes with the adapter's views.
     */
    private List<Book> listBook;
    private User user;
    /**
     * Chooses the downloaded or download icon and button text, and picks the delete branch in
     * downloadBook. isDownloaded sets it asynchronously, and the download and delete callbacks
     * update it.
     */
    private boolean isDownload = false;
    /**
     * When true, onCreate skips setData and initAds; the screen is filled only once getEditionInfo
     * returns the full edition.
     */
    private boolean isDeepLink = false;

    private DownloadsManager downloadsManager;

    private FavoriteDialog favoriteDialog;
    private LibrariesDialog librariesDialog;
    private CommentsDialog commentsDialog;

    private TextView textComments;
    private ScaleImageView imageCover;
    private TextView license;
    private ImageView imagePlay;

    private List<Categories> listCategories;

    private JazzyViewPager viewPager;
    private JazzyDetailBookAdapter bookAdapter;
    /**
     * Index in listBook of the page shown on phones. It starts at the current book's position,
     * follows page selections, and tells setDataEditionInfo which entry to replace; on tablets it
     * stays at its default of 0.
     */
    int initialPosition;

    private ApiClient24Symbols api;

    private AppApplication application;

    private EventManager eventManager;

    /**
     * Shared-element transition name used by the launch overload that animates a view into this
     * screen.
     */
    public static final String EXTRA_IMAGE = "cover";
    /**
     * Used as both the extra key and its value; onCreate only checks that a string is present
     * under the key.
     */
    public static final String DEEP_LINKING = "DEEP_LINKING";

    /**
     * Built in onCreate before the receiver can fire, because onAuthNeeded uses it to show the
     * reconnect dialog.
     */
    ReconnectManager reconnectManager;

    //-------------------------------------------------------------------------------//
    //------------------------------------AD-----------------------------------------//

    AdManager adManager;

    /**
     * Assigned only by loadBanner, so onDestroy and onKeyUp null-check it before use.
     */
    SASBannerView mBannerView;

    /**
     * Assigned only by loadInsertialAd; the same null checks apply.
     */
    SASInterstitialView mInterstitialView;
    SASAdView.AdResponseHandler interstitialResponseHandler;

    /**
     * 1000 * 60 ms is one minute hidden and 1000 * 20 ms is twenty seconds shown, giving an
     * 80-second show-and-hide cycle.
     */
    private static final long HIDE_TIME = 1000 * 60;
    private static final long SHOW_TIME = 1000 * 20;

    /**
     * The scheduling helpers queue tasks on these timers; cancelBannerTimer cancels the tasks but
     * leaves the timers themselves running.
     */
    private Timer timerShow;
    private Timer timerHide;

    private TimerTask timerTaskShow;
    private TimerTask timerTaskHide;

    //-------------------------------------------------------------------------------//

    public static void launch(Activity activity) {
        // Passes no extras, so the screen shows whatever book and list the application object
        // currently holds; if either is null, onCreate shows an error toast and finishes.
        Intent intent = new Intent(activity, BookDetailActivity.class);
        activity.startActivity(intent);
    }

    public static void launch(Activity activity, View transitionView) {
        Intent intent = new Intent(activity, BookDetailActivity.class);
        // The transition view and the detail cover must share the EXTRA_IMAGE name for the cover
        // to animate between screens.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, EXTRA_IMAGE);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    public static void launchRandom(Context context) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        // The extra only makes onCreate use the shake animation; the book itself still comes from
        // the application object.
        intent.putExtra("RANDOM", "RANDOM");
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that is not
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchDeepLinking(Context context) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        // onCreate sees this extra, refetches the edition and waits for its result before filling
        // the screen.
        intent.putExtra(DEEP_LINKING, DEEP_LINKING);
        context.startActivity(intent);
    }

    public static void launchRestore(Context context) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        // onCreate reads this flag and immediately opens the reader in restore mode on top of this
        // screen.
        intent.putExtra("ReaderEditionState", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework call stays here while the real setup lives in the private overload, so a
        // reconnect can rerun setup without calling super.onCreate a second time.
        super.onCreate(savedInstanceState);

        onCreate();
    }

    /**
     * Order matters here: user and API client first, intent extras next, then the content view,
     * and only after that the views that findViewById needs. Dialogs must exist before setData,
     * because setCommonData and setEvents use them.
     */
    private void onCreate() {
        application = (AppApplication) getApplication();
        book = application.getBook();
        listBook = application.getListBook();

        // `user` must be set before the premium checks below and before setData reads the user's
        // id.
        refreshUser();

        api = new ApiClient24Symbols(getApplicationContext());
        eventManager = new EventManager(context);

        // getString returns null when the extra is absent, so only intents built by
        // launchDeepLinking take this branch.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(DEEP_LINKING) != null) {
            isDeepLink = true;
            overridePendingTransition(R.anim.bounce, R.anim.bounce);
            getEditionInfo();
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getString("RANDOM") != null) {
            overridePendingTransition(R.anim.shake, R.anim.shake);
        }

        // getBoolean returns false when the key is missing, so only launchRestore intents reach
        // the reader here.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("ReaderEditionState")) {
            // On a fresh instance isDownload is still false here, because isDownloaded has not
            // reported yet.
            ReaderPagerActivity.launchRestore(activity, isDownload);
        }

        reconnectManager = new ReconnectManager(activity);
        // Must come before setCommonActionBar and overrideFonts, which both look up views in this
        // layout.
        setContentView(R.layout.activity_book);

        setCommonActionBar(context.getString(R.string.sinopsis));

        Utils.overrideFonts(context, activity.findViewById(android.R.id.content));

        // Asynchronous; the category tags appear only when a result arrives and
        // createCategoriesBlocks runs.
        loadCategories();

        // onCheckComments writes the new count into the tablet's header field, or on phones into
        // the page view at initialPosition, and then reloads that page's comments.
        commentsDialog = new CommentsDialog(activity, new CommentsDialog.CommentsListener() {

            @Override
            public void onCommentSended() {
                ToastManager.showInfoMessageSuperToast(activity, activity.getString(R.string.info_comment_sent));
            }

            @Override
            public void onCheckComments(Book book, String cantidad) {
                // textComments is only assigned in setCommonData, which runs on the tablet path,
                // so phones must look the view up inside the pager page instead.
                if (Utils.isTableta(context)) {
                    textComments.setText(cantidad);
                } else {
                    View view = bookAdapter.getView(initialPosition);
                    TextView textComments = (TextView) view.findViewById(R.id.textDetailComments);
                    textComments.setText(cantidad);

                    bookAdapter.loadComments(book);
                }
            }
        });

        // Both callbacks are left empty because the click handlers already switch the like icons
        // before calling the dialog.
        favoriteDialog = new FavoriteDialog(activity, new FavoriteDialog.FavoriteListener() {

            @Override
            public void onFavoriteCreated() {

            }

            @Override
            public void onFavoriteDeleted() {

            }
        });

        librariesDialog = new LibrariesDialog(activity, null);

        // Both must be present; without them there is nothing to show, so the screen reports an
        // error and closes.
        if (book != null && listBook != null) {
            if (activity != null)
                downloadsManager = DownloadsManager.getSharedInstance(activity);

            // Premium users, users with an active promotion and users who cannot become premium
            // get a real download check, whose callback also refreshes the action bar. Everyone
            // else gets the action bar drawn straight away with isDownload unchanged.
            if (user.isUserPremium() || user.isPromotionActive() || !user.can_be_premium()) {
                isDownloaded(book.getId());
            } else {
                setActionBar();
            }

            // Deep links defer setData to the edition callback and skip initAds in this run.
            if (!isDeepLink) {
                setData();
                initAds();
            }

        } else {
            ToastManager.showErrorMessageSuperToast(activity, getString(R.string.error_common));
            finish();
        }
    }

    /**
     * Requests the full edition record for the current book using the user's auth token. Results
     * can come from the local database callback and from the server callback, and each usable list
     * rebuilds the screen through setDataEditionInfo; server errors are ignored.
     */
    private void getEditionInfo() {
        String apiPath = Constants.getBaseUrl() + "/edition/" + book.getId() + "/detail.json?auth_token=" + application.getMyUser().getAuth_token();
        api.getListaEditionByUrl(apiPath, new ApiClient24Symbols.ApiClient24SymbolsListener() {

            @Override
            public void onDatabaseFinish(List<?> lista) {
                if (Utils.checkLista(lista))
                    setDataEditionInfo(lista);
            }

            @Override
            public void onServerFinish(List<?> lista) {
                // A server result whose first element is a Boolean is not an edition list, so it
                // is skipped instead of failing the cast in setDataEditionInfo.
                if (Utils.checkLista(lista) && !(lista.get(0) instanceof Boolean))
                    setDataEditionInfo(lista);
            }

            @Override
            public void onServerError(SymbolsError error) {
            }
        });
    }

    /**
     * Takes the first element as the Edition and makes its book current in the field, the
     * application and the list. Example: list [A, B, C] with initialPosition 1 becomes [A, B', C],
     * after which setData redraws.
     */
    private void setDataEditionInfo(List<?> lista) {
        Edition book_caracteristicas = (Edition) lista.get(0);
        book = book_caracteristicas.getBook();
        application.setBook(book);
        listBook.remove(initialPosition);
        listBook.add(initialPosition, book);
        setData();
    }

    /**
     * Unlike the download check in onCreate, this test ignores can_be_premium, so only premium
     * status or an active promotion suppresses the banner.
     */
    private void initAds() {
        if (!user.isUserPremium() && !user.isPromotionActive()) {

            LinearLayout bannerHolder = findViewById(R.id.bannerFBLayout);

            adManager = new AdManager(this, bannerHolder);
            adManager.loadBanner();

        }
    }

    /**
     * Called again after the birthday dialog, so that adult checks see the updated birth year.
     */
    public void refreshUser() {
        user = application.getMyUser();
    }

    /**
     * Redraws covers after the user's adult status may have changed, so blur is applied or
     * removed. On phones it pairs the i-th adapter view with listBook's i-th book, so the two must
     * stay in the same order.
     */
    public void refreshCover() {
        if (Utils.isTableta(context)) {
            setImageCover(imageCover, book);
        } else {
            ArrayList<View> listViews = bookAdapter.getViews();

            for (int i = 0; i < listViews.size(); i++) {
                ImageView cover = (ImageView) listViews.get(i).findViewById(R.id.cover);
                if (cover != null) {
                    Book book = listBook.get(i);
                    setImageCover(cover, book);
                }
            }
        }
    }

    /**
     * The banner starts hidden and becomes visible only after a load succeeds; a failure keeps it
     * hidden. Tablets and phones request different placements.
     */
    private void loadBanner() {

        mBannerView = findViewById(R.id.banner);
        mBannerView.setVisibility(View.GONE);

        SASAdView.AdResponseHandler bannerLoadListener = new SASAdView.AdResponseHandler() {
            @Override
            public void adLoadingCompleted(SASAdElement adElement) {
                // Ad callbacks go through showBanner and hideBanner, which post the visibility
                // change to the UI thread.
                BookDetailActivity.this.showBanner();
            }

            @Override
            public void adLoadingFailed(Exception e) {
                BookDetailActivity.this.hideBanner();
            }
        };

        if (Utils.isTableta(context)) {
            mBannerView.loadAd(57132, "429390", 24187, true, "", bannerLoadListener);
        } else {
            mBannerView.loadAd(57134, "429394", 24079, true, "", bannerLoadListener);
        }

    }

    /**
     * Creates the interstitial view with a white rotating loader and requests an ad for the device
     * type. The state and load listeners only write to the log.
     */
    private void loadInsertialAd() {

        mInterstitialView = new SASInterstitialView(this);

        SASRotatingImageLoader loader = new SASRotatingImageLoader(this);
        loader.setBackgroundColor(Color.WHITE);
        mInterstitialView.setLoaderView(loader);

        mInterstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
            @Override
            public void onStateChanged(SASAdView.StateChangeEvent event) {
                // MRAID state of the interstitial
                switch (event.getType()) {
                    case 0:
                        Log.i(TAG, "Interstitial MRAID state : EXPANDED");
                        break;
                    case 1:
                        Log.i(TAG, "Interstitial MRAID state : DEFAULT");
                        break;
                    case 2:
                        Log.i(TAG, "Interstitial MRAID state : HIDDEN");
                        break;
                }
            }
        });

        interstitialResponseHandler = new SASAdView.AdResponseHandler() {
            @Override
            public void adLoadingCompleted(SASAdElement adElement) {
                Log.i(TAG, "Interstitial loading completed");
            }

            @Override
            public void adLoadingFailed(Exception e) {
                Log.i(TAG, "Interstitial loading failed: " + e.getMessage());
            }
        };

        if (Utils.isTableta(context)) {
            mInterstitialView.loadAd(57132, "429391", 24188, true, "", interstitialResponseHandler);
        } else {
            mInterstitialView.loadAd(57134, "429395", 24080, true, "", interstitialResponseHandler);
        }

    }

    /**
     * Sets the upper-cased title and the back button. Phones get a square download icon at the
     * right edge; tablets hide that icon and use the larger download button.
     */
    private void setCommonActionBar(String title) {
        final TextView mTxtTitle = (TextView) findViewById(R.id.textTitle);
        mTxtTitle.setText(title.toUpperCase());

        if (!Utils.isTableta(context)) {
            final ImageView imageView = (ImageView) findViewById(R.id.iconDownload);
            // getDimension returns pixels as a float; the int cast truncates any fraction.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.iconBigHeight), (int) context.getResources().getDimension(R.dimen.iconBigHeight));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageView.setLayoutParams(layoutParams);

            if (isDownload) {
                imageView.setImageResource(R.drawable.title_bar_btn_downloaded);
            } else {
                imageView.setImageResource(R.drawable.book_btn_download);
            }

            findViewById(R.id.iconDownload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadBook();
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the title bar layout does not
            // shift.
            findViewById(R.id.iconDownload).setVisibility(View.INVISIBLE);
            setDownloadButton();
        }

        findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * Redraws only the download control for the current isDownload value, leaving the title and
     * back button alone. The isDownloaded and delete callbacks use it to refresh the icon.
     */
    private void setActionBar() {
        if (!Utils.isTableta(context)) {
            final ImageView imageView = (ImageView) findViewById(R.id.iconDownload);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.iconBigHeight), (int) context.getResources().getDimension(R.dimen.iconBigHeight));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageView.setLayoutParams(layoutParams);

            if (isDownload) {
                imageView.setImageResource(R.drawable.title_bar_btn_downloaded);
            } else {
                imageView.setImageResource(R.drawable.book_btn_download);
            }

            findViewById(R.id.iconDownload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadBook();
                }
            });
        } else {
            findViewById(R.id.iconDownload).setVisibility(View.INVISIBLE);
            setDownloadButton();
        }
    }


    /**
     * Rebuilds all book content before the framework call. An activity only receives this callback
     * for changes its manifest declares it handles.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setData();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Requests the category catalogue in the device language, for example "en"; results from
     * either source go to setCategoriesData.
     */
    protected void loadCategories() {
        User myUser = application.getMyUser();
        String apiPath = Constants.getBaseUrl() + "/categories.json?auth_token=" + myUser.getAuth_token() + "&locale=" + Locale.getDefault().getLanguage();
        api.getListaCategoriesByUrl(apiPath, new ApiClient24Symbols.ApiClient24SymbolsListener() {

            @Override
            public void onDatabaseFinish(List<?> lista) {
                if (Utils.checkLista(lista))
                    setCategoriesData(lista);
            }

            @Override
            public void onServerFinish(List<?> lista) {
                if (Utils.checkLista(lista) && !(lista.get(0) instanceof Boolean))
                    setCategoriesData(lista);
            }

            @Override
            public void onServerError(SymbolsError error) {
            }
        });
    }

    /**
     * The first element wraps the catalogue; its categories list is what createCategoriesBlocks
     * matches against.
     */
    protected void setCategoriesData(List<?> lista) {
        Categories cates = (Categories) lista.get(0);
        listCategories = cates.getItems().getCategories();

        createCategoriesBlocks();
    }

    /**
     * Fills the views for the current book on either layout and sends the open-detail event. On
     * tablets a missing ISBN is taken to mean an incomplete record, so the full edition is also
     * fetched.
     */
    private void setData() {
        if (Utils.isTableta(context)) {
            if (book.getIsbn() == null) {
                getEditionInfo();
            }
            setTabletData();

            eventManager.sendOpenDetailEvent(String.valueOf(book.getId()));
        } else {
            setMobileData();

            eventManager.sendOpenDetailEvent(String.valueOf(book.getId()));
        }

        //Register event
        FirebaseEvents firebaseEvents = new FirebaseEvents(context);
        Bundle params = new Bundle();
        params.putString("user_id", String.valueOf(user.getId()));
        params.putString("book_id", String.valueOf(book.getId()));
        params.putString("category", book.getCategories() != null ? book.getCategories().toString() : "");
        params.putString("publisher", book.getPublisher() != null ? book.getPublisher().getName() : "");
        firebaseEvents.sendEvent("book", params);
    }

    /**
     * Runs only when both the catalogue and the book's category ids are non-empty. It clears the
     * tag row first, so repeated calls do not duplicate tags.
     */
    private void createCategoriesBlocks() {
        if (Utils.checkLista(listCategories) && book.getCategories() != null && !(book.getCategories().isEmpty())) {
            LinearLayout mLinearContainer = (LinearLayout) findViewById(R.id.tagContainer);

            HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalTagView);
            scrollView.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(activity);

            mLinearContainer.removeAllViews();

            // For each category id on the book, a linear search finds the matching catalogue
            // entry; ids with no match produce no tag.
            for (int i = 0; i < book.getCategories().size(); i++) {
                Categories categories = null;
                for (Categories item : listCategories) {
                    if (book.getCategories().get(i).equals(item.getId())) {
                        categories = item;
                        break;
                    }
                }

                if (categories != null) {
                    View view = inflater.inflate(R.layout.row_categories_detail_book, null);
                    // The tag is the position in the book's own category list, so it counts
                    // unmatched ids as well.
                    view.setTag(i);
                    TextView mTxtText = (TextView) view.findViewById(R.id.text);

                    // The lambda needs an effectively final copy, because `categories` is
                    // reassigned on every pass of the loop.
                    final Categories finalCategories = categories;
                    view.setOnClickListener((v) ->
                            //Pass selected category to CategoryActivity
                            CategoryActivity.launch(context,
                                    finalCategories.getName(),
                                    finalCategories.getCategory_path(),
                                    finalCategories.getName(),
                                    finalCategories.getImage()));
                    mTxtText.setText(categories.getName());

                    mLinearContainer.addView(view);
                }
            }
        }
    }

    /**
     * Fills the tablet layout: action visibility, like, library, share and comment handlers,
     * counters, title, authors, publisher, length, availability, the possibly truncated
     * description and the cover. It also assigns imageCover, textComments and license, which later
     * code depends on.
     */
    private void setCommonData() {
        if (book.isSocial_action_enabled()) {
            findViewById(R.id.layoutActionShare).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutActionShare).setVisibility(View.GONE);
        }

        //Toggle favorite
        View.OnClickListener clickLike = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image's tag records the like state. A null tag counts as not liked, so the
                // first tap creates a favorite.
                if ((findViewById(R.id.imageActionLike).getTag() != null) && (findViewById(R.id.imageActionLike).getTag().equals("active"))) {
                    Log.d(TAG, "Delete Favorite");
                    // Tablets show an off icon when a book is not liked; phones reuse the on icon
                    // for that state and use the red icon for liked.
                    if (Utils.isTableta(context)) {
                        ((ImageView) findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_off);
                    } else {
                        ((ImageView) findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
                    }

                    ((ImageView) findViewById(R.id.imageLike)).setImageResource(R.drawable.icon_like_off);
                    ((ImageView) findViewById(R.id.imageActionLike)).setTag("inactive");

                    // Uses the application's book, which onCreate, setDataEditionInfo and
                    // onPageSeleted keep equal to the field.
                    favoriteDialog.sendUnlike(AppApplication.getApplication(activity).getBook());
                } else {
                    Log.d(TAG, "Create Favorite");
                    if (Utils.isTableta(context)) {
                        ((ImageView) findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
                    } else {
                        ((ImageView) findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_red);
                    }

                    ((ImageView) findViewById(R.id.imageLike)).setImageResource(R.drawable.icon_like_on);
                    ((ImageView) findViewById(R.id.imageActionLike)).setTag("active");

                    favoriteDialog.sendLike(AppApplication.getApplication(activity).getBook());
                }
            }
        };

        //Add book to a library
        View.OnClickListener clickLibrary = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                librariesDialog.addBookToLibrary(String.valueOf(book.getId()));
            }
        };

        //Share book
        View.OnClickListener clickShare = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog customDialog = new CustomDialog(activity, false);
                customDialog.setTextTitle(context.getString(R.string.share));
                // The share text has a fixed prefix plus the title; book.getCover() must not be
                // null at tap time.
                customDialog.setContent(ShareManager.createShareView(activity, customDialog, "#NowReading - " + book.getTitle() + " - ", book.getShare_link(), "", book.getCover().getList()));
                customDialog.show();
            }
        };

        //Show comments
        View.OnClickListener clickComments = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentsDialog.showComments(AppApplication.getApplication(activity).getBook());
            }
        };

        // Each action is wired on both its layout and its icon, so a tap on either triggers it.
        findViewById(R.id.layoutCommentsHeader).setOnClickListener(clickComments);
        findViewById(R.id.layoutActionAdd).setOnClickListener(clickLibrary);
        findViewById(R.id.imageAdd).setOnClickListener(clickLibrary);

        findViewById(R.id.layoutActionLikes).setOnClickListener(clickLike);
        findViewById(R.id.imageActionLike).setOnClickListener(clickLike);
        findViewById(R.id.layoutActionShare).setOnClickListener(clickShare);
        findViewById(R.id.imageShare).setOnClickListener(clickShare);

        //Like
        TextView txtLike = (TextView) findViewById(R.id.textDetailLike);

        //Read
        TextView txtRead = (TextView) findViewById(R.id.textDetailRead);

        //Comments
        textComments = (TextView) findViewById(R.id.textDetailComments);

        // Counts go through Utils for display formatting rather than being shown as raw numbers.
        txtLike.setText(Utils.getStringFormatValue(book.getLikes()));
        txtRead.setText(Utils.getStringFormatValue(book.getReads()));
        textComments.setText(Utils.getStringFormatValue(book.getComments()));

        imageCover = (ScaleImageView) findViewById(R.id.cover);

        TextView mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtTitle.setTypeface(Utils.FONT_BOLD);
        TextView mTxtAuthor = (TextView) findViewById(R.id.author);

        LinearLayout mLinearAuthors = (LinearLayout) findViewById(R.id.authorsLayout);
        TextView mTxtEditorial = (TextView) findViewById(R.id.editorial);
        TextView mTxtEditorialName = (TextView) findViewById(R.id.editorialName);
        final TextView mTxtDescription = (TextView) findViewById(R.id.textDescription);
        final TextView mTxtReadMore = (TextView) findViewById(R.id.textReadMore);
        final TextView mTxtLength = (TextView) findViewById(R.id.textLenght);
        final TextView mTxtAvailability = (TextView) findViewById(R.id.textAvailability);

        RelativeLayout mCommentsContainer = (RelativeLayout) findViewById(R.id.commentsContainer);

        license = (TextView) findViewById(R.id.textLicense);
        imagePlay = (ImageView) findViewById(R.id.imagePlay);

        // Audiobooks swap the license label for a play icon; other books show the label.
        if (book.isAudioBook()) {
            license.setVisibility(View.GONE);
            imagePlay.setVisibility(View.VISIBLE);
        } else {
            license.setVisibility(View.VISIBLE);
            imagePlay.setVisibility(View.GONE);
        }

        mTxtTitle.setText(book.getTitle());
        mTxtAuthor.setText(getString(R.string.author) + ": ");

        // Adds one underlined, clickable view per author that opens that contributor's page. Every
        // name except the last gets a trailing comma; with three authors the views read "A, ", "B,
        // ", "C".
        if (book.getAuthors_info() != null) {
            for (int i = 0; i < book.getAuthors_info().size(); i++) {
                final AuthorsInfo authorInfo = (AuthorsInfo) book.getAuthors_info().get(i);

                final TextView authorView = (TextView) LayoutInflater.from(this).inflate(R.layout.author_item, null);

                String authorName = authorInfo.getName();

                //If more the one
                if (i < (book.getAuthors_info().size() - 1)) {
                    authorName += ", ";
                }

                SpannableString authorName2 = new SpannableString(authorName);
                // The underline spans the whole string, including the appended comma and space.
                authorName2.setSpan(new UnderlineSpan(), 0, authorName2.length(), 0);
                authorView.setText(authorName2);
                authorView.setTextColor(ContextCompat.getColor(this, R.color.blue_twitter_soft));

                authorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContributorDetailActivity.launch(activity, authorInfo.getId());
                    }
                });

                mLinearAuthors.addView(authorView);
            }
        }

        // The publisher name gets the same underlined link style and opens the publisher's page;
        // with no publisher, both labels keep their layout text.
        if (book.getPublisher() != null) {
            mTxtEditorial.setText(getString(R.string.editorial) + ": ");
            SpannableString authorNamer = new SpannableString(book.getPublisher().getName());
            authorNamer.setSpan(new UnderlineSpan(), 0, authorNamer.length(), 0);
            mTxtEditorialName.setText(authorNamer);
            mTxtEditorialName.setTextColor(ContextCompat.getColor(context, R.color.blue_twitter_soft));

            mTxtEditorialName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PublisherDetailActivity.launch(activity, book.getPublisher().getId());
                }
            });
        }

        // The page count is a string and is shown only when non-empty.
        if (!StringUtils.isEmpty(book.getNumber_pages())) {
            mTxtLength.setText(context.getString(R.string.num_pages) + " " + book.getNumber_pages() + " " + context.getString(R.string.pages));
        }

        // The date is multiplied by 1000, so it is stored in seconds; values of 0 or less leave
        // the label unchanged.
        if (book.getReal_publishing_date() > 0) {
            mTxtAvailability.setText(context.getString(R.string.available_since) + " " + Utils.millisToStringDate(book.getReal_publishing_date() * 1000));
        }

        // The full text is kept so that the read-more tap can restore it after truncation.
        final String descripcion = book.getDescription();
        // A word count, because it is compared with the number of space-separated words; 0 or less
        // means no truncation.
        int textLength = book.getSummary_max_length();

        if (textLength > 0) {

            // Splitting on single spaces means consecutive spaces yield empty words, which count
            // toward the limit.
            String[] words = book.getDescription().split(" ");

            if (words.length > textLength) {

                // The cut falls just before word number textLength (zero-based), at the sum of the
                // earlier words' lengths plus their spaces. Example: "a b c d e" with a limit of
                // 3 gives words[3] = "d" at index 6, so the text shows "a b c ...".
                int index = 0;
                for (int i = 0; i < textLength; i++) {
                    index += words[i].length() + 1;
                }

                // Because words.length exceeds textLength, index stays within the description's
                // length, so substring cannot run past the end.
                String parcialDescription = book.getDescription().substring(0, index) + "...";

                mTxtReadMore.setVisibility(View.VISIBLE);

                mTxtDescription.setText(parcialDescription);
            } else {

                mTxtReadMore.setVisibility(View.GONE);

                mTxtDescription.setText(descripcion);
            }

        } else {
            mTxtReadMore.setVisibility(View.GONE);

            mTxtDescription.setText(descripcion);
        }

        // Wired even when the link is hidden. A tap logs the event, hides the link and shows the
        // full text.
        mTxtReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventManager.sendReadMoreEvent(String.valueOf(book.getId()));
                mTxtReadMore.setVisibility(View.GONE);
                mTxtDescription.setText(descripcion);
            }
        });

        // setImageCover reads the cover's size and URL, so books without a cover keep the layout's
        // placeholder.
        if (book.getCover() != null) {
            setImageCover(imageCover, book);
        }

        //Load the specific comments
        commentsDialog.injectComments(book, mCommentsContainer);

    }

    /**
     * Sizes the view to a share of the screen width by screen class and keeps the cover's aspect
     * ratio. It then picks a random background color and loads the detail image, blurred for adult
     * content shown to non-adult users.
     */
    private void setImageCover(ImageView imageCover, Book book) {
        int calcHeight;
        int calcWidth;

        //Muy grande
        if (Utils.isXlarge(context)) {
            // Example: a 1200-pixel-wide xlarge screen gives 1200 * 0.62 = 744 pixels of width.
            calcWidth = (int) (Utils.getAnchoPantalla(getApplicationContext()) * 0.62);
        }
        //Algo grande
        else if (Utils.isLarge(context)) {
            calcWidth = (int) (Utils.getAnchoPantalla(getApplicationContext()) * 0.47);
        }
        //Normal / Pequeño
        else {
            calcWidth = (int) (Utils.getAnchoPantalla(getApplicationContext()) * 1);
        }

        // Integer math keeps the aspect ratio: width 744 with a 600x900 cover gives 744 * 900 /
        // 600 = 1116. A cover width of 0 would throw ArithmeticException.
        calcHeight = (calcWidth * book.getCover().getHeight()) / book.getCover().getWidth();

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(calcWidth, calcHeight);
        param.gravity = Gravity.CENTER;

        if (Utils.isTableta(context)) {
            // Raw pixel margins, not density-scaled, so their visual size varies with screen
            // density.
            param.setMargins(20, 0, 20, 0);
        }

        //Set layout
        imageCover.setLayoutParams(param);

        //---------------------------
        Resources res = context.getResources();
        // Each call picks a new random entry from bg_colors; an entry Color.parseColor cannot read
        // throws IllegalArgumentException.
        String[] bg_colors = res.getStringArray(R.array.bg_colors);
        Random random = new Random();
        imageCover.setBackgroundColor(Color.parseColor(bg_colors[random.nextInt(bg_colors.length)]));
        //---------------------------

        if (!user.isUserAdult() && book.isAdult_content()) {
            // The blur transform is applied when the user is not adult and the book is marked
            // adult, matching the gate in downloadBook and preparingReader.
            Picasso.with(context).load(book.getCover().getDetail()).transform(new BlurTransformPicasso(context)).into(imageCover);
        } else {
            Picasso.with(context).load(book.getCover().getDetail()).into(imageCover);
        }
    }

    /**
     * Tablet fill: comments first, then setCommonData, which must run before the license label is
     * set because it assigns `license`. After that come the social actions, the free or preview
     * colors, the like and read state, and the touch-to-read handlers.
     */
    private void setTabletData() {
        commentsDialog.injectComments(book, (ViewGroup) findViewById(R.id.commentsContainer));

        commentsDialog.loadComments(book);

        setCommonData();

        ImageView mImageLicense = (ImageView) findViewById(R.id.imageLicense);
        license.setText(context.getString(R.string.read_book).toUpperCase());

        // Tablets use INVISIBLE here, overriding the GONE that setCommonData may have set for
        // share, so the action row keeps its width.
        if (book.isSocial_action_enabled()) {
            findViewById(R.id.layoutActionAdd).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutActionShare).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutActionAdd).setVisibility(View.INVISIBLE);
            findViewById(R.id.layoutActionShare).setVisibility(View.INVISIBLE);
        }

        //Is free
        if (book.isFree()) {
            findViewById(R.id.layoutActionSocial).setBackgroundColor(getResources().getColor(R.color.free_color));
            findViewById(R.id.layoutRead1).setBackgroundColor(getResources().getColor(R.color.free_color_bottom));
        } else {
            findViewById(R.id.layoutActionSocial).setBackgroundColor(getResources().getColor(R.color.preview_color));
            findViewById(R.id.layoutRead1).setBackgroundColor(getResources().getColor(R.color.preview_color_bottom));
        }

        checkLikesAndReads();

        //Touch Events
        imageCover.setOnTouchListener(touchListener);
        findViewById(R.id.layoutRead2).setOnTouchListener(touchListener);
    }

    //Touch Events
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Above the version check the press animation plays first, and the reader opens
                // only in onAnimationEnd; otherwise it opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.press);
                    view.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            preparingReader();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else
                    preparingReader();
            }
            return true;
        }
    };

    /**
     * Tablet download button: it shows the downloaded or download drawable and label for
     * isDownload, and a tap always goes to downloadBook.
     */
    private void setDownloadButton() {
        Button buttonDownload = (Button) findViewById(R.id.buttonDownload);

        if (isDownload) {
            buttonDownload.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.title_bar_btn_downloaded), null, null);
            buttonDownload.setText(context.getResources().getString(R.string.book_downloaded));

        } else {
            buttonDownload.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.book_btn_download), null, null);
            buttonDownload.setText(context.getResources().getString(R.string.download_book));
        }

        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadBook();
            }
        });
    }

    /**
     * Phone fill: finds the current book's index with equals, keeping 0 when it is not found. It
     * then builds a new adapter over listBook, so calling it again replaces the pager's pages.
     */
    private void setMobileData() {
        findViewById(R.id.parent).setBackgroundColor(getResources().getColor(R.color.black_alpha));

        viewPager = (JazzyViewPager) findViewById(R.id.viewPager);

        initialPosition = 0;

        //Get the initial position
        for (int i = 0; i < listBook.size(); i++) {
            if (listBook.get(i).equals(book)) {
                initialPosition = i;
                break;
            }
        }

        bookAdapter = new JazzyDetailBookAdapter(context, viewPager, listBook, initialPosition);
        viewPager.setAdapter(bookAdapter);
        viewPager.setPageMargin(10);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        bookAdapter.setListener(new JazzyDetailBookAdapter.JazzyDetailBookAdapterListener() {

            // Fires when the adapter creates a page view; the view gets its handlers and the
            // current book's comments are loaded.
            @Override
            public void onViewAdded(View view) {
                setEvents(view);
                bookAdapter.loadComments(book);
            }
        });

        viewPager.addOnPageChangeListener(pageChangeListener);
        // The pager reports a selection only when the item actually changes, so index 0 would
        // never reach onPageSelected; the branch below makes that call directly.
        viewPager.setCurrentItem(initialPosition, true);

        if (initialPosition == 0) {
            onPageSeleted(initialPosition);
        }
    }

    /**
     * Makes the page at position the current book everywhere: field, application and
     * initialPosition. It fetches the full edition if the ISBN is missing, rechecks download state
     * and wires the page's handlers when the view is ready.
     */
    private void onPageSeleted(int position) {

        book = listBook.get(position);

        //If is to read
        if (book.getPaths() != null) {

            // Compared before initialPosition is updated. Moving from page 2 to page 3 loads
            // comments, while the first call at 0 with initialPosition 0 does not.
            if (position != initialPosition) {
                bookAdapter.loadComments(book);
            }
        }

        bookAdapter.setCategories(listCategories);
        initialPosition = position;

        application.setBook(book);
        if (book.getIsbn() == null) {
            getEditionInfo();
        }

        //Check if is downloaded
        isDownloaded(book.getId());

        View view = bookAdapter.getView(initialPosition);

        // Only tagged views are wired here; views created later get their handlers from
        // onViewAdded instead.
        if (view.getTag() != null) {
            setEvents(view);
        }
    }

    /**
     * Wires one pager page. The like handler captures this page's `view`, so it switches that
     * page's icons, while clickAdd and clickShare are shared fields that read the current book at
     * tap time.
     */
    private void setEvents(View view) {
        if (book.isSocial_action_enabled()) {
            view.findViewById(R.id.layoutActionShare).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.layoutActionShare).setVisibility(View.INVISIBLE);
        }

        //Set Events
        //-----------------------------------------------------------------------------//
        //Show comments
        View.OnClickListener clickComments = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentsDialog.showComments(AppApplication.getApplication(activity).getBook());
            }
        };

        //Toggle favorite
        View.OnClickListener clickLike = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tag-based toggle as in setCommonData, but scoped to this page's views, so a
                // like on one page does not touch another.
                if ((view.findViewById(R.id.imageActionLike).getTag() != null) && (view.findViewById(R.id.imageActionLike).getTag().equals("active"))) {
                    Log.d(TAG, "Delete Favorite");

                    if (Utils.isTableta(context)) {
                        ((ImageView) view.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_off);
                    } else {
                        ((ImageView) view.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
                    }

                    ((ImageView) view.findViewById(R.id.imageLike)).setImageResource(R.drawable.icon_like_off);
                    ((ImageView) view.findViewById(R.id.imageActionLike)).setTag("inactive");

                    favoriteDialog.sendUnlike(AppApplication.getApplication(activity).getBook());
                } else {
                    Log.d(TAG, "Create Favorite");

                    if (Utils.isTableta(context)) {
                        ((ImageView) view.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
                    } else {
                        ((ImageView) view.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_red);
                    }

                    ((ImageView) view.findViewById(R.id.imageLike)).setImageResource(R.drawable.icon_like_on);
                    ((ImageView) view.findViewById(R.id.imageActionLike)).setTag("active");

                    favoriteDialog.sendLike(AppApplication.getApplication(activity).getBook());
                }

            }
        };

        //Set OnClick
        view.findViewById(R.id.cover).setOnTouchListener(touchListener);
        // Cover and license areas share touchListener, so a tap on any of them opens the reader
        // for the current book.
        view.findViewById(R.id.layoutImageLicense).setOnTouchListener(touchListener);
        view.findViewById(R.id.layoutTxtLicense).setOnTouchListener(touchListener);
        view.findViewById(R.id.layoutCommentsHeader).setOnClickListener(clickComments);
        view.findViewById(R.id.layoutActionAdd).setOnClickListener(clickAdd);
        view.findViewById(R.id.imageAdd).setOnClickListener(clickAdd);
        view.findViewById(R.id.layoutActionLikes).setOnClickListener(clickLike);
        view.findViewById(R.id.imageActionLike).setOnClickListener(clickLike);
        view.findViewById(R.id.layoutActionShare).setOnClickListener(clickShare);
        view.findViewById(R.id.imageShare).setOnClickListener(clickShare);

    }

    /**
     * Only page selections matter: onPageSeleted updates the current book before the event, so the
     * event carries the new page's id.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            onPageSeleted(position);

            eventManager.sendOpenDetailEvent(String.valueOf(book.getId()));
        }
    };

    /**
     * Four cases in order: a downloaded book offers deletion; adult content with no birth year
     * asks for it; adult content for a non-adult user shows an error; anything else starts the
     * download check. The id is captured so callbacks use the book that was current at tap time.
     */
    private void downloadBook() {
        final int id = book.getId();

        if (isDownload) {

            downloadsManager.showDeleteDownloadDialog(activity, id, new DownloadsManager.DownloadDeleteManagerListener() {

                @Override
                public void onDownloadDeleteFinish() {

                    eventManager.sendDownloadRemovedEvent(String.valueOf(id));

                    // After deletion, tablets rerun setTabletData and phones redraw the title bar
                    // icon for the cleared flag.
                    isDownload = false;

                    if (Utils.isTableta(context)) {
                        setTabletData();
                    } else {
                        setActionBar();
                    }
                }
            });

        } else if (book.isAdult_content() && user.getYear_birthday() == 0) {

            AdultContentDialog adultContentDialog = new AdultContentDialog(activity);
            adultContentDialog.showAdultContentBirthdayDialog(new AdultContentDialog.AdultContentListener() {

                @Override
                public void onFinish() {
                    // The dialog may change the user's birth year, so the user is reread and
                    // covers are redrawn with or without blur.
                    refreshUser();
                    refreshCover();
                }
            });

        } else if (book.isAdult_content() && !user.isUserAdult()) {
            ToastManager.showErrorMessageSuperToast(context, getString(R.string.error_no_adult));
        } else {
            downloadsManager.checkDownloadEdition(activity, id, new DownloadsManager.DownloadFinishManagerListener() {

                @Override
                public void onDownloadFinish(Edition myDownload) {

                    // Marks the book downloaded and stores the edition in the application, then
                    // switches the icon or button directly instead of rebuilding the action bar.
                    isDownload = true;
                    application.setDownloadedEdition(myDownload);

                    if (!Utils.isTableta(context)) {
                        ((ImageView) findViewById(R.id.iconDownload)).setImageResource(R.drawable.title_bar_btn_downloaded);
                    } else {
                        Button buttonDownload = (Button) findViewById(R.id.buttonDownload);
                        buttonDownload.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.title_bar_btn_downloaded), null, null);
                        buttonDownload.setText(context.getResources().getString(R.string.book_downloaded));
                    }
                }

            });
        }
    }

    /**
     * One listener object shared by every page; it adds whichever book is current at tap time.
     */
    View.OnClickListener clickAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            librariesDialog.addBookToLibrary(String.valueOf(book.getId()));
        }
    };

    /**
     * Shared across pages like clickAdd; book.getCover() must be non-null when tapped.
     */
    View.OnClickListener clickShare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomDialog customDialog = new CustomDialog(activity, false);
            customDialog.setTextTitle(context.getString(R.string.share));
            customDialog.setContent(ShareManager.createShareView(activity, customDialog, "#NowReading - " + book.getTitle() + " - ", book.getShare_link(), "", book.getCover().getList()));
            customDialog.show();

        }
    };

    /**
     * Applies the same adult-content gate as downloadBook, then hands the book to
     * GoToReaderManager, which decides whether the reader can open.
     */
    private void preparingReader() {
        if (book.isAdult_content() && user.getYear_birthday() == 0) {

            AdultContentDialog adultContentDialog = new AdultContentDialog(activity);
            adultContentDialog.showAdultContentBirthdayDialog(new AdultContentDialog.AdultContentListener() {

                @Override
                public void onFinish() {
                    refreshUser();
                    refreshCover();
                }
            });

        } else if (book.isAdult_content() && !user.isUserAdult()) {
            ToastManager.showErrorMessageSuperToast(context, getString(R.string.error_no_adult));
        } else {
            new GoToReaderManager(activity, book).initReaderIfPossible();
        }
    }

    /**
     * Looks the edition up in the background. A non-null result means downloaded and is stored in
     * the application; in every case the action bar is redrawn so the icon matches the result.
     */
    private void isDownloaded(int id) {
        downloadsManager.getDownloadByIdInBG(id, new DownloadsManager.DownloadManagerListener() {

                    @Override
                    public void onGetAllDownloads(List<?> listDownloads) {

                    }

                    @Override
                    public void onGetDownload(Edition myDownload) {
                        if (myDownload != null) {
                            application.setDownloadedEdition(myDownload);
                            Log.i(TAG, "Edition is downloaded!");
                            isDownload = true;
                        } else {
                            Log.i(TAG, "Edition not downloaded!");
                            isDownload = false;
                        }
                        setActionBar();
                    }

                }
        );
    }

    /**
     * Sets the tablet's like and read indicators from the user's id lists. The like tag it writes
     * is the state the like handlers toggle, so the two must use the same "active" and "inactive"
     * values.
     */
    private void checkLikesAndReads() {
        ///////////FAVORITES///////////////
        List<Integer> listFavorites = user.getFavorites();
        // The int id is autoboxed to Integer, so contains matches by value.
        if (Utils.checkLista(listFavorites) && listFavorites.contains(book.getId())) {
            ((ImageView) findViewById(R.id.imageActionLike)).setTag("active");
            ((ImageView) findViewById(R.id.imageLike)).setImageResource(R.drawable.icon_like_on);

            if (Utils.isTableta(context)) {
                ((ImageView) findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
            } else {
                ((ImageView) findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_red);
            }
        } else {
            ((ImageView) findViewById(R.id.imageActionLike)).setTag("inactive");

            if (Utils.isTableta(context)) {
                ((ImageView) findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_off);
            } else {
                ((ImageView) findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
            }
        }

        ///////////READINGS///////////////
        List<Integer> listReadings = user.getReadings();
        // Reading state only turns the icon on; a book absent from the list leaves the layout's
        // default icon.
        if (Utils.checkLista(listReadings) && listReadings.contains(book.getId())) {
            ImageView imageRead = (ImageView) findViewById(R.id.imageRead);
            imageRead.setImageResource(R.drawable.icon_read_on);
        }
    }

    /**
     * Every result goes to the downloads manager; request code 1 also goes to the libraries
     * dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        downloadsManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            librariesDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    TraceReceiver traceReceiver = new TraceReceiver() {
        @Override
        protected void onAuthNeeded() {
            // Session no longer valid: try to reconnect, restarting the screen on success
            reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
                @Override
                public void onReconnectSuccess() {
                    // Any download still running for the current book is cancelled before setup
                    // reruns.
                    if (downloadsManager.isEditionDownloading(book.getId()))
                        downloadsManager.cancelDownload(book.getId());
                    // Ads are destroyed and adManager cleared so the rerun setup can create fresh
                    // ones through initAds.
                    if (adManager != null) {
                        adManager.destroyBanner();
                        adManager.destroyInterstitial();
                        adManager.cancelBannerTimer();
                        adManager = null;
                    }
                    // Rerunning setup rereads the book from the application, which page changes
                    // kept current, so the screen reopens on the same book.
                    onCreate();
                }

                @Override
                public void onReconnectError() {
                    // If reconnecting fails, the user is logged out.
                    reconnectManager.logout();
                }
            });
        }
    };

    /**
     * Undoes what onResume set up; the receiver must be unregistered here because it is registered
     * on every resume, and unregistering one that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        SuperActivityToast.cancelAllSuperActivityToasts();

        SyncService.stopService(getApplicationContext());

        unregisterReceiver(traceReceiver);

        // adManager is null for premium users, for promotion users and after a reconnect cleared
        // it.
        if (adManager != null) {

            adManager.cancelBannerTimer();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Force reload Service
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), SyncService.class));

        } else {

            startService(new Intent(getApplicationContext(), SyncService.class));

        }

        // Only the logout action reaches traceReceiver, which then asks the user to reconnect.
        registerReceiver(traceReceiver, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops pending API work and banner tasks while the screen is not visible.
     */
    @Override
    protected void onStop() {
        api.onStop();

        cancelBannerTimer();

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        api.onDestroy();

        // Both ad views exist only if their load methods ran, so each is null-checked before it is
        // destroyed.
        if (mInterstitialView != null)
            mInterstitialView.onDestroy();
        if (mBannerView != null)
            mBannerView.onDestroy();

        cancelBannerTimer();

        if (adManager != null) {
            adManager.destroyBanner();
            adManager.destroyInterstitial();
            adManager.cancelBannerTimer();
        }

        super.onDestroy();
    }

    /**
     * Key-up events go to any ad views first, then to normal handling, whose result is returned.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mInterstitialView != null) {
            mInterstitialView.handleKeyUpEvent(keyCode, event);
        }
        if (mBannerView != null) {
            mBannerView.handleKeyUpEvent(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

//-------------------------------------------------------------------------------//
//------------------------------AD SERVER----------------------------------------//

    private void showBanner() {
        Log.d(TAG, "BannerService-> show banner");
        runOnUiThread(new Runnable() {
            public void run() {
                mBannerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideBanner() {
        Log.d(TAG, "BannerService-> hide banner");
        runOnUiThread(new Runnable() {
            public void run() {
                mBannerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Cancels the pending show and hide tasks so the rotation stops; the Timer objects are not
     * cancelled.
     */
    public void cancelBannerTimer() {

        if (timerTaskShow != null) {
            timerTaskShow.cancel();
        }

        if (timerTaskHide != null) {
            timerTaskHide.cancel();
        }
    }

    /**
     * Starts one rotation step: load and show the banner, then after SHOW_TIME hand over to
     * scheludeBannerHide, which after HIDE_TIME calls this again. timerShow must hold a Timer
     * before this runs.
     */
    private void scheludeBannerShow() {

        loadBanner();

        timerTaskShow = new TimerTask() {
            @Override
            public void run() {
                scheludeBannerHide();
            }
        };
        timerShow.schedule(timerTaskShow, SHOW_TIME);
    }

    /**
     * Hides the banner and queues the next show after HIDE_TIME; this call and scheludeBannerShow
     * call each other until cancelBannerTimer stops them.
     */
    private void scheludeBannerHide() {

        hideBanner();

        timerTaskHide = new TimerTask() {
            @Override
            public void run() {
                scheludeBannerShow();
            }
        };
        timerHide.schedule(timerTaskHide, HIDE_TIME);
    }

}
