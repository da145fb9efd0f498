/*
 * Shows one publisher's profile header and a vertical list of its categories, with the publisher
 * chosen by an id extra. Setup reads that id and an optional deep-link marker from the intent,
 * builds the screen, and then starts two requests: one for categories, parsed from raw JSON with
 * Gson into a fresh adapter, and one for the profile, returned as a Publishers list that fills the
 * header. Both callbacks close the same loading toast. Banner ads load only when the screen was
 * not deep linked and the user is neither premium nor in a promotion. While resumed, the screen
 * keeps SyncService running and listens for a logout broadcast; when the receiver reports that
 * authentication is needed, it shows a reconnect dialog and, on success, runs the whole setup
 * again.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.PublisherCategoriesData;
import com.jalrator.apiclient.model.PublisherInfo;
import com.jalrator.apiclient.model.Publishers;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.PublisherCategoryAdapter;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.dialogs.ContributorsDialog;
import com.fenteno.androidapp.manager.AdManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.service.SyncService;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemLinearDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PublisherDetailActivity extends AppCompatActivity {

    /**
     * Used both as the extra key and as its value; only whether the extra is non-null is checked.
     */
    public static final String DEEP_LINKING = "DEEP_LINKING";
    private static final String SCREEN_STATS = "PublisherDetailActivity";
    public static final String EXTRA_PUBLISHER_ID = "EXTRA_PUBLISHER_ID";
    /**
     * Shared-element name under which the tapped image is animated into this screen.
     */
    private static final String TRANSITION_IMAGE = "coverLib";
    /**
     * Replaced by getFeaturedAdapter on every setData call, so it always belongs to the newest
     * adapter.
     */
    protected List<PublisherCategoriesData.Categories> listCategories;
    AdManager adManager;
    ReconnectManager reconnectManager;
    private ApiClient24Symbols api;
    private AppApplication application;
    private PublisherInfo publisherInfo;
    private Activity activity = this;
    /**
     * Stays 0 when the intent has no extras, and getInt also gives 0 when the key is absent, so
     * requests would then use publisher 0.
     */
    private int publisherId;
    private User user;
    protected PublisherCategoryAdapter featuredAdapter;
    private SuperActivityToast pDialog;
    private RecyclerView gridView;
    private RecyclerView.LayoutManager staggeredGridLayoutManager;
    private Context context = this;
    private boolean isDeepLink=false;
    int visibleThreshold = 5;
    int currentPage = 0;
    int previousTotalItemCount = 0;
    boolean loading = true;
    int startingPageIndex = 0;
    private boolean more = true;


    public static void launch(final Activity activity, final int publisherId) {
        final Intent intent = new Intent(activity, PublisherDetailActivity.class);
        intent.putExtra(EXTRA_PUBLISHER_ID, publisherId);
        activity.startActivity(intent);
    }

    /**
     * ActivityCompat uses the transition options where the platform supports them and otherwise
     * just starts the activity.
     */
    public static void launch(final Activity activity, final int publisherId, final View imageView) {
        final Intent intent = new Intent(activity, PublisherDetailActivity.class);
        intent.putExtra(EXTRA_PUBLISHER_ID, publisherId);
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView, TRANSITION_IMAGE);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * The marker makes the new screen skip ads entirely.
     */
    public static void launchDeepLinking(final Activity activity, final int publisherId) {
        final Intent intent = new Intent(activity, PublisherDetailActivity.class);
        intent.putExtra(EXTRA_PUBLISHER_ID, publisherId);
        intent.putExtra(DEEP_LINKING, DEEP_LINKING);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup lives in a separate no-argument method so that the reconnect success callback can
        // run it again without a Bundle.
        onCreate();
    }

    /**
     * On a rerun this sets the content view again and replaces the reconnect manager, API client,
     * loading toast and adapter, rebuilding the screen from scratch.
     */
    private void onCreate() {
        if (getIntent().getExtras() != null) {
            publisherId = getIntent().getExtras().getInt(EXTRA_PUBLISHER_ID);
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getString(DEEP_LINKING) != null) {
            isDeepLink = true;
        }


        setContentView(R.layout.activity_contributor);

        reconnectManager = new ReconnectManager(activity);

        // Applies the app fonts to the whole freshly inflated view tree.
        Utils.overrideFonts(context,findViewById(android.R.id.content));

        application = (AppApplication) getApplication();
        user = application.getMyUser();
        api = new ApiClient24Symbols(getApplicationContext());

        // Created here but shown only in loadCategoriesData; whichever request finishes first
        // dismisses it, and the other finds it already hidden.
        pDialog = ToastManager.createLoadingSuperToast(activity, activity.getString(R.string.info_loading_books));
        setActionBar(getString(R.string.editorial));
        findViewById(R.id.layoutSocial).setVisibility(View.GONE);

        // On a first launch publisherInfo is still null, so this call only adjusts phone or tablet
        // visibility; on a rerun it redraws the previously loaded header.
        setUIData();

        // The categories request shows the loading toast, which is why it runs before the profile
        // request.
        loadCategoriesData();

        loadPublisherInfo();

        gridView = (RecyclerView) findViewById(R.id.staggeredGridView);


        // Despite the field name, this is a plain vertical linear list.
        staggeredGridLayoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
        gridView.setLayoutManager(staggeredGridLayoutManager);
        gridView.addItemDecoration(new SpacesItemLinearDecoration((int) getResources().getDimensionPixelSize(R.dimen.margin_items)));
        gridView.setHasFixedSize(true);

        gridView.setItemViewCacheSize(20);
        gridView.setDrawingCacheEnabled(true);
        gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        // Only non-null on a rerun after reconnect; the old banner, interstitial and timer are
        // released before new ads may be created.
        if (adManager != null) {
            adManager.destroyBanner();
            adManager.destroyInterstitial();
            adManager.cancelBannerTimer();
            adManager = null;
        }

        if(!isDeepLink) {
            initAds();
        }
    }


    private void initAds() {

        // Ads are shown only when the user is neither premium nor in an active promotion.
        if (!user.isUserPremium() && !user.isPromotionActive()) {
            final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerFBLayout);
            adManager = new AdManager(PublisherDetailActivity.this, bannerLayout);
            adManager.loadBanner();
        }

    }

    private void setActionBar(final String textActionBar) {
        ((TextView) findViewById(R.id.textTitle)).setText(textActionBar.toUpperCase());
        findViewById(R.id.iconOption).setVisibility(View.INVISIBLE);
        findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Back navigation here is always the default, whether or not the screen came from
                // a deep link.
                onBackPressed();
            }
        });
    }

    private void loadPublisherInfo() {


        // For publisher 42 the path becomes "/publisher/42/profile.json?auth_token=" plus the
        // token. The token is read at call time, so a rerun after reconnect uses the refreshed
        // one.
        final String requestUrl = Constants.getBaseUrl() + "/publisher/" + publisherId + "/profile.json?auth_token=" + application.getMyUser().getAuth_token();
        api.getListaPublishersByUrl(requestUrl, new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(final List<?> response) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                // A list that Utils.checkLista accepts fills the header; anything else shows the
                // generic connection error.
                if (Utils.checkLista(response)) {
                    setDataContributor(response);
                } else {
                    ToastManager.showConnectionErrorSuperToast(context);
                }

            }

            @Override
            public void onServerFinish(final List<?> response) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                if (Utils.checkLista(response)) {
                    // A server list whose first element is a Boolean leaves the header unchanged
                    // and shows no message.
                    if (!(response.get(0) instanceof Boolean)) {
                        setDataContributor(response);
                    }
                } else {
                    ToastManager.showConnectionErrorSuperToast(context);
                }
            }

            @Override
            public void onServerError(final SymbolsError error) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // With no message from the server, the generic connection error is shown instead.
                if (StringUtils.isEmpty(error.getMessage())) {
                    ToastManager.showConnectionErrorSuperToast(context);
                } else {
                    ToastManager.showErrorMessageServerSuperToast(context, error);
                }
            }
        });

    }

    private void setDataContributor(final List<?> response) {
        // Expects the first element of the list to be a Publishers wrapper; only its publisher is
        // kept before the header is redrawn.
        final Publishers contributorSeries = (Publishers) response.get(0);
        publisherInfo = contributorSeries.getPublisher();

        setUIData();
    }

    protected void loadCategoriesData() {

        pDialog.show();

        // The device language is appended, for example "&locale=en", and an empty parameter map is
        // passed.
        final String url = Constants.getBaseUrl() + "/publisher/" + publisherId + "/categories.json?auth_token=" + application.getMyUser().getAuth_token() + "&locale=" + Locale.getDefault().getLanguage();

        api.getRawDataByUrl(url, new HashMap<String, String>(), new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(final Object response) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();

                }
                if (response == null) {
                    ToastManager.showConnectionErrorSuperToast(activity);
                } else {

                    // The raw string is first checked for an error status, and only status 200 is
                    // treated as success.
                    final SymbolsError error = ConnectionManager.handleError((String) response);
                    if (error.getStatus() == 200) {
                        // If parsing or any of the nested getters fails, the list is left as it
                        // was and no message appears.
                        try {
                            setData(new Gson().fromJson((String) response, PublisherCategoriesData.class).getCategoriesData().getCategories());
                        } catch (final Exception e) {
                        }
                    } else {

                        if (StringUtils.isEmpty(error.getMessage())) {
                            ToastManager.showConnectionErrorSuperToast(activity);
                        } else {
                            ToastManager.showErrorMessageServerSuperToast(activity, error);
                        }
                    }
                }
            }
        });
    }

    protected void setData(final List<?> response) {
        // Guards against a late callback reaching a screen that is closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // getFeaturedAdapter must run before clear, because it is what creates listCategories; on
        // the first call the list would otherwise still be null.
        gridView.setAdapter(getFeaturedAdapter());
        listCategories.clear();
        listCategories.addAll((List<PublisherCategoriesData.Categories>) response);
        featuredAdapter.notifyDataSetChanged();
    }

    /**
     * Side effect: replaces both listCategories and featuredAdapter with new instances bound to
     * the current publisherId.
     */
    protected RecyclerView.Adapter getFeaturedAdapter() {
        listCategories = new ArrayList<PublisherCategoriesData.Categories>();
        featuredAdapter = new PublisherCategoryAdapter(activity, (ArrayList<PublisherCategoriesData.Categories>) listCategories, publisherId);
        return featuredAdapter;
    }

    private void setUIData() {

        final ImageView libImage = (ImageView) findViewById(R.id.libImage);
        final TextView libName = (TextView) findViewById(R.id.libName);
        final TextView libDescription = (TextView) findViewById(R.id.libDescription);


        // On phones the user name is hidden and the scrollable description is shown; tablets keep
        // the layout's defaults.
        if (!Utils.isTableta(activity)) {
            findViewById(R.id.userName).setVisibility(View.GONE);
            findViewById(R.id.scrollLibDescription).setVisibility(View.VISIBLE);
        }

        // Without profile data only the visibility changes above apply, and the header fields keep
        // their layout contents.
        if (publisherInfo != null) {

            // A single dialog serves both the header tap and the description tap.
            final ContributorsDialog contributorDialog = new ContributorsDialog(activity);


            findViewById(R.id.layoutLibraryDetail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    contributorDialog.showPublisherProfile(publisherInfo);
                }
            });

            libName.setText(publisherInfo.getName());
            libName.setTypeface(Utils.FONT_BOLD);
            libDescription.setText(publisherInfo.getDescription());
            libDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    contributorDialog.showPublisherProfile(publisherInfo);
                }
            });


            // A photo is loaded only when its URL is non-null and not empty; otherwise the image
            // keeps whatever the layout set.
            if (publisherInfo.getPhoto() != null && !publisherInfo.getPhoto().equalsIgnoreCase("")) {
                Picasso
                        .with(context)
                        .load(publisherInfo.getPhoto())
                               .resize(context.getResources().getDimensionPixelSize(R.dimen.iconXBig), context.getResources().getDimensionPixelSize(R.dimen.iconXBig))
                        .centerCrop()
                        .into(libImage);

                libImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Fixes the image to the same iconXBig square that Picasso resizes to, centers it
                // vertically and drops any padding.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconXBig),context.getResources().getDimensionPixelSize(R.dimen.iconXBig));
                params.gravity= Gravity.CENTER_VERTICAL;
                libImage.setLayoutParams(params);
                libImage.setPadding(0,0,0,0);

            }
        }
    }

    @Override
    protected void onPause() {
        // Cancels all SuperActivityToasts, including the loading toast, so none outlives the
        // visible screen.
        SuperActivityToast.cancelAllSuperActivityToasts();

        SyncService.stopService(getApplicationContext());

        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(traceReceiver);


        if(adManager!=null){
            adManager.cancelBannerTimer();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From Android O a service started while the app may be in the background has to be
        // started as a foreground service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), SyncService.class));
        } else {
            startService(new Intent(getApplicationContext(), SyncService.class));
        }

        // The logout action is only received while the screen is resumed.
        registerReceiver(traceReceiver, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Created with the activity so that it already exists when onResume registers it.
     */
    TraceReceiver traceReceiver = new TraceReceiver() {
        @Override
        protected void onAuthNeeded() {
            reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
                @Override
                public void onReconnectSuccess() {
                    // After a successful reconnect the full setup runs again, reloading both
                    // requests with the new token.
                    onCreate();
                }

                @Override
                public void onReconnectError() {
                    reconnectManager.logout();
                }
            });
        }
    };


    @Override
    protected void onStop() {
        // Passes the stop to the API client on each onStop.
        api.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        api.onDestroy();

        // Releases ads here as well, since the rerun path in setup is the only other place they
        // are destroyed.
        if(adManager!=null){
            adManager.destroyBanner();
            adManager.destroyInterstitial();
            adManager.cancelBannerTimer();
        }

        super.onDestroy();
    }
}
