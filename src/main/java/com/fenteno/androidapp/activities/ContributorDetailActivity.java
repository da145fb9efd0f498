/*
 * Shows one contributor's profile header and a paged grid of their books, taking the contributor
 * id from the launching intent. The private no-arg onCreate does the setup. It asks for page 1 of
 * the books and the profile, then wires an endless-scroll listener that asks for the next page
 * using the pagination of the last LibraryBooks response. Every response callback dismisses the
 * shared loading toast and then either fills the view or shows a connection or server error toast.
 * The more flag is cleared when a page request starts and set again only when a non-empty page
 * arrives, so scrolling cannot start a second request meanwhile. A receiver registered between
 * onResume and onPause opens the reconnect dialog; on success it tears down ads and reruns the
 * whole setup.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Contributor;
import com.jalrator.apiclient.model.Contributors;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.dialogs.ContributorsDialog;
import com.fenteno.androidapp.manager.AdManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.service.SyncService;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ContributorDetailActivity extends AppCompatActivity {

    private Activity activity = ContributorDetailActivity.this;
    private Context context = ContributorDetailActivity.this;
    public static final String EXTRA_CONTRIBUTOR_ID = "EXTRA_CONTRIBUTOR_ID";
    private static final String TRANSITION_IMAGE = "coverLib";
    public static final String DEEP_LINKING = "DEEP_LINKING";
    /**
     * Set when the DEEP_LINKING extra is present; it only suppresses ads.
     */
    private boolean isDeepLink = false;

    private int contributorId;
    private Contributor contributor;
    private BooksAdapter adapter;
    private List<Object> list;
    private RecyclerView gridView;
    private AppApplication application;
    private RecyclerView.LayoutManager staggeredGridLayoutManager;
	private ApiClient24Symbols api;

    private User user;

    private static final String SCREEN_STATS = "ContributorDetailActivity";

    AdManager adManager;

    /**
     * Endless-scroll state read and written by the scroll listener; currentPage counts triggers,
     * but the page actually requested comes from myBooks pagination.
     */
    int visibleThreshold = 5;
    int currentPage = 0;
    int previousTotalItemCount = 0;
    boolean loading = true;
    int startingPageIndex = 0;

    /**
     * Latest books response, replaced by every page, so its pagination always describes the most
     * recently loaded page.
     */
    private LibraryBooks myBooks;
    private SuperActivityToast pDialog;
    /**
     * Set false by loadData and back to true only by a non-empty page, gating the scroll
     * listener's requests.
     */
    private boolean more = true;

    ReconnectManager reconnectManager;

    /**
     * When the receiver reports that authentication is needed, it shows the reconnect dialog; a
     * failed reconnect logs the user out.
     */
    TraceReceiver tr = new TraceReceiver() {

        @Override
        protected void onAuthNeeded() {
            reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
                @Override
                public void onReconnectSuccess() {
                    // Ads are torn down and the field nulled before setup reruns, because initAds
                    // may create a new AdManager.
                    if(adManager != null){
                        adManager.destroyBanner();
                        adManager.destroyInterstitial();
                        adManager.cancelBannerTimer();
                        adManager = null;
                    }
                    // Reruns the full setup: layout, API client, loading toast, page 1 and profile
                    // requests.
                    onCreate();
                }

                @Override
                public void onReconnectError() {
                    reconnectManager.logout();
                }
            });
        }
    };


    public static void launch(Activity activity, int contributorId){
        Intent intent = new Intent(activity, ContributorDetailActivity.class);
        intent.putExtra(EXTRA_CONTRIBUTOR_ID, contributorId);
        activity.startActivity(intent);
    }

    /**
     * Animates vImage into the new screen as a shared element under the TRANSITION_IMAGE name.
     */
    public static void launch(final Activity activity, int contributorId, View vImage) {
        Intent intent = new Intent(activity, ContributorDetailActivity.class);
        intent.putExtra(EXTRA_CONTRIBUTOR_ID, contributorId);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, vImage, TRANSITION_IMAGE);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * The extra's value is only a marker; onCreate checks just that it is non-null.
     */
    public static void launchDeepLinking(Activity activity, int contributorId) {
        Intent intent = new Intent(activity, ContributorDetailActivity.class);
        intent.putExtra(EXTRA_CONTRIBUTOR_ID, contributorId);
        intent.putExtra(DEEP_LINKING, DEEP_LINKING);

        activity.startActivity(intent);
    }

    //****************************************************************************************************************************************************************************
    // LIFE CYCLE METHODS
    //****************************************************************************************************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup is split out so the reconnect callback can rerun it without a Bundle.
        onCreate();
    }

    private void onCreate() {
        if (getIntent().getExtras() != null) {
            // Without extras contributorId keeps its previous value (0 on first run).
            contributorId = getIntent().getExtras().getInt(EXTRA_CONTRIBUTOR_ID);
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getString(DEEP_LINKING) != null) {
            isDeepLink = true;
        }

        setContentView(R.layout.activity_contributor);

        reconnectManager = new ReconnectManager(activity);

        Utils.overrideFonts(context, findViewById(android.R.id.content));


        application = (AppApplication) getApplication();
        user = application.getMyUser();
		
		api = new ApiClient24Symbols(getApplicationContext());
        // Created before loadData, which shows it; both request callbacks dismiss this same toast.
        pDialog = ToastManager.createLoadingSuperToast(activity, activity.getString(R.string.info_loading_books));
        
        setActionBar(getString(R.string.author));

        findViewById(R.id.layoutSocial).setVisibility(View.GONE);

        // contributor is still null on the first run, so this only applies the phone layout
        // toggles; setDataContributor calls it again once the profile arrives.
        setUIData();

        // Page 1 replaces the list contents in setDataLibrary, so a rerun does not duplicate
        // books.
        loadData(1);

        loadContributorInfo();

        gridView = (RecyclerView) findViewById(R.id.staggeredGridView);
        list = new ArrayList<>();
        // Column count comes from a resource integer.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.num_cols), StaggeredGridLayoutManager.VERTICAL);
        gridView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_items)));
        gridView.setLayoutManager(staggeredGridLayoutManager);
        adapter = new BooksAdapter(activity, list);
        gridView.setAdapter(adapter);

        // Endless scrolling: request the next page when nearing the end of the list
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = 0;
                // The field is assigned a StaggeredGridLayoutManager in this method, so the first
                // branch is the one taken here.
                int totalItemCount = staggeredGridLayoutManager.getItemCount();

                if (staggeredGridLayoutManager instanceof StaggeredGridLayoutManager) {
                    // Returns one last-visible position per column; passing null lets the manager
                    // allocate the array.
                    int[] lastPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPositions(null);
                    ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findFirstCompletelyVisibleItemPositions(null);

                    lastVisibleItem = getLastVisibleItem(lastPositions);

                } else if (staggeredGridLayoutManager instanceof LinearLayoutManager) {
                    lastVisibleItem = ((LinearLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();

                } else if (staggeredGridLayoutManager instanceof GridLayoutManager) {
                    lastVisibleItem = ((GridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
                }
                // A shrinking count means the list was reset: restart the page counter, and with
                // zero items re-arm loading.
                if (totalItemCount < previousTotalItemCount) {
                    currentPage = startingPageIndex;
                    previousTotalItemCount = totalItemCount;
                    if (totalItemCount == 0) {
                        loading = true;
                    }
                }
                // loading stays true until the item count grows past the last seen count, i.e.
                // until a new page has been added.
                if (loading && (totalItemCount > previousTotalItemCount)) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }

                // Example: 20 items with last visible position 16 gives 16 + 5 = 21 > 20, so a
                // page is requested and loading blocks further triggers until the count grows.
                if (!loading && (lastVisibleItem + visibleThreshold) > totalItemCount) {
                    currentPage++;
                    if (more) {
                        // On the last page nothing is requested; loading is still set true and the
                        // count no longer grows, so this check stops firing.
                        if (myBooks.getPagination().getCurrent_page() != myBooks.getPagination().getTotal_pages()) {
                            loadData(myBooks.getPagination().getNext_page());
                        }
                    }
                    loading = true;
                }
            }
        });

        if(!isDeepLink) {
            initAds();
        }
    }

	/**
	 * Returns the largest per-column position, e.g. [14, 17, 15] gives 17; an empty array gives 0.
	 */
	private int getLastVisibleItem(int[] lastVisiblePositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisiblePositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisiblePositions[i];
            }
            else if (lastVisiblePositions[i] > maxSize) {
                maxSize = lastVisiblePositions[i];
            }
        }
        return maxSize;
    }

    private void initAds() {
        // Banner ads load only for users who are neither premium nor on an active promotion.
        if(!user.isUserPremium() && !user.isPromotionActive()){
            LinearLayout bannerWrapper = (LinearLayout) findViewById(R.id.bannerFBLayout);
            adManager = new AdManager(this, bannerWrapper);
            adManager.loadBanner();
        }
    }

    private void setActionBar(String title) {
        ((TextView) findViewById(R.id.textTitle)).setText(title.toUpperCase());

        findViewById(R.id.iconOption).setVisibility(View.INVISIBLE);
        findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void loadContributorInfo() {
        // Reads the auth token from the application's current user rather than the cached user
        // field.
        String url = Constants.getBaseUrl() + "/contributor/" + contributorId + "/profile.json?auth_token=" + application.getMyUser().getAuth_token();
        api.getListaContributorsByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> lista) {
                // The loading toast is shared with the books request, so whichever callback runs
                // first dismisses it.
                if(pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (Utils.checkLista(lista)) {
                    setDataContributor(lista);
                } else {
                    ToastManager.showConnectionErrorSuperToast(context);
                }
            }

            @Override
            public void onServerFinish(List<?> lista) {
                if(pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (Utils.checkLista(lista)) {
                    // A server result whose first element is a Boolean is treated as no data and
                    // ignored without a toast.
                    if (!(lista.get(0) instanceof Boolean)) {
                        setDataContributor(lista);
                    }
                } else {
                    ToastManager.showConnectionErrorSuperToast(context);
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
                if(pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // An empty error message falls back to the generic connection toast; otherwise the
                // server's message is shown.
                if(StringUtils.isEmpty(error.getMessage())) {
                    ToastManager.showConnectionErrorSuperToast(context);
                } else {
                    ToastManager.showErrorMessageServerSuperToast(context, error);
                }
            }
        });
    }

    private void setDataContributor(List<?> lista) {
        // Expects the first element to be a Contributors wrapper.
        Contributors contrib = (Contributors) lista.get(0);
        contributor = contrib.getContributor();
        
        setUIData();
    }

    private void loadData(final int page) {
        // Blocks the scroll listener from requesting another page until this one returns with
        // books.
        more = false;
        pDialog.show();

        String url = Constants.getBaseUrl() + "/contributor/" + contributorId + "/books.json?page=" + page + "&auth_token=" + application.getMyUser().getAuth_token();
        api.getListaLibraryBooksByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> lista) {
                if(pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (Utils.checkLista(lista)) {
                    setDataLibrary(lista, page);
                } else {
                    ToastManager.showConnectionErrorSuperToast(context);
                }
            }

            @Override
            public void onServerFinish(List<?> lista) {
                if(pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (Utils.checkLista(lista)) {
                    if (!(lista.get(0) instanceof Boolean)) {
                        setDataLibrary(lista, page);
                    }
                } else {
                    ToastManager.showConnectionErrorSuperToast(context);
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
                if(pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if(StringUtils.isEmpty(error.getMessage())) {
                    ToastManager.showConnectionErrorSuperToast(context);
                } else {
                    ToastManager.showErrorMessageServerSuperToast(context, error);
                }
            }
        });
    }

    private void setDataLibrary(List<?> lista, int page) {
        myBooks = (LibraryBooks) lista.get(0);
        List<Book> tmpBooks = myBooks.getBooks();

        if(Utils.checkLista(tmpBooks)) {
            gridView.setVisibility(View.VISIBLE);
            findViewById(R.id.empty).setVisibility(View.GONE);

            // Page 1 replaces the list, later pages append in order.
            if(page == 1) {
                list.clear();
                list.addAll(tmpBooks);
            } else {
                for(Book b : tmpBooks) {
                    list.add(b);
                }
            }
            adapter.notifyDataSetChanged();
            more  = true;
            
        } else {
            // An empty page, on any page number, hides the grid and shows the empty view; more
            // stays false, so no further pages are requested.
            gridView.setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    private void setUIData() {
        ImageView libImage = (ImageView) findViewById(R.id.libImage);
        TextView libName = (TextView) findViewById(R.id.libName);
        TextView libDescription = (TextView) findViewById(R.id.libDescription);

        // On non-tablets the user name is hidden and the scrollable description shown.
        if(!Utils.isTableta(activity)) {
            findViewById(R.id.userName).setVisibility(View.GONE);
            findViewById(R.id.scrollLibDescription).setVisibility(View.VISIBLE);
        }

        if(contributor != null) {
            // One dialog instance is shared by both click listeners, each opening the contributor
            // profile.
            final ContributorsDialog dialog = new ContributorsDialog(activity);

            findViewById(R.id.layoutLibraryDetail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.showContributorProfile(contributor);
                }
            });

            libName.setText(contributor.getName());
            libName.setTypeface(Utils.FONT_BOLD);
            libDescription.setText(contributor.getDescription());

            libDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.showContributorProfile(contributor);
                }
            });

            // A null or empty photo leaves the image view with its layout defaults.
            if (contributor.getPhoto() != null && !contributor.getPhoto().equalsIgnoreCase("")) {
                // Picasso resizes to an iconXBig square and center-crops.
                Picasso.with(context).load(contributor.getPhoto()).resize(context.getResources().getDimensionPixelSize(R.dimen.iconXBig),
                        context.getResources().getDimensionPixelSize(R.dimen.iconXBig)).centerCrop().into(libImage);

                libImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Replaces the image's layout params with an iconXBig square, vertically centered,
                // which presumes a LinearLayout parent.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconXBig),
                        context.getResources().getDimensionPixelSize(R.dimen.iconXBig));
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                libImage.setLayoutParams(layoutParams);
                libImage.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with onResume: toasts cancelled, sync service stopped, logout receiver
        // unregistered, banner timer cancelled.
        SuperActivityToast.cancelAllSuperActivityToasts();

        SyncService.stopService(getApplicationContext());
        unregisterReceiver(tr);

        if(adManager != null){
            adManager.cancelBannerTimer();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From API 26 on the service is started as a foreground service, as the platform requires
        // for this start path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), SyncService.class));
        } else {
            startService(new Intent(getApplicationContext(), SyncService.class));
        }
        // Listens for the app's logout broadcast only while the screen is resumed.
        registerReceiver(tr, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
		// Passes the stop event on to the API client.
		api.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
		api.onDestroy();
        // Releases banner and interstitial and stops the banner timer.
        if(adManager != null){
            adManager.destroyBanner();
            adManager.destroyInterstitial();
            adManager.cancelBannerTimer();
        }
        super.onDestroy();
    }
}
