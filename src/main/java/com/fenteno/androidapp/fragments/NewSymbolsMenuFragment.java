/*
 * Builds the side navigation menu of the main screen. It shows the signed-in user's name and
 * avatar, decides which entries are visible from the user's flags and subscription, and on each
 * tap asks the hosting MainActivity to swap the content fragment. onViewCreated sets the order: it
 * reads the user from the local database, fills the header and visibility, attaches click
 * listeners, and then builds menuViewHashMap. That map lets setMenuSelected tint the chosen entry
 * and reset the others. Last, the subscription is fetched asynchronously and may reveal premium
 * entries. currentMenu is shared state that the search-icon logic reads, so it must be updated
 * before the action-bar icon is refreshed.
 */
package com.fenteno.androidapp.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Subscription;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.dialogs.PaymentDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;

import java.util.HashMap;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Menu fragment whose selection state lives in currentMenu and whose entry views are looked up
 * through menuViewHashMap.
 */
public class NewSymbolsMenuFragment extends Fragment {
    private static String TAG = "NewSymbolsMenuFragment";
    /**
     * Entry highlighted when the view is first created; it stays FEATURED unless the
     * three-argument constructor supplies another.
     */
    private MENU initMenu = MENU.FEATURED;
    /**
     * When true, the featured entry is shown and releases hidden; when false, the reverse.
     */
    private boolean newHome = true;
    private View contentView;
    /**
     * Maps each MENU value to its view so that selection can recolour entries. REMOTE is added
     * only once a recommended shelf has been inflated.
     */
    private HashMap<MENU, View> menuViewHashMap;
    private ApiClient24Symbols api;
    /**
     * Menu currently selected. setSearchLogic reads it to decide whether the action-bar icon
     * becomes a search button.
     */
    private MENU currentMenu;
    private User user;
    /**
     * Latest subscription received from either the database or the server callback; null until one
     * arrives.
     */
    private Subscription subscriptionStatus;

    /**
     * Created in onViewCreated. onActivityResult forwards to it, so results must not arrive before
     * the view exists.
     */
    private PaymentDialog paymentDialog;

    /**
     * Keys for menuViewHashMap and values of currentMenu. CONFIG and LIKE hide the search icon
     * when the user header is refreshed.
     */
    public enum MENU {
        CONFIG, BIBLIO, READING, LIKE, PREMIUM, OFFLINE, FEATURED, RELEASES, REMOTE,FREE,CATEGORIES
    }

    /**
     * The framework recreates fragments through the no-argument constructor. api is then null and
     * gets built in onCreateView, with initMenu left at FEATURED and newHome at true.
     */
    public NewSymbolsMenuFragment() {
    }

    public NewSymbolsMenuFragment(ApiClient24Symbols api, MENU initMenu, boolean newHome) {
        this.api = api;
        this.initMenu = initMenu;
        this.newHome = newHome;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to a client built from the activity when this fragment was created without
        // one.
        if (api == null) {
            api = new ApiClient24Symbols(getActivity());
        }
        contentView = inflater.inflate(R.layout.fragment_new_menu, null);
        Utils.overrideFonts(getActivity(), contentView.findViewById(R.id.parent));
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before updateMyUser because switchActionBarIcon and setSearchLogic read currentMenu.
        currentMenu = initMenu;
        // The user comes from the local database; the handler is closed right after the single
        // read.
        DatabaseHandler db = new DatabaseHandler(getActivity());
        User myUser = db.getUserDetails();
        db.close();
        // Fills the header and visibility before listeners and the menu map are set up.
        updateMyUser(myUser);
        initView();
        // After a successful subscription, the main screen is relaunched with a cleared task and
        // this activity is finished, so the menu is rebuilt with premium state.
        paymentDialog = new PaymentDialog(getActivity(), new PaymentDialog.PaymentListener() {
            @Override
            public void onSubscriptionSuccess() {
                MainActivity.launchMainClearTop(getActivity());
                getActivity().finish();
            }
        });
        // The map must exist before setMenuSelected, which looks the selected view up in it.
        createMenuHash();
        setMenuSelected(currentMenu);
        // Runs last; its callbacks arrive later and can only widen the premium and offline
        // visibility set above.
        loadSubscription();
    }

