/*
 * Shows book edition search results in a staggered grid and fetches further pages as the user
 * nears the end of it. onCreateView wires the grid to a BooksAdapter over a shared list and calls
 * loadData for page 1. loadData sends the user's auth token, page and URL-encoded query to the
 * editions search through the api client. The first Search in the reply passes through
 * setDataSearch into updateData, which replaces or extends the list. The scroll listener requests
 * the next page only while more is true and the stored pagination has pages left. Every request
 * clears more and updateData sets it again.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Search;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.connection.colbenson.ColbensonClient;
import com.fenteno.androidapp.connection.colbenson.model.ColbensonResponse;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemDecoration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchEditionFragment extends Fragment {

	// activity and views
	private View view;
	private BooksAdapter adapter;
	private RecyclerView gridView;
	/**
	 * Typed as the general layout manager, and onScrolled branches on several concrete classes,
	 * but onCreateView only installs a staggered grid.
	 */
	private RecyclerView.LayoutManager staggeredGridLayoutManager;
	/**
	 * Most recent Search from setDataSearch; its pagination decides whether and which next page
	 * the scroll listener requests.
	 */
	private Search searchs;

	// manage scrolls
	private int mLastFirstVisibleItem = 1;
	/**
	 * Distance from the end, in items, at which the next page is checked for.
	 */
	int visibleThreshold = 5;
	int currentPage = 0;
	/**
	 * Item count recorded when the last page arrived; a smaller count means the list was reset.
	 */
	int previousTotalItemCount = 0;
	/**
	 * True while awaiting growth in the item count; starting true blocks requests until the first
	 * page is shown.
	 */
	boolean loading = true;
	int startingPageIndex = 0;

	// params for loading
	private String search = "";
	private boolean showSpinner = true;
	private int start = 0;
	private int rows = 25;
	/**
	 * Gate for paging: false while a request is pending, true once updateData has applied a
	 * result.
	 */
	private boolean more = false;

	private SuperActivityToast pDialog;
	/**
	 * Typed as List<Object> for the adapter; only Book items are added here.
	 */
	private List<Object> list;
	private ApiClient24Symbols api;

	public SearchEditionFragment() {

	}

	public SearchEditionFragment(ApiClient24Symbols api, boolean showSpinner2) {
		this.api = api;
		this.showSpinner = showSpinner2;
	}

	public SearchEditionFragment(String search, ApiClient24Symbols api,
			boolean showSpinner) {
		this.search = search;
		this.api = api;
		this.showSpinner = showSpinner;
	}

	/**
	 * Assigns the fields directly on an instance made with the no-argument constructor.
	 */
	public static SearchEditionFragment newInstance(String search, ApiClient24Symbols api, boolean showSpinner) {
		SearchEditionFragment f = new SearchEditionFragment();
		f.search = search;
		f.api = api;
		f.showSpinner = showSpinner;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getActivity() instanceof MainActivity) {
			MainActivity mainAct = (MainActivity) getActivity();
		}
		// Without a supplied client, one is built from the hosting activity.
		if(api==null)
			api = new ApiClient24Symbols(getActivity());
		view = inflater.inflate(R.layout.fragment_search_edition, null);

		// Loading
		pDialog = ToastManager
				.createLoadingSuperToast(
						getActivity(),
						getActivity().getString(R.string.info_loading_books));

		gridView = (RecyclerView) view.findViewById(R.id.staggeredGridView);
		list = new ArrayList<Object>();
		adapter = new BooksAdapter(getActivity(), list);

		// Column count is read from a resource integer, so layouts may vary per configuration.
		staggeredGridLayoutManager = new StaggeredGridLayoutManager(getContext().getResources()
				.getInteger(R.integer.num_cols),
				StaggeredGridLayoutManager.VERTICAL);
		gridView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_items)));
		gridView.setLayoutManager(staggeredGridLayoutManager);
		gridView.setAdapter(adapter);
		// Page 1 request; with the default empty query this returns at once and the grid stays
		// empty.
		loadData(1, search);

		gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Counts all adapter items, including those off screen.
				int visibleItemCount = staggeredGridLayoutManager.getItemCount();
				int lastVisibleItem = 0;
				if (staggeredGridLayoutManager instanceof StaggeredGridLayoutManager) {
					// One last visible position is reported per span; the largest stands for the
					// whole grid.
					lastVisibleItem = getLastVisibleItem(((StaggeredGridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPositions(null));
					if (staggeredGridLayoutManager instanceof StaggeredGridLayoutManager) {
						((StaggeredGridLayoutManager) staggeredGridLayoutManager).findFirstCompletelyVisibleItemPositions(null);
					}
				} else if (staggeredGridLayoutManager instanceof LinearLayoutManager) {
					lastVisibleItem = ((LinearLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
				} else if (staggeredGridLayoutManager instanceof GridLayoutManager) {
					lastVisibleItem = ((GridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
				}

				// Fewer items than before means the list was cleared, so paging restarts; at zero
				// items the listener waits for a new load.
				if (visibleItemCount < previousTotalItemCount) {
					currentPage = startingPageIndex;
					previousTotalItemCount = visibleItemCount;
					if (visibleItemCount == 0) {
						loading = true;
					}
				}
				// The awaited page has raised the item count; record it and allow the next check.
				if (loading && visibleItemCount > previousTotalItemCount) {
					loading = false;
					previousTotalItemCount = visibleItemCount;
				}
				// near the end of the list: request the next page if there is one
				if (!loading && (lastVisibleItem + visibleThreshold) > visibleItemCount) {
					currentPage++;
					// Example: with 50 items and last visible position 47, 47 + 5 = 52 > 50 passes
					// the check; a request is then sent only if more is true and the current page
					// differs from the total page count.
					if (more && searchs.getPagination().getCurrent_page() != searchs.getPagination().getTotal_pages()) {
						showSpinner = true;
						loadData(searchs.getPagination().getNext_page(), search);
					}
					// Set even when no request is sent, so the check is not repeated until the
					// item count changes.
					loading = true;
				}
			}
		});
		return view;
	}

	/**
	 * Picks the largest entry, e.g. {3, 7, 5} gives 7; an empty array gives 0.
	 */
	private int getLastVisibleItem(int[] last) {
		int lastVisibleItem = 0;
		for (int i = 0; i < last.length; i++) {
			if (i == 0) {
				lastVisibleItem = last[i];
			} else if (last[i] > lastVisibleItem) {
				lastVisibleItem = last[i];
			}
		}
		return lastVisibleItem;
	}

	/**
	 * Replaces the grid with the books in this response; a null book list leaves the grid
	 * unchanged.
	 */
	public void refreshData(ColbensonResponse response) {
		ArrayList<Book> test = response.getBooks().getBooks();
		if (test != null) {
			refreshData(test);
		}
	}

	/**
	 * Empties the list, clears more, resets start and scrolls to the top; an empty argument shows
	 * the empty view and leaves more false, while a non-empty one goes through updateData. test
	 * must not be null.
	 */
	public void refreshData(List<Book> test) {
		dismissLoading();
		if (list != null) {
			list.clear();
		} else {
			list = new ArrayList<Object>();
		}
		more = false;
		adapter.notifyDataSetChanged();
		start = 0;

		if (test.size() > 0) {
			gridView.setVisibility(View.VISIBLE);
			view.findViewById(R.id.empty).setVisibility(View.GONE);

			// Add to list
			updateData(test, -1);
		} else {
			gridView.setVisibility(View.GONE);
			view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}
		gridView.smoothScrollToPosition(0);
	}

	/**
	 * Page 1 replaces the list and any other page, including -1, appends. An empty page clears the
	 * list and shows the empty view. more is set to true in both cases.
	 */
	private void updateData(List<Book> test, int page) {
		if (test.size() > 0) {
			gridView.setVisibility(View.VISIBLE);
			view.findViewById(R.id.empty).setVisibility(View.GONE);
			if (page == 1) {
				this.list.clear();
				this.list.addAll(test);
			} else {
				for (Book tmp : test)
					this.list.add(tmp);// add to list
			}
			adapter.notifyDataSetChanged();
		} else {
			this.list.clear();
			adapter.notifyDataSetChanged();
			gridView.setVisibility(View.GONE);
			view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}
		more = true;
	}

	/**
	 * Make request to search the books
	 */
	private void searchColbenson(final int page) {
		// Unlike loadData, this shows the loading toast whatever showSpinner holds.
		more = false;
		showLoading();

		// Exceptions raised while building or sending the request are caught so the toast is
		// dismissed; request failures arrive in failure.
		try {
			ColbensonClient
					.get()
					.getSearch(
							"24s",
							AppApplication.getApplication(getActivity())
									.getMyUser().getBooks_language(), search,
							page, rows, new Callback<ColbensonResponse>() {

								@Override
								public void success(
										ColbensonResponse response,
										Response response2) {
									dismissLoading();

									ArrayList<Book> test = response
											.getBooks().getBooks();
									if (Utils.checkLista(test)) {
										updateData(test, -1);
									}
								}

								@Override
								public void failure(RetrofitError error) {
									Log.e("COLBENSON",
											"RetrofitError exception --> "
													+ error.getMessage());
									dismissLoading();
								}
							});
		} catch (Exception e) {
			dismissLoading();
			Log.e("COLBENSON", "Colbenson exception --> " + e.getMessage());
		}
	}

	/**
	 * Keeps the raw query in search for later pages and sends a URL-encoded copy, so "red fox"
	 * goes out as search=red+fox. An empty or null query sends nothing.
	 */
	public void loadData(int page,String search2) {
		if(StringUtils.isEmpty(search2)) {
			return;
		}
		more = false;
		search = search2;

		AppApplication app = (AppApplication) getActivity().getApplication();
		if (showSpinner) {
			showLoading();
		}
		try {
			// UTF-8 must be supported by every Java runtime, so this catch is not expected to run.
			search2 = URLEncoder.encode(search2, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The captured page reaches updateData: 1 replaces the list, any other value appends.
		api.getListaSearchByUrl(Constants.getBaseUrl() + "/search/editions.json?auth_token=" + app.getMyUser().getAuth_token() + "&page=" + page + "&search=" + search2, new ApiClient24Symbols.ApiClient24SymbolsListener() {
			@Override
			public void onDatabaseFinish(List<?> ret) {
				dismissLoading();
				if (Utils.checkLista(ret)) {
					setDataSearch(ret, page);
				} else {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}

			@Override
			public void onServerFinish(List<?> ret) {
				dismissLoading();
				if (Utils.checkLista(ret)) {
					// A Boolean first element holds no Search, so it is skipped rather than cast.
					if (!(ret.get(0) instanceof Boolean)) {
						setDataSearch(ret, page);
					}

				} else {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}

			}

			@Override
			public void onServerError(SymbolsError error) {
				dismissLoading();
				// Falls back to the generic connection error when the server sent no message.
				if(StringUtils.isEmpty(error.getMessage())){
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}else{
					ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
				}

			}
		});

	}

	/**
	 * refresh list after obtain new data
	 */
	private void setDataSearch(List<?> ret, int page) {
		// Treats the first element as a Search and keeps it for the scroll listener's pagination
		// checks.
		searchs = (Search) ret.get(0);
		updateData(searchs.getBooks(), page);
	}

	/**
	 * Display SuperToast Dialog
	 */
	private void showLoading() {
		if (pDialog != null && !pDialog.isShowing()) {
			pDialog.show();
		}
	}

	/**
	 * Hide SuperToast Dialog
	 */
	private void dismissLoading() {
		// Dismisses whenever the toast exists, without checking whether it is showing.
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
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
		super.onStop();
		// The api client receives the stop and destroy events along with the fragment.
		api.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		api.onDestroy();
	}

}
