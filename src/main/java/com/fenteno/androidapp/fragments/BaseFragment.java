/*
 * Provides shared screen logic for fragments that show a paged list in a staggered grid. It
 * inflates the subclass layout, sets up pull-to-refresh, attaches the subclass adapter and loads
 * page 1 once the view exists. Subclasses supply the layout, the adapter and loadData, which is
 * called with 1 on first show and on refresh. It is called with the pagination's next page when
 * the listener from setOnScrollEnabled sees the end of the list approaching. The scroll listener
 * and subclasses share pagination, more and the loading counters, two hold-to-scroll buttons share
 * one Handler, and the API client is stopped and destroyed with the fragment.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Pagination;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemDecoration;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public abstract class BaseFragment extends Fragment {
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView gridView;
    protected TextView number;

    /**
     * This is the loading toast built in onCreateView, and dismissDialog hides it only while it is
     * showing.
     */
    protected SuperActivityToast pDialog;

    /**
     * The scroll listener reads this paging state. It is dereferenced there whenever the near-end
     * check passes and more is true, and its current, total and next page decide whether another
     * loadData call is made.
     */
    protected Pagination pagination;

    protected String name;

    /**
     * Only the sign of this value is read: zero or above enables pull-to-refresh in onCreateView
     * and onResume, and a negative value disables it.
     */
    protected int topIndex = 0;
    /**
     * When this is false, the scroll listener stops requesting pages even near the end of the
     * list.
     */
    protected boolean more = true;

    protected RecyclerView.LayoutManager staggeredGridLayoutManager;

    protected AppApplication aplication;
    protected View mPlaceHolderView;

    protected ApiClient24Symbols api;

    public BaseFragment() {}

    /**
     * Lets a caller share an existing API client; with the no-argument constructor, a client is
     * created in onCreateView instead.
     */
    public BaseFragment(ApiClient24Symbols apiClient24Symbols) {
        this.api = apiClient24Symbols;
    }

    public BaseFragment(String name, ApiClient24Symbols apiClient24Symbols) {
        this.name = name;
        this.api = apiClient24Symbols;
    }

    protected abstract int getFragmentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The client is created here so that a fragment built without one still has a client
        // before the first loadData call.
        if(api == null){
            api = new ApiClient24Symbols(getActivity());
        }
        aplication = (AppApplication) getActivity().getApplication();
        View view = inflater.inflate(getFragmentLayout(), null);

        Utils.overrideFonts(getActivity(), view.findViewById(android.R.id.content));
        this.pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_books));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        if(swipeRefreshLayout!=null) {
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            // The refresh spinner starts at marginTop and ends at twice that, for example 16px and
            // 32px for a 16px dimension.
            swipeRefreshLayout.setProgressViewOffset(false, getActivity().getResources().getDimensionPixelSize(R.dimen.marginTop),
                    getActivity().getResources().getDimensionPixelSize(R.dimen.marginTop)*2);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh always restarts from page 1, not from the current page.
                    loadData(1);
                }
            });
            if(topIndex>=0) swipeRefreshLayout.setEnabled(true);
            else swipeRefreshLayout.setEnabled(false);
        }

        gridView = (RecyclerView) view.findViewById(R.id.staggeredGridView);
        gridView.setTag(TAG);
        number = (TextView)view.findViewById(R.id.number);

        // The column count comes from a resource integer, so it can differ per configuration. The
        // manual scroll code and the paging code cast this manager back to
        // StaggeredGridLayoutManager.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.num_cols), StaggeredGridLayoutManager.VERTICAL);
        gridView.setLayoutManager(staggeredGridLayoutManager);
        gridView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_items)));
        gridView.setAdapter(getAdapter());
        gridView.setHasFixedSize(true);
        gridView.setItemViewCacheSize(20);
        gridView.setDrawingCacheEnabled(true);
        gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        upButton = (ImageButton)view.findViewById(R.id.upButton);
        downButton = (ImageButton)view.findViewById(R.id.downButton);

        createButtonsIfNeeded();


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first page is loaded only after the view hierarchy exists, so results can be bound
        // to gridView and its adapter.
        loadData(1);
    }

    /**
     * Receives the page number to fetch: 1 on first show and on refresh, or the pagination's next
     * page from the scroll listener.
     */
    abstract void loadData(int i);

    protected abstract RecyclerView.Adapter getAdapter();

    /**
     * Both buttons share this Handler. While it is non-null a press is in progress, so an
     * ACTION_DOWN on either button is ignored until release or cancel.
     */
    private Handler mHandler;
    private ImageButton upButton;
    private ImageButton downButton;

    private void createButtonsIfNeeded(){
        upButton.setVisibility(View.GONE);
        downButton.setVisibility(View.GONE);
        if(upButton!=null) {
            // This runnable re-posts itself every 50 ms, so holding a button moves one position
            // per tick, about 20 per second, until the touch listener removes the callback.
            final Runnable scrollDownListener = new Runnable() {
                @Override
                public void run() {
                    manualScrollDown();
                    mHandler.postDelayed(this, 50);
                }
            };

            final  Runnable scrollUpListener = new Runnable() {
                @Override
                public void run() {
                    manualScrollUp();
                    mHandler.postDelayed(this, 50);
                }
            };

            upButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            if(mHandler != null) return true;
                            mHandler = new Handler();
                            mHandler.postDelayed(scrollUpListener, 50);
                            break;
                        }
                        // Release removes the pending tick and drops the Handler, which ends the
                        // repeat and lets the next press start a new one; cancel below does the
                        // same.
                        case MotionEvent.ACTION_UP: {
                            if(mHandler == null) return true;
                            mHandler.removeCallbacks(scrollUpListener);
                            mHandler = null;
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:{
                            if(mHandler == null) return true;
                            mHandler.removeCallbacks(scrollUpListener);
                            mHandler = null;
                            break;
                        }
                    }
                    // The event is always consumed, so the button gets no normal click handling.
                    return true;
                }
            });
            downButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            if(mHandler != null) return true;
                            mHandler = new Handler();
                            mHandler.postDelayed(scrollDownListener, 50);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            if(mHandler == null) return true;
                            mHandler.removeCallbacks(scrollDownListener);
                            mHandler = null;
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:{
                            if(mHandler == null) return true;
                            mHandler.removeCallbacks(scrollDownListener);
                            mHandler = null;
                            break;
                        }
                    }
                    return true;
                }
            });
        }
    }
    private static int DEFAULT_SCROLL = 1;
    /**
     * This is the target item index for manual scrolling, kept apart from the grid's real
     * position. Each tick moves it by DEFAULT_SCROLL and scrolls there with a 20px offset; for
     * example, five down ticks from 0 give 5, and two up ticks then give 3.
     */
    private int scrollCount = 0;
    private void manualScrollDown(){
        scrollCount+=DEFAULT_SCROLL;
        ((StaggeredGridLayoutManager)staggeredGridLayoutManager).scrollToPositionWithOffset(scrollCount, 20);
    }
    private void manualScrollUp(){
        scrollCount-=DEFAULT_SCROLL;
        ((StaggeredGridLayoutManager)staggeredGridLayoutManager).scrollToPositionWithOffset(scrollCount, 20);
    }

    /**
     * Endless-scroll bookkeeping: a page is requested when fewer than visibleThreshold items lie
     * past the last visible one. While loading is true, no further request is made until the item
     * count grows.
     */
    int visibleThreshold = 5;
    int currentPage = 0;
    int previousTotalItemCount = 0;
    boolean loading = true;
    int startingPageIndex = 0;

    /**
     * Paging and the top-only refresh rule exist only once a subclass calls this, because it is
     * the only place the scroll listener is added.
     */
    protected void setOnScrollEnabled(){
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = staggeredGridLayoutManager.getItemCount();

                int[] lastVisibleItemPositions = null;
                int lastVisibleItemPosition = 0;

                int[] firstVisibleItemPositions = null;
                int firstVisibleItemPosition = 0;

                // For the staggered grid, the per-span arrays are reduced to one index each. The
                // other branches set only the last position, so firstVisibleItemPosition stays 0
                // for them.
                if(staggeredGridLayoutManager instanceof StaggeredGridLayoutManager) {
                    lastVisibleItemPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPositions(null);
                    firstVisibleItemPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findFirstCompletelyVisibleItemPositions(null);
                    lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
                    firstVisibleItemPosition = getFirstVisibleItem(firstVisibleItemPositions);

                }else if(staggeredGridLayoutManager instanceof LinearLayoutManager) {
                    lastVisibleItemPosition = ((LinearLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();

                }else if(staggeredGridLayoutManager instanceof GridLayoutManager) {
                    lastVisibleItemPosition = ((GridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();

                }

                // A shrinking count means the list was reset. An empty list keeps loading true
                // until items arrive; a non-empty one unblocks paging.
                if (totalItemCount < previousTotalItemCount) {
                    currentPage = startingPageIndex;
                    previousTotalItemCount = totalItemCount;
                    if (totalItemCount == 0) {
                        loading = true;
                    } else {
                        loading = false;
                    }
                }

                // The first growth after a request ends the loading phase; for example, with a
                // previous count of 20 and 40 items now, loading clears and 40 becomes the
                // baseline.
                if (loading && (totalItemCount > previousTotalItemCount)) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }

                // For example, 40 items with last visible index 36 give 36+5=41 > 40, so the next
                // page is requested; at index 34 the sum is 39 and nothing happens.
                if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount ) {
                    // near the end of the list: request the next page
                    currentPage++;
                    // The requested page comes from pagination, not from currentPage. No request
                    // is made once the current page equals the total pages or more is false, but
                    // loading is still set to true.
                    if(more && pagination.getCurrent_page()!=pagination.getTotal_pages()) loadData(pagination.getNext_page());
                    loading = true;
                }

                // Refresh is offered only while index 0 is the first completely visible item, that
                // is, while the grid is at its top.
                if(swipeRefreshLayout!=null)
                    swipeRefreshLayout.setEnabled(firstVisibleItemPosition==0);
            }

        });
    }

    /**
     * Returns the largest last-visible index across spans, so [7, 9] gives 9 and an empty array
     * gives 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    /**
     * Returns the smallest non-negative entry, or 0 if there is none. A span with no completely
     * visible item reports -1, which is skipped.
     */
    private int getFirstVisibleItem(int[] firstVisibleItemPositions) {
        int minSize = 0;
        boolean found = false;
        for (int i = 0; i < firstVisibleItemPositions.length; i++) {
            if (firstVisibleItemPositions[i] < 0) {
                continue;
            }
            // For example, spans reporting [-1, 6, 4] skip -1, take 6 first, then replace it with
            // 4.
            if (!found || firstVisibleItemPositions[i] < minSize) {
                minSize = firstVisibleItemPositions[i];
                found = true;
            }
        }
        return minSize;
    }

    /**
     * Stops the pull-to-refresh spinner only if it is running, and does nothing for layouts that
     * have no spinner.
     */
    protected void dismissRefreshing(){
        if(swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Hides the loading toast only if it exists and is on screen.
     */
    protected void dismissDialog(){
        if(pDialog!=null && pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Package-private hook through which subclasses receive a list of loaded items together with a
     * total count.
     */
    abstract void setData(List<?> objects, int total);

    @Override
    public void onResume() {
        // The topIndex rule is applied again on return, because the scroll listener may have left
        // refresh disabled while the grid was away from its top.
        if(swipeRefreshLayout!=null) {
            if(topIndex>=0) swipeRefreshLayout.setEnabled(true);
            else swipeRefreshLayout.setEnabled(false);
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
        // The API client follows the fragment lifecycle: its onStop runs before the framework's
        // stop, and its onDestroy runs after the framework's destroy.
        api.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        api.onDestroy();
    }

    /**
     * This value is also set as the grid's view tag in onCreateView.
     */
    private static final String TAG = "BaseFragment";
}