    /**
     * Adds a text entry for the user's recommended shelf under layoutRemote. Tapping it opens the
     * shelf's books by path and selects MENU.REMOTE.
     */
    private void loadRecommendedShelf() {
        // The map check keeps repeated calls to updateMyUser from adding a second shelf entry.
        if(user.getRecommended_shelf()!=null && menuViewHashMap.get(MENU.REMOTE)==null){
            TextView menuItem = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_menu_text,null);
            Utils.overrideFonts(getActivity(),menuItem.findViewById(R.id.textMenuItem));
            final String name = user.getRecommended_shelf().getName();
            menuItem.setText(name);
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener reads user at click time, so it uses whatever user updateMyUser
                    // stored last.
                    switchFragment(new RemoteBooksFragment(name, api, user.getRecommended_shelf().getBooks_path()));
                    switchActionBarName(name);
                    setMenuSelected(MENU.REMOTE);
                    switchActionBarIcon(true);
                }
            });
            // Registering the view lets setMenuSelected highlight it and reset it like the fixed
            // entries.
            menuViewHashMap.put(MENU.REMOTE,menuItem);
            LinearLayout parent = contentView.findViewById(R.id.layoutRemote);
            parent.addView(menuItem);
        }
    }

    /**
     * Requests the user's subscription list by URL and hands the first element to
     * setDataSuscription from both the cached and the server callback.
     */
    private void loadSubscription() {
        // The URL is the base URL, then the subscription path, then the user's auth token as a
        // query parameter.
        String url = Constants.getBaseUrl() + "/user/subscription.json?auth_token=" + user.getAuth_token();
        api.getListaSubscriptionByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {

            @Override
            public void onDatabaseFinish(List<?> result) {
                // The cached result is applied only when Utils.checkLista accepts the list.
                if (Utils.checkLista(result)) {
                    setDataSuscription(result);
                }
            }

            @Override
            public void onServerFinish(List<?> result) {
                // A server list whose first element is a Boolean is not a subscription and is
                // skipped, which avoids the Subscription cast in setDataSuscription.
                if (Utils.checkLista(result) && !(result.get(0) instanceof Boolean)) {
                    setDataSuscription(result);
                }
            }

            // On a server error nothing changes; the visibility set by updateMyUser stays.
            @Override
            public void onServerError(SymbolsError error) {
            }
        });
    }

    /**
     * Expects result.get(0) to be a Subscription; any other type throws ClassCastException at the
     * cast.
     */
    private void setDataSuscription(List<?> result) {
        subscriptionStatus = (Subscription) result.get(0);
        // Only a premium user whose subscription is not cancelable gets both entries forced
        // visible. This can undo the GONE that updateMyUser set on layoutPremium.
        if (user.isUserPremium() && !subscriptionStatus.isCancelable()) {
            contentView.findViewById(R.id.layoutPremium).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.layoutOffline).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the lookup for the fixed entries. CONFIG maps to the settings icon, and the rest map
     * to layouts or text views whose colours setBackgroundOn and setBackgroundOff change.
     */
    private void createMenuHash() {
        menuViewHashMap = new HashMap<>();
        menuViewHashMap.put(MENU.CONFIG, contentView.findViewById(R.id.imageConfig));
        menuViewHashMap.put(MENU.BIBLIO, contentView.findViewById(R.id.layoutBiblio));
        menuViewHashMap.put(MENU.READING, contentView.findViewById(R.id.layoutReading));
        menuViewHashMap.put(MENU.LIKE, contentView.findViewById(R.id.layoutLike));
        menuViewHashMap.put(MENU.PREMIUM, contentView.findViewById(R.id.layoutPremium));
        menuViewHashMap.put(MENU.OFFLINE, contentView.findViewById(R.id.layoutOffline));
        menuViewHashMap.put(MENU.FEATURED, contentView.findViewById(R.id.featuredBooks));
        menuViewHashMap.put(MENU.RELEASES, contentView.findViewById(R.id.releasesBooks));
        menuViewHashMap.put(MENU.FREE, contentView.findViewById(R.id.freeBooks));
        menuViewHashMap.put(MENU.CATEGORIES, contentView.findViewById(R.id.categories));
    }

    /**
     * Highlights menu with free_color and turns every other mapped entry off.
     */
    private void setMenuSelected(MENU menu) {
        currentMenu = menu;
        // If menu has no view yet, get returns null and setBackgroundOn does nothing, because null
        // fails each instanceof check.
        View currentMenuView = menuViewHashMap.get(menu);
        setBackgroundOn(currentMenuView);
        // FEATURED refreshes the action-bar icon here because currentMenu has just changed to it.
        if(currentMenu.equals(MENU.FEATURED)){
            switchActionBarIcon(true);
        }
        for (MENU otherMenu : menuViewHashMap.keySet()) {
            if (!otherMenu.equals(menu)) {
                setBackgroundOff(menuViewHashMap.get(otherMenu));
            }
        }
    }

    /**
     * Turns every entry off; used when search opens, since search has no menu entry of its own.
     */
    private void setAllMenuOff() {
        View currentMenuView;
        for (MENU otherMenu : menuViewHashMap.keySet()) {
            currentMenuView = menuViewHashMap.get(otherMenu);
            setBackgroundOff(currentMenuView);
        }
    }

    /**
     * Stores the user and redraws the header, entry visibility and the action-bar icon from the
     * user's flags. It needs contentView to be inflated.
     */
    public void updateMyUser(User user) {
        this.user = user;
        // An empty or null name falls back to the username. For example, name "" and username
        // "reader1" shows "reader1".
        String nombre = user.getName() != null && user.getName().length() > 0 ? user.getName() : user.getUsername();
        // A missing surname becomes an empty string so that no old text remains.
        String apellido = user.getSurname() != null && user.getSurname().length() > 0 ? user.getSurname() : "";
        ((TextView) contentView.findViewById(R.id.name)).setText(nombre);
        ((TextView) contentView.findViewById(R.id.surname)).setText(apellido);
        ((TextView) contentView.findViewById(R.id.name)).setTypeface(Utils.FONT_BOLD);
        ((TextView) contentView.findViewById(R.id.surname)).setTypeface(Utils.FONT_BOLD);

        ImageView imgView = (ImageView) contentView.findViewById(R.id.imagenPerfil);
        // The avatar is resized to a square of iconBigHeight pixels and cropped to a circle,
        // whether it comes from a URL or the bundled placeholder.
        int size = getResources().getDimensionPixelOffset(R.dimen.iconBigHeight);
        if (user.getAvatar() != null) {
            Picasso.with(getActivity()).load(user.getAvatar()).resize(size, size).transform(new CropCircleTransformation()).into(imgView);
        } else {
            Picasso.with(getActivity()).load(R.drawable.menu_lat_img_user).resize(size, size).transform(new CropCircleTransformation()).into(imgView);
        }
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(size, size);
        imgParams.gravity = Gravity.CENTER_VERTICAL;
        imgView.setLayoutParams(imgParams);
        // First pass: premium hides the upgrade entry and shows offline, an active promotion shows
        // both, and everyone else sees only the upgrade entry.
        if (user.isUserPremium()) {
            contentView.findViewById(R.id.layoutPremium).setVisibility(View.GONE);
            contentView.findViewById(R.id.layoutOffline).setVisibility(View.VISIBLE);
        } else if (user.isPromotionActive()) {
            contentView.findViewById(R.id.layoutPremium).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.layoutOffline).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.layoutPremium).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.layoutOffline).setVisibility(View.GONE);
        }
        // Second pass, which overrides the first for layoutPremium. Example: a premium user with
        // can_be_premium true ends with both entries visible. With it false, upgrade is hidden and
        // offline is shown whatever the first pass did.
        if(user.can_be_premium()){
            contentView.findViewById(R.id.layoutPremium).setVisibility(View.VISIBLE);
        }else{
            contentView.findViewById(R.id.layoutPremium).setVisibility(View.GONE);
            contentView.findViewById(R.id.layoutOffline).setVisibility(View.VISIBLE);
        }

        // The categories entry follows the user's show_categories flag.
        if(user.show_categories()){
            contentView.findViewById(R.id.categories).setVisibility(View.VISIBLE);
        }else{
            contentView.findViewById(R.id.categories).setVisibility(View.GONE);
        }
        // Featured and releases are mutually exclusive, chosen by newHome.
        if(newHome){
            contentView.findViewById(R.id.featuredBooks).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.releasesBooks).setVisibility(View.GONE);
        }else{
            contentView.findViewById(R.id.featuredBooks).setVisibility(View.GONE);
            contentView.findViewById(R.id.releasesBooks).setVisibility(View.VISIBLE);
        }

        loadRecommendedShelf();


        // Shows the search icon for every menu except settings and favourites.
        switchActionBarIcon(currentMenu != MENU.CONFIG && currentMenu != MENU.LIKE);

    }

    /**
     * Attaches a tap handler to each fixed entry. Each handler swaps the content fragment, sets
     * the title, updates the search icon and marks its entry selected.
     */
    private void initView() {
        contentView.findViewById(R.id.imageConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new ConfigurationFragment(api));
                switchActionBarName(getActivity().getString(R.string.configuration));
                switchActionBarIcon(false);
                setMenuSelected(MENU.CONFIG);
            }
        });
        contentView.findViewById(R.id.layoutBiblio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new ProfileFragment(api, user));
                switchActionBarName(user.getUsername());
                switchActionBarIcon(true);
                setMenuSelected(MENU.BIBLIO);
            }
        });
        contentView.findViewById(R.id.layoutReading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new ReadingFragment(api, user));
                switchActionBarName(getActivity().getString(R.string.readings));
                switchActionBarIcon(true);
                setMenuSelected(MENU.READING);
            }
        });
        contentView.findViewById(R.id.layoutLike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new FavoritesFragment(api, true, true, user));
                switchActionBarName(getActivity().getString(R.string.favorites));
                switchActionBarIcon(false);
                setMenuSelected(MENU.LIKE);
            }
        });
        // The upgrade entry opens payment instead of switching content, so the selection does not
        // change.
        contentView.findViewById(R.id.layoutPremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bePremium();
            }
        });
        contentView.findViewById(R.id.layoutOffline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new DownloadsFragment(api));
                switchActionBarName(getActivity().getString(R.string.my_downloads));
                switchActionBarIcon(true);
                setMenuSelected(MENU.OFFLINE);
            }
        });
        contentView.findViewById(R.id.featuredBooks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new FeaturedFragment(api));
                switchActionBarName(getActivity().getString(R.string.featured));
                // setMenuSelected runs before switchActionBarIcon here, so setSearchLogic already
                // sees FEATURED and wires the search button.
                setMenuSelected(MENU.FEATURED);
                switchActionBarIcon(true);
            }
        });
        contentView.findViewById(R.id.releasesBooks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new ReleasesFragment(api));
                switchActionBarName(getActivity().getString(R.string.releases));
                setMenuSelected(MENU.RELEASES);
                switchActionBarIcon(true);
            }
        });
        contentView.findViewById(R.id.freeBooks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new FreeBooksFragment(api));
                switchActionBarName(getActivity().getString(R.string.free_books));
                setMenuSelected(MENU.FREE);
                switchActionBarIcon(true);
            }
        });
        contentView.findViewById(R.id.categories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new CategoriesFragment(api));
                switchActionBarName(getActivity().getString(R.string.categories));
                setMenuSelected(MENU.CATEGORIES);
                switchActionBarIcon(true);
            }
        });

    }

    /**
     * Resets an entry to its unselected colours. In a LinearLayout only direct ImageView and
     * TextView children are tinted white, while a standalone TextView uses menu_text.
     */
    private void setBackgroundOff(View item) {
        // A null or unrecognised view matches no branch and is left unchanged.
        if (item instanceof LinearLayout) {
            LinearLayout item_linear = (LinearLayout) item;
            int childCount = item_linear.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = item_linear.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
                } else if (child instanceof TextView) {
                    ((TextView) child).setTextColor(getResources().getColor(R.color.white));
                }
            }
        } else if (item instanceof TextView) {
            ((TextView) item).setTextColor(getResources().getColor(R.color.menu_text));
        } else if (item instanceof ImageView) {
            ((ImageView) item).setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Mirrors setBackgroundOff but uses free_color for every case, including standalone text.
     */
    private void setBackgroundOn(View item) {
        if (item instanceof LinearLayout) {
            LinearLayout item_linear = (LinearLayout) item;
            int childCount = item_linear.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = item_linear.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(ContextCompat.getColor(getActivity(), R.color.free_color), PorterDuff.Mode.SRC_IN);
                } else if (child instanceof TextView) {
                    ((TextView) child).setTextColor(getResources().getColor(R.color.free_color));
                }
            }
        } else if (item instanceof TextView) {
            ((TextView) item).setTextColor(getResources().getColor(R.color.free_color));
        } else if (item instanceof ImageView) {
            ((ImageView) item).setColorFilter(ContextCompat.getColor(getActivity(), R.color.free_color), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the fragment to MainActivity.switchContent. Other hosts are ignored.
     */
    private void switchFragment(Fragment homeFragment) {
        // Cancels open toasts first so that they do not stay over the new screen.
        SuperActivityToast.cancelAllSuperActivityToasts();
        // Returns when the fragment is detached, so late callbacks cannot call into a missing
        // activity.
        if (getActivity() == null)
            return;
        if (getActivity() instanceof MainActivity) {
            MainActivity fca = (MainActivity) getActivity();
            fca.switchContent(homeFragment);
        }
    }


    private void switchActionBarName(String fragmentName) {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof MainActivity) {
            MainActivity fca = (MainActivity) getActivity();

        }
    }

    /**
     * Shows the action-bar option icon only when the caller asks for it and the user's show_search
     * flag allows it. Otherwise the icon is hidden.
     */
    private void switchActionBarIcon(boolean showSearch) {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof MainActivity) {
            MainActivity fca = (MainActivity) getActivity();
            if (showSearch && user.show_search()) {
                // The icon view may not exist in the host's layout; both branches check for null
                // before touching it.
                if(fca.findViewById(R.id.iconOption)!=null) {
                    fca.findViewById(R.id.iconOption).setVisibility(View.VISIBLE);
                    setSearchLogic(fca);
                }
            } else {
                if(fca.findViewById(R.id.iconOption)!=null) {
                    fca.findViewById(R.id.iconOption).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the catalogue menus turn the option icon into a search button that opens SearchFragment
     * and clears the menu selection.
     */
    private void setSearchLogic(final MainActivity fca) {
        if (currentMenu.equals(MENU.FEATURED) || currentMenu.equals(MENU.RELEASES) || currentMenu.equals(MENU.FREE)|| currentMenu.equals(MENU.CATEGORIES)) {
            ((ImageView) fca.findViewById(R.id.iconOption)).setImageResource(R.drawable.ic_buscar);
            fca.findViewById(R.id.iconOption).setPadding(10, 10, 10, 10);
            fca.findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFragment(new SearchFragment(api));
                    switchActionBarName(getActivity().getString(R.string.search));
                    switchActionBarIcon(false);
                    setAllMenuOff();
                }
            });
        } else {
            // Other menus only reset the padding; the image and listener are not changed here.
            fca.findViewById(R.id.iconOption).setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Opens the in-app payment dialog when Utils.checkGoogleServices passes. Otherwise it opens
     * the host's subscriptions page in an external viewer.
     */
    private void bePremium() {
        if (Utils.checkGoogleServices(getActivity())) {
            paymentDialog.show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Constants.getUrlHost() + "/subscriptions"));
            startActivity(intent);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Only logs and forwards the result; purchase results reach the payment dialog through this
     * method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        paymentDialog.onActivityResult(requestCode, resultCode, data);
    }


}
