/*
 * Shows, in a staggered grid, the users that one given user follows, loaded page by page from the
 * server. onCreateView builds the views and the adapter and requests page 1. loadData asks for a
 * page with the signed-in user's token, and its callbacks hand the result to setData, which
 * replaces the list for page 1 and appends for later pages. The scroll listener keeps its own
 * paging state and asks for the next page from the last response's pagination when the end of the
 * grid comes near; the more flag holds it back until setData has run. Swipe-to-refresh, and a
 * follow or unfollow from the dialog, reload page 1.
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
import com.jalrator.apiclient.model.Following;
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

public class FollowingFragment extends Fragment {

	private static final String TAG = "FollowingFragment";
	// LoadMore Number
	int visibleThreshold = 5;
	/**
	 * True while a page is expected. onScrolled clears it once the adapter's item count grows past
	 * previousTotalItemCount.
	 */
	boolean loading = true;
	/**
	 * Item count seen at the last completed load. A count below it means the list was reset.
	 */
	int previousTotalItemCount = 0;
	int startingPageIndex = 0;
	int currentPage = 0;

	private View view;

	private RecyclerView gridView;
	private TextView number;
	private String name;
	private ApiClient24Symbols api;

	private SuperActivityToast pDialog;

	private ListSocialAdapter adapter;
	private List<User> list;

	private int topIndex = 0;

	/**
	 * False from the start of loadData until setData finishes, so onScrolled requests no further
	 * page in between.
	 */
	private boolean more = true;

	private User user;

	private RecyclerView.LayoutManager staggeredGridLayoutManager;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Last response received. Its pagination decides whether onScrolled asks for another page, and
	 * which one.
	 */
	private Following following;

	private Context mContext;

	public FollowingFragment() {
	}
	/**
	 * Only this constructor sets user. Without it, loadData returns at once and the list stays
	 * empty.
	 */
	public FollowingFragment(User user) {
		this.user = user;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The client is created only if none exists yet, so a recreated view reuses the same
		// client.
		if (api == null) {
			api = new ApiClient24Symbols(getActivity());
		}
		mContext = getActivity();
				
		view = inflater.inflate(R.layout.fragment_following, null);
		Utils.overrideFonts(mContext, view.findViewById(android.R.id.content));
		pDialog = ToastManager.createLoadingSuperToast(mContext, mContext.getString(R.string.info_loading_data));

		// Lookup the swipe container view
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		// Configure the refreshing colors
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// The refresh spinner starts at marginTop and travels to twice that offset.
		swipeRefreshLayout.setProgressViewOffset(false, getActivity()
				.getResources().getDimensionPixelSize(R.dimen.marginTop),
				getActivity().getResources().getDimensionPixelSize(R.dimen.marginTop) * 2);

		gridView = (RecyclerView) view.findViewById(R.id.staggeredGridView);
		((TextView)view.findViewById(R.id.name)).setText(mContext.getString(R.string.following));
		number = (TextView) view.findViewById(R.id.number);

		list = new ArrayList<User>();

		// After a follow or unfollow from the dialog, page 1 is loaded again so the list matches
		// the server.
		FollowDialog dialog = new FollowDialog(getActivity(), new FollowDialog.FollowListener() {

			@Override
			public void onUnfollow() {
				loadData(1);
			}

			@Override
			public void onFollow() {
				loadData(1);
			}
		});
		
		// The column count comes from an integer resource, so it can differ by screen
		// configuration.
		staggeredGridLayoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.num_cols_social), StaggeredGridLayoutManager.VERTICAL);
		gridView.addItemDecoration(new SpacesItemDecoration((int) getResources().getDimensionPixelSize(R.dimen.margin_items)));
		gridView.setLayoutManager(staggeredGridLayoutManager);
		adapter = new ListSocialAdapter(mContext, list, dialog);
		gridView.setAdapter(adapter);
		
		// First request. The scroll listener starts with loading true, so it waits for this page
		// before paging further.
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
				int totalItemCount = staggeredGridLayoutManager.getItemCount();

				int firstVisibleItem = 0;
				int lastVisibleItem = 0;
				
				// The staggered grid reports one last-visible position per column, and the largest
				// marks how far the user has scrolled. For example, columns at 7 and 9 give 9.
				if(staggeredGridLayoutManager instanceof StaggeredGridLayoutManager){
					int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPositions(null);
					int[] firstVisibleItemPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findFirstCompletelyVisibleItemPositions(null);
					lastVisibleItem = getLastVisibleItem(lastVisibleItemPositions);
					firstVisibleItem = getFirstVisibleItem(firstVisibleItemPositions);
				}else if(staggeredGridLayoutManager instanceof LinearLayoutManager){
					lastVisibleItem = ((LinearLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
				}else if(staggeredGridLayoutManager instanceof GridLayoutManager){
					lastVisibleItem = ((GridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
				}
						
				// Fewer items than before means the list was replaced, so paging restarts. An
				// empty list is treated as still loading.
				if (totalItemCount < previousTotalItemCount) {
					currentPage = startingPageIndex;
					previousTotalItemCount = totalItemCount;
					if (totalItemCount == 0) {
						loading = true;
					} else {
						loading = false;
					}
				}
				// Growth in the item count marks the pending page as arrived.
				if (loading && (totalItemCount > previousTotalItemCount)) {
					loading = false;
					previousTotalItemCount = totalItemCount;
				}
				// Fires within visibleThreshold items of the end. With 20 items and last visible
				// position 16, 16 + 5 = 21 > 20 triggers it. The next page is requested only if no
				// request is pending and the current page is not the last one.
				if (!loading && (lastVisibleItem + visibleThreshold) > totalItemCount) {
					currentPage++;
					if (more) {
						if(following.getPagination().getCurrent_page() != following.getPagination().getTotal_pages()){
							loadData(following.getPagination().getNext_page());
						}
					}
					// This is set even when nothing was requested, so no further attempt is made
					// until the item count changes.
					loading = true;
				}

				
				
				if (swipeRefreshLayout != null) {
					// Pull-to-refresh is allowed only while position 0 is the smallest fully
					// visible item. getFirstVisibleItem also returns 0 when no item is fully
					// visible.
					swipeRefreshLayout.setEnabled(firstVisibleItem == 0 ? true : false);
				}
			}
		});

		// topIndex keeps its initial 0 here, so the refresh gesture starts enabled.
		if (topIndex >= 0) {
			swipeRefreshLayout.setEnabled(true);
		} else {
			swipeRefreshLayout.setEnabled(false);
		}
		return view;
	}

	/**
	 * Returns the largest entry of the per-column positions, or 0 for an empty array.
	 */
	private int getLastVisibleItem(int[] lastVisibleItemPositions) {
		int maxSize = 0;
		for (int i = 0; i < lastVisibleItemPositions.length; i++) {
			if (i == 0) {
				maxSize = lastVisibleItemPositions[i];
			}
			else if (lastVisibleItemPositions[i] > maxSize)
			{
				maxSize = lastVisibleItemPositions[i];                       
			}
		}
		return maxSize;
	}

	/**
	 * Smallest non-negative value in the array; 0 if there is none.
	 */
	private int getFirstVisibleItem(int[] firstVisibleItemPositions) {
		int minSize = 0;
		boolean found = false;
		for (int i = 0; i < firstVisibleItemPositions.length; i++) {
			if (firstVisibleItemPositions[i] < 0) {
				continue;
			}
			if (!found || firstVisibleItemPositions[i] < minSize)
			{
				found = true;
				minSize = firstVisibleItemPositions[i];                       
			}
		}
		return minSize;
	}
	
	/**
	 * Asks for one page of followed users. The URL carries the shown user's id, the signed-in
	 * user's auth token and the page number. more is cleared first, so the scroll listener holds
	 * back until setData sets it again.
	 */
	private void loadData(final int page) {
		if (user == null) {
			return;
		}
		more = false;
		AppApplication application = AppApplication.getApplication(mContext);
		pDialog.show();
		api.getListaFollowingByUrl(Constants.getBaseUrl() + "/user/"
				+ user.getId() + "/following.json?auth_token="
				+ application.getMyUser().getAuth_token() + "&page=" + page,
				new ApiClient24Symbols.ApiClient24SymbolsListener() {

					@Override
					public void onServerFinish(List<?> lista) {
						// Each callback hides the loading toast and the refresh spinner before it
						// looks at the result.
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						dismissRefreshing();

						if (Utils.checkLista(lista)) {
							// A Boolean first element is skipped. A list that Utils.checkLista
							// rejects shows a connection error toast instead.
							if (!(lista.get(0) instanceof Boolean)) {
								setData(lista, page);
							}
						} else {
							ToastManager.showConnectionErrorSuperToast(mContext);
						}
					}

					@Override
					public void onServerError(SymbolsError error) {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						dismissRefreshing();
						// A server error without a message gets the generic connection toast.
						// Otherwise the server's own message is shown.
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showConnectionErrorSuperToast(mContext);
						} else {
							ToastManager.showErrorMessageServerSuperToast(mContext, error);
						}
					}

					@Override
					public void onDatabaseFinish(List<?> lista) {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						dismissRefreshing();

						if (Utils.checkLista(lista)) {
							setData(lista, page);
						} else {
							ToastManager.showConnectionErrorSuperToast(mContext);
						}
					}
				});
	}

	private void setData(List<?> lista, int page) {
		// The first element holds the whole page: its users and the pagination that onScrolled
		// reads.
		following = (Following) lista.get(0);
		List<User> users = following.getUsers();

		// Page 1 (first load, refresh or dialog action) replaces the list. Later pages append to
		// it.
		if (page == 1) {
			list.clear();
			list.addAll(users);
		} else {
			for (User bookUtils : users) {
				list.add(bookUtils);
			}
		}
		adapter.notifyDataSetChanged();

		// The counter shows how many users are loaded so far, not a total from the server.
		number.setText(String.valueOf(list.size()));

		more = true;
	}

	private void dismissRefreshing() {
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onResume() {
		// Reapplies the refresh-gesture setting when the fragment comes back to the foreground.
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
		// The API client receives the stop and destroy calls along with the fragment's lifecycle.
		api.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		api.onDestroy();
	}

}
