/*
 * Shows a paged grid of the users who follow a given user, with pull-to-refresh, endless scrolling
 * and a count label. onCreateView builds the views and the adapter and requests page 1; loadData
 * fetches one page, and setData replaces or appends the users and keeps the Followers response,
 * whose pagination chooses the next request. The scroll listener compares item counts through
 * loading and previousTotalItemCount to see when the end of the list is near. The more flag is
 * cleared when a request starts and set after a successful setData, so scrolling never starts a
 * second request while one is pending. Follow or unfollow actions from the dialog reload page 1.
 */
package com.fenteno.androidapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Followers;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.adapters.ListSocialAdapter;
import com.fenteno.androidapp.dialogs.FollowDialog;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FollowersFragment extends Fragment {

    private static final String TAG = FollowersFragment.class.getSimpleName();

    /**
     * Created in onCreateView only when null; onStop and onDestroy pass their calls on to it.
     */
    private ApiClient24Symbols api;

    private Context mContext;
    private View view;

    private String name;
    /**
     * The user whose followers are listed; with the no-argument constructor it stays null, and
     * loadData then returns at once, so nothing loads.
     */
    private User user;

    /**
     * Loading indicator, shown at the start of each request and dismissed in every callback.
     */
    private SuperActivityToast pDialog;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView gridView;
    private RecyclerView.LayoutManager staggeredGridLayoutManager;
    private ListSocialAdapter adapter;
    private List<User> list;

    private TextView number;

    //Variables para hacer el auto scroll y cargar mas datos
    int visibleThreshold = 5;
    /**
     * Incremented on each scroll trigger and reset to startingPageIndex when the list shrinks; the
     * page actually requested comes from the response's next_page, not from this counter.
     */
    int currentPage = 0;
    /**
     * Item count seen when the last load finished. loading turns false once the adapter count
     * grows past this value, or when the count shrinks to a non-empty list.
     */
    int previousTotalItemCount = 0;
    /**
     * Starts true, so when the first page grows the count from 0, the listener only records that
     * count and does not load again.
     */
    boolean loading = true;
    int startingPageIndex = 0;
    //Controla si el swipe esta activo o no.
    private int topIndex = 0;
    /**
     * False from the start of a request until setData succeeds; while false, the scroll listener
     * requests no further pages.
     */
    private boolean more = true;

    /**
     * Latest response; its pagination tells whether another page exists and which one to fetch. It
     * stays null until the first setData.
     */
    private Followers followers;

    public FollowersFragment() {
    }

    public FollowersFragment(User user) {
        super();
        this.user = user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (api == null) {
            api = new ApiClient24Symbols(getActivity());
        }

        mContext = getActivity();

        view = inflater.inflate(R.layout.fragment_followers, null);
        Utils.overrideFonts(mContext, view.findViewById(android.R.id.content));

        // A single indicator is built once here and reused by every loadData call.
        pDialog = ToastManager.createLoadingSuperToast(mContext, mContext.getString(R.string.info_loading_data));

        //Refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        //Esquema de colores para el swipe
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        //Configuramos donde tiene que cargar el progress
        swipeRefreshLayout.setProgressViewOffset(false,
                (int)getActivity().getResources().getDimensionPixelSize(R.dimen.marginTop),
                (int)getActivity().getResources().getDimensionPixelSize(R.dimen.marginTop)*2);

        gridView = (RecyclerView) view.findViewById(R.id.staggeredGridView);

        TextView tName = (TextView) view.findViewById(R.id.name);
        tName.setText(mContext.getString(R.string.followers));

        number = (TextView) view.findViewById(R.id.number);

        list = new ArrayList<User>();
        // Any change in follow state reloads page 1, which setData treats as a full replacement,
        // so the list and its count reflect the change.
        FollowDialog followDialog = new FollowDialog(getActivity(), new FollowDialog.FollowListener() {
            @Override
            public void onFollow() {
                //Recargar lista de followers
                loadData(1);
            }

            @Override
            public void onUnfollow() {
                //Recargar lista de followers
                loadData(1);
            }
        });

        // The column count comes from resources. Because this is a StaggeredGridLayoutManager,
        // onScrolled always takes its second branch.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.num_cols_social), StaggeredGridLayoutManager.VERTICAL);
        gridView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_items)));
        gridView.setLayoutManager(staggeredGridLayoutManager); //Definir layoutmanager

        adapter = new ListSocialAdapter(mContext, list, followDialog);
        gridView.setAdapter(adapter);

        loadData(1);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(1);
            }
        });

        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Number of items in the adapter, as reported through the layout manager.
                int totalItemCount = staggeredGridLayoutManager.getItemCount();
                //Solo se realizara la carga del siguiente de pagina si...
                //...si el proceso de carga termino
                //...si hubo almenos una respuesta proveniente del servidor
                if (!(staggeredGridLayoutManager instanceof StaggeredGridLayoutManager)) {
                    int lastVisibleItem;
                    int firstVisibleItem;
                    if (staggeredGridLayoutManager instanceof LinearLayoutManager) {
                        lastVisibleItem =((LinearLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
                        firstVisibleItem = 0;
                    } else if (staggeredGridLayoutManager instanceof GridLayoutManager) {
                        lastVisibleItem =((GridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
                        firstVisibleItem = 0;
                    } else {
                        lastVisibleItem = 0;
                        firstVisibleItem = 0;
                    }

                    // A shrinking list, such as one reset to page 1, restarts the tracking from
                    // the new count.
                    if (totalItemCount < previousTotalItemCount) {
                        //Si la lista se ha reducido, reiniciar la paginacion
                        currentPage = startingPageIndex;
                        previousTotalItemCount = totalItemCount;
                        if (totalItemCount == 0) {
                            loading = true;
                        }
                    }

                    // Growth beyond the recorded count means a page has arrived, so the next
                    // trigger is allowed.
                    if (loading && (totalItemCount > previousTotalItemCount)) {
                        loading = false;
                        previousTotalItemCount = totalItemCount;
                    }

                    // Fires when the last visible position is within visibleThreshold of the end.
                    // For example, 20 items with position 16 visible gives 16 + 5 = 21 > 20. A
                    // request goes out only if more is set and current_page differs from
                    // total_pages, but loading becomes true either way, so the next trigger waits
                    // for the count to grow.
                    if (!loading && (lastVisibleItem + visibleThreshold) > totalItemCount) {
                        currentPage++;
                        if (more && followers.getPagination().getCurrent_page() != followers.getPagination().getTotal_pages())
                            loadData(followers.getPagination().getNext_page());
                        loading = true;
                    }

                    //Si esta activado el swipe y el primer elemento visible NO es el primero entonces lo desactivamos
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setEnabled(firstVisibleItem == 0);
                    }
                } else {
                    // Each span reports its own last visible position, and getLastVisibleItem
                    // takes the largest; the first completely visible positions are reduced to the
                    // smallest valid one.
                    int [] lastVisibleItem =((StaggeredGridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPositions(null);
                    getLastVisibleItem(lastVisibleItem);
                    int [] firstVisibleItem =((StaggeredGridLayoutManager) staggeredGridLayoutManager).findFirstCompletelyVisibleItemPositions(null);
                    getFirstVisibleItem(firstVisibleItem);
                    if (totalItemCount < previousTotalItemCount) {
                        //Si la lista se ha reducido, reiniciar la paginacion
                        currentPage = startingPageIndex;
                        previousTotalItemCount = totalItemCount;
                        if (totalItemCount == 0) {
                            loading = true;
                        } else {
                            loading = false;
                        }
                    }

                    if (loading && (totalItemCount > previousTotalItemCount)) {
                        loading = false;
                        previousTotalItemCount = totalItemCount;
                    }


                    // Same trigger rule as the linear branch, applied to the largest last position
                    // across spans.
                    if (!loading && (getLastVisibleItem(lastVisibleItem) + visibleThreshold) > totalItemCount) {
                        currentPage++;
                        if (more && followers.getPagination().getCurrent_page() != followers.getPagination().getTotal_pages())
                            loadData(followers.getPagination().getNext_page());
                        loading = true;
                    }

                    //Si esta activado el swipe y el primer elemento visible NO es el primero entonces lo desactivamos
                    if (swipeRefreshLayout != null) {
                        // Pull-to-refresh is enabled only when the first completely visible item
                        // is position 0. If no span has one, the helper also returns 0, so refresh
                        // stays enabled.
                        swipeRefreshLayout.setEnabled(getFirstVisibleItem(firstVisibleItem) == 0);
                    }
                }
            }
        });

        // topIndex is 0 and is never reassigned in this class, so refresh starts out enabled.
        if (topIndex >= 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        return view;
    }

    /**
     * Returns the largest entry, or 0 for an empty array; for example {7, 9} gives 9.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize= lastVisibleItemPositions[i];
            }
        }

        return maxSize;
    }

    /**
     * Returns the smallest non-negative position in the array, or 0 if there is none.
     */
    private int getFirstVisibleItem(int[] firstVisibleItemPositions) {
        int maxSize = 0;
        boolean found = false;
        for (int i = 0; i < firstVisibleItemPositions.length; i++) {
            // Spans with no completely visible item report -1 (RecyclerView.NO_POSITION) and are
            // skipped; for example {-1, 4, 2} gives 2.
            if (firstVisibleItemPositions[i] < 0) {
                continue;
            }
            if (!found || firstVisibleItemPositions[i] < maxSize) {
                maxSize= firstVisibleItemPositions[i];
                found = true;
            }
        }

        return maxSize;
    }

    private void loadData(final int page) {
        if (user == null) {
            return;
        }
        // Cleared here so the scroll listener cannot start another request until setData succeeds.
        more = false;

        AppApplication aplication = AppApplication.getApplication(mContext);
        pDialog.show();

        // The page goes into the query string; for example, page 2 ends the URL with "&page=2".
        String url = Constants.getBaseUrl() + "/user/" + user.getId() + "/followers" + ".json?auth_token=" + aplication.getMyUser().getAuth_token() + "&page=" + page;

        
        //Obtener los datos desde el servidor
        api.getListaFollowersByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {
            // Data may first come from the local database and later from the server; both paths
            // hand it to setData with the same page.
            @Override
            public void onDatabaseFinish(List<?> data) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                dismissRefreshing();

                if (Utils.checkLista(data)) {
                    //Mostrar los datos
                    setData(data, page);
                } else {
                    ToastManager.showConnectionErrorSuperToast(mContext);
                }
            }

            @Override
            public void onServerFinish(List<?> data) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                dismissRefreshing();

                if (Utils.checkLista(data)) {
                    // A server list that starts with a Boolean is ignored, with no toast and no
                    // change to the list.
                    if (!(data.get(0) instanceof Boolean)) {
                        setData(data, page);
                    }
                } else {
                    ToastManager.showConnectionErrorSuperToast(mContext);
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                dismissRefreshing();

                // A failure with an empty message gets the generic connection toast; otherwise the
                // server's own message is shown.
                if (StringUtils.isEmpty(error.getMessage())) {
                    ToastManager.showConnectionErrorSuperToast(mContext);
                } else {
                    ToastManager.showErrorMessageServerSuperToast(mContext, error);
                }
            }
        });
    }

    /**
     * Expects data.get(0) to be a Followers, and keeps it so the scroll listener can read its
     * pagination.
     */
    private void setData(List<?> data, int page) {
        followers = (Followers) data.get(0);
        List<User> listUser = followers.getUsers();
        // Page 1, whether from the first load, a refresh or a follow change, replaces the list;
        // any other page is appended.
        if (page == 1) {
            list.clear();
            list.addAll(listUser);
        } else {
            for (User user : listUser)
                list.add(user);
        }
        adapter.notifyDataSetChanged();

        // The label shows how many users are loaded so far, not a total reported by the server.
        number.setText(String.valueOf(list.size()));
        //Notificar que los datos ya existen y se puede inciar la carga del siguiente
        more = true;
    }

    /**
     * Stops the pull-to-refresh spinner only when it is running, so loads started from other paths
     * leave it untouched.
     */
    private void dismissRefreshing() {
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        // Repeats the check from onCreateView so refresh is enabled again when the fragment
        // returns to the foreground.
        if (topIndex >= 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // The API client is stopped before the fragment's own onStop runs.
        api.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The API client is released after the fragment's own onDestroy has run.
        api.onDestroy();
    }

}
