/*
 * Lists the highlights of one book edition, fetched from the server through ApiClient24Symbols or,
 * when offline, rebuilt from the edition's chapter data. loadData builds the highlights URL with
 * the user's auth token and routes each callback (server result, server error, database result) to
 * setDataHighlight, an error toast or loadLocalData. setDataHighlight sets hlList and the adapter
 * and switches between the list and the empty view. Tapping a row hands that highlight to a
 * hosting ReaderPagerActivity. Swiping a row away removes it from the adapter with an undo popup,
 * and the activity is asked to delete it only once the undo is discarded.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.Highlight;
import com.jalrator.apiclient.model.Highlights;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.adapters.EnhancedHighlightsListAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.swipetodismiss.EnhancedListView;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HighlightInfoFragment extends Fragment {
	private static final String TAG = HighlightInfoFragment.class.getSimpleName();
	private ApiClient24Symbols api;
	private EnhancedListView mListView;
	private String name;
	private SwipeRefreshLayout swipeRefreshLayout;
	private SuperActivityToast pDialog;
	private AppApplication aplication;
	private EnhancedHighlightsListAdapter adapter;
	private List<Highlight> hlList;
	/**
	 * Top pixel offset of the first visible row, as last seen by the scroll listener; it is 0 when
	 * no row is on screen.
	 */
	private int topIndex = 0;
	private View contentView;
	private Edition edition;
	/**
	 * When true, the loading toast is not shown and failed loads fall back to loadLocalData
	 * instead of showing a connection-error toast.
	 */
	private boolean isOffline;

	public HighlightInfoFragment(ApiClient24Symbols api, Edition edition, boolean isOffline) {
		this.api = api;
		this.edition = edition;
		this.isOffline = isOffline;
	}

	public HighlightInfoFragment(String name, ApiClient24Symbols api, Edition edition, boolean isOffline) {
		this.name = name;
		this.api = api;
		this.edition = edition;
		this.isOffline = isOffline;
	}

	public HighlightInfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (api == null) {
			api = new ApiClient24Symbols(getActivity());
		}
		contentView = inflater.inflate(R.layout.fragment_highlights_info, null);
		// The loading toast is created before createUI because createUI shows it; it hides after
		// 2000 ms unless a load callback cancels it first.
		pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_data));
		pDialog.setDuration(2000);
		
		createUI();
		// topIndex starts at 0, so refresh is enabled on first creation; a negative value left
		// from earlier scrolling disables it.
		if (topIndex >= 0)
			swipeRefreshLayout.setEnabled(true);
		else
			swipeRefreshLayout.setEnabled(false);

		return contentView;
	}

	private void createUI() {
		aplication = (AppApplication) getActivity().getApplication();
		swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		mListView = (EnhancedListView) contentView.findViewById(R.id.listHighlights);		
		if(!isOffline && pDialog != null && !pDialog.isShowing()){
			pDialog.show();
		}
		// loadData reads aplication, which is set at the top of this method, so this call must
		// stay after that assignment.
		loadData();
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});

		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(getActivity() instanceof ReaderPagerActivity){
					ReaderPagerActivity a = (ReaderPagerActivity)getActivity();
					a.toggleHighlight();
					// Calls toggleHighlight on the reader activity, then passes it the highlight
					// at the tapped position in hlList; when hosted by any other activity, a tap
					// does nothing.
					a.setHighlightCLickedData(hlList.get(position), false);
				}
			}
		});


		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				View v = mListView.getChildAt(0);
				// getTop of the first child is 0 when the list rests at its top and negative once
				// it is scrolled up by part of a row; an empty list counts as 0.
				topIndex = v == null ? 0 : v.getTop();
				// Refresh is allowed only when row 0 is the first visible row and its top is not
				// scrolled off. For example, firstVisibleItem 0 with top -12 disables it, while
				// top 0 enables it.
				if (mListView != null && mListView.getChildCount() > 0 && topIndex >= 0 && firstVisibleItem == 0) {
					boolean enable = false;
					if (mListView != null && mListView.getChildCount() > 0) {
						// check if the first item of the list is visible
						boolean firstItemVisible = mListView.getFirstVisiblePosition() == 0;		
						enable = firstItemVisible;
					}
					swipeRefreshLayout.setEnabled(enable);
				} else {
					swipeRefreshLayout.setEnabled(false);
				}
			}
		});


		mListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
			@Override
			public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
				// The item is captured before removal so that undo can put the same object back at
				// its old position.
				final Highlight item = (Highlight) adapter.getItem(position);
				adapter.remove(position);
				return new EnhancedListView.Undoable() {

					@Override
					public void undo() {
						adapter.insert(position, item);
					}

					@Override
					public void discard() {
						// The delete request waits until discard, so an undone swipe never reaches
						// the activity, and it is only sent when the host is a
						// ReaderPagerActivity.
						if(getActivity() instanceof ReaderPagerActivity){
							ReaderPagerActivity a = (ReaderPagerActivity)getActivity();
							a.deleteHL(item.getId(), item.getChapter_index());
						}			

						// Shows the empty view when hlList has no items and the list otherwise.
						if (hlList.size() > 0) {
							contentView.findViewById(R.id.empty).setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
						} else {
							contentView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
							mListView.setVisibility(View.GONE);
						}
					
					}

				};
			}

		});

		// set the undo style
		mListView.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
		// enable "swipe to dismiss" for the list view
		mListView.enableSwipeToDismiss();

		// set various options
		mListView.setRequireTouchBeforeDismiss(false);
		// The undo popup stays up for 3000 ms before it hides.
		mListView.setUndoHideDelay(3000);
		mListView.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);
		
	}
	
	private void setDataHighlight(Highlights highlights){
		// Replaces hlList with the loaded list. A new adapter is made only when the list is
		// non-empty, so an empty result leaves any earlier adapter attached but hidden behind the
		// empty view.
		hlList = highlights.getHighlights();
		if (hlList.size() > 0) {
			adapter = new EnhancedHighlightsListAdapter(getActivity(), hlList);
			mListView.setAdapter(adapter);
			contentView.findViewById(R.id.empty).setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			contentView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	private void loadData() {		
		// The URL is the host, then the book's highlights path, then ".json?auth_token=" and the
		// current user's token.
		final String url = Constants.getUrlHost() + edition.getBook().getPaths().getHighlights() + ".json?auth_token="
				+ aplication.getMyUser().getAuth_token();
		api.getListaHighlightsByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {

			@Override
			public void onServerFinish(List<?> highlights) {
				// Each callback first stops the refresh spinner and cancels the loading toast,
				// whether the load came from startup or from a pull-to-refresh.
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				if (pDialog != null && pDialog.isShowing()) {
					SuperActivityToast.cancelAllSuperActivityToasts();
				}
				if (Utils.checkLista(highlights)) {
					// When the first element is a Boolean rather than Highlights, nothing is shown
					// or changed.
					if(!(highlights.get(0) instanceof Boolean))
						setDataHighlight((Highlights)highlights.get(0));
				} else {
					if (!isOffline)
						ToastManager.showConnectionErrorSuperToast(getActivity());
					else
						loadLocalData();
				}

			}

			@Override
			public void onServerError(SymbolsError error) {
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				if (pDialog != null && pDialog.isShowing()) {
					SuperActivityToast.cancelAllSuperActivityToasts();
				}
				// When online, an error without a message gets the generic connection toast and
				// one with a message shows the server's text; when offline, no toast is shown and
				// local data is loaded instead.
				if (!isOffline) {
					if (StringUtils.isEmpty(error.getMessage()))
						ToastManager.showConnectionErrorSuperToast(getActivity());
					else
						ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
				}else
					loadLocalData();

			}

			@Override
			public void onDatabaseFinish(List<?> highlights) {
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				if (pDialog != null && pDialog.isShowing()) {
					SuperActivityToast.cancelAllSuperActivityToasts();
				}
				if (Utils.checkLista(highlights)) {
					setDataHighlight((Highlights)highlights.get(0));
				} else {
					if (!isOffline)
						ToastManager.showConnectionErrorSuperToast(getActivity());
					else
						loadLocalData();
				}
			}
		});
	}
	
	/**
	 * Builds a Highlights object from the edition's chapters, giving each highlight a page number
	 * and a zero-based chapter index. The page is the pages before the chapter plus the chapter's
	 * page count times the highlight's percent, truncated: 10 previous pages, a 20-page chapter
	 * and percent 0.35 give 10 + 7.0 = page 17. A play order of 1 becomes index 0.
	 */
	private void loadLocalData(){
		Highlights highlights = new Highlights();
		List<Highlight> arbolChapterHl = new ArrayList<Highlight>();
		for (Chapters chapters : edition.getChapters()) {
			for (Highlight hl : chapters.getHighlights()) {
				double pages = chapters.getChapter_pages();
				double percent = hl.getPercent();
				double realPercent = pages * percent;
				double prevPages = (chapters.getPrevious_chapters_pages() + realPercent);
				hl.setPage((int)prevPages);
				hl.setChapter_index(chapters.getPlay_order() - 1);
			}
			arbolChapterHl.addAll(chapters.getHighlights());
		}
		highlights.setHighlights(arbolChapterHl);
		setDataHighlight(highlights);
	}

	@Override
	public void onResume() {
		// Re-applies the refresh gate from the last scroll offset, so returning to the fragment
		// keeps pull-to-refresh off if the list was left scrolled.
		if (topIndex >= 0)
			swipeRefreshLayout.setEnabled(true);
		else
			swipeRefreshLayout.setEnabled(false);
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
		if(mListView != null){
			// Any pending undo is discarded before stopping, so the dismiss callback's discard
			// step runs while the fragment is still attached to its activity.
			mListView.discardUndo();
		}
		api.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		api.onDestroy();
	}
}
