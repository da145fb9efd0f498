/*
 * Shows a book edition's bookmarks in a swipe-to-dismiss list. It fetches them from the server
 * through the API client, and in offline mode, when the fetch fails or returns nothing, rebuilds
 * them from the bookmark percentages stored in each chapter of the edition. onCreateView inflates
 * the layout and builds the loading toast, then createUI wires the list and pull-to-refresh and
 * starts the first load; each refresh reruns loadData. Tapping a row asks the hosting reader
 * activity to jump to that bookmark. A dismissed row is deleted in the reader only when its undo
 * popup is discarded, which onStop forces for any pending undo.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Bookmark;
import com.jalrator.apiclient.model.Bookmarks;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.adapters.EnhancedBookmarksListAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.swipetodismiss.EnhancedListView;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksInfoFragment extends Fragment {
	
private static final String TAG = "BookmarksInfoFragment";
	
	private String name;
	private View contentView;
	private ApiClient24Symbols api;
	private EnhancedListView mListView;
	private AppApplication aplication;
	private Edition edition;
	private List<Bookmark> bookmarkList;
	private EnhancedBookmarksListAdapter adapter;
	private SuperActivityToast pDialog;
	private SwipeRefreshLayout swipeRefreshLayout;
	private boolean isOffline;
	/**
	 * Pixel top of the first visible row, written by the scroll listener and read in onCreateView
	 * and onResume to decide whether pull-to-refresh is enabled; starting at 0 leaves refresh
	 * enabled before any scroll.
	 */
	private int topIndex = 0;
	
	public BookmarksInfoFragment(){}
	
	public BookmarksInfoFragment(String name, ApiClient24Symbols api, Edition edition, boolean isOffline) {
		super();
		this.name = name;
		this.api = api;
		this.edition = edition;
		this.isOffline = isOffline;
	}
	
	public BookmarksInfoFragment(ApiClient24Symbols api, Edition edition, boolean isOffline) {
		super();
		this.api = api;
		this.edition = edition;
		this.isOffline = isOffline;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Constructors that take no client leave api null, so one is built from the host activity
		// here.
		if (api == null) {
			api = new ApiClient24Symbols(getActivity());
		}
		contentView = inflater.inflate(R.layout.fragment_bookmarks_info, null);
		// The toast must exist before createUI, which shows it, and before the load callbacks,
		// which cancel it.
		pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_data));
		pDialog.setDuration(2000);
		createUI();
        if (topIndex >= 0) {
        	swipeRefreshLayout.setEnabled(true);
        } else {
        	swipeRefreshLayout.setEnabled(false);
        }
		return contentView;
	}
	
	private void createUI() {
		aplication = (AppApplication) getActivity().getApplication();
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
		mListView = (EnhancedListView) contentView.findViewById(R.id.listBookmarks);
		// Offline sessions skip the loading toast, but the load below still runs.
		if (!isOffline) {
			if (pDialog != null) {
				if (!pDialog.isShowing()) {
					pDialog.show();
				}
			}
		}
		// loadData reads aplication for the user's auth token, so it must run after aplication is
		// set above.
		loadData();
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	loadData();
            }
        });
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				if (getActivity() instanceof ReaderPagerActivity) {
					ReaderPagerActivity activity = (ReaderPagerActivity) getActivity();
					// The bookmark's percent is used as both start and end offset, so the reader
					// is sent to a single point in the chapter; if a put fails, the partly filled
					// object is still passed on.
					int chapterIndex = bookmarkList.get(position).getChapter_index();
					double startOffset = bookmarkList.get(position).getPercent();
					double endOffset = bookmarkList.get(position).getPercent();
					JSONObject chapterLocation = new JSONObject();
					try {
						chapterLocation.put("chapterIndex", chapterIndex);
						chapterLocation.put("startOffset", startOffset);
						chapterLocation.put("endOffset", endOffset);
					} catch (JSONException e1) {
						Log.e(TAG, "Error creating UserLocation: " + e1.getMessage());
					}
					activity.readerMoveToLocation(chapterLocation, null);
					activity.toggleHeaderAndFooter();
				}
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// getTop of the first attached row is 0 when it sits flush with the list top and
				// negative once scrolled partway. Refresh is enabled only when item 0 is first and
				// its top is not negative; a top of -12 disables it.
				View topView = mListView.getChildAt(0);
                topIndex = (topView == null) ? 0 : topView.getTop();
                if (mListView != null && mListView.getChildCount() > 0 && topIndex >= 0) {
                    if (firstVisibleItem == 0) {
                    	boolean enable = (mListView.getFirstVisiblePosition() == 0);
                		swipeRefreshLayout.setEnabled(enable);
                    } else {
                    	swipeRefreshLayout.setEnabled(false);
                    }
                } else {
                	swipeRefreshLayout.setEnabled(false);
                }
			}
		});
		
		mListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
			
			@Override
			public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
				// The item and position are captured so undo can reinsert the same bookmark at its
				// old slot.
				final Bookmark item = (Bookmark) adapter.getItem(position);
				adapter.remove(position);

				return new EnhancedListView.Undoable() {
					@Override
					public void undo() {
						adapter.insert(position, item);
					}

					@Override
					public void discard() {
						// The reader deletion waits until discard, which runs when the undo popup
						// expires or when discardUndo is called in onStop; undo before then leaves
						// the bookmark untouched.
						if (getActivity() instanceof ReaderPagerActivity) {
							ReaderPagerActivity activity = (ReaderPagerActivity) getActivity();
							activity.deleteBookmarkByPercent(item.getPercent(), item.getChapter_index());
						}
						// The list or the empty view is shown depending on whether bookmarkList
						// still has items, as Utils.checkLista reports.
						if (Utils.checkLista(bookmarkList)) {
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
		
		mListView.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
		mListView.enableSwipeToDismiss();
		mListView.setRequireTouchBeforeDismiss(false);
		// The undo popup stays 3000 ms, after which the dismissed bookmark is discarded.
		mListView.setUndoHideDelay(3000);
		mListView.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);
	}
	
	/**
	 * For a non-empty list a new adapter replaces the old one, so the dismiss callback works on
	 * the current one; for an empty list the old adapter stays and only the empty view is shown.
	 */
	private void setDataBookmarks(Bookmarks listChapters) {
		bookmarkList = listChapters.getBookmarks();
		if (Utils.checkLista(bookmarkList)) {
			adapter = new EnhancedBookmarksListAdapter(getActivity(), bookmarkList);
			mListView.setAdapter(adapter);
			contentView.findViewById(R.id.empty).setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			
		} else {
			contentView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	private void loadData() {
		// Host, the edition's bookmarks path and ".json", with the user's auth token as a query
		// parameter.
		String urlData = Constants.getUrlHost() + edition.getBook().getPaths().getBookmarks() + ".json?auth_token=" + aplication.getMyUser().getAuth_token();
		api.getListaBookmarksByUrl(urlData, new ApiClient24Symbols.ApiClient24SymbolsListener() {
			
			@Override
			public void onServerFinish(List<?> list) {
				// Every callback first stops the refresh spinner and cancels all activity toasts,
				// including the loading one, before handling the result.
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				if (pDialog != null) {
					if (pDialog.isShowing()) {
						SuperActivityToast.cancelAllSuperActivityToasts();
					}
				}
				if (Utils.checkLista(list)) {
					// A Boolean first element is not bookmark data, so the current list is left as
					// it is.
					if (!(list.get(0) instanceof Boolean)) {
						setDataBookmarks((Bookmarks) list.get(0));
					}
				} else {
					// An empty result falls back to the chapter data only in offline mode; online
					// it shows a connection error.
					if (!isOffline) {
						ToastManager.showConnectionErrorSuperToast(getActivity());
					} else {
						loadLocalData();
					}
				}
			}
			
			@Override
			public void onServerError(SymbolsError error) {
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				if (pDialog != null) {
					if (pDialog.isShowing()) {
						SuperActivityToast.cancelAllSuperActivityToasts();
					}
				}
				if (!isOffline) {
					// An error with no message gets the generic connection toast; otherwise the
					// server's message is shown.
					if (StringUtils.isEmpty(error.getMessage())) {
						ToastManager.showConnectionErrorSuperToast(getActivity());
					} else {
						ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
					}
				} else {
					loadLocalData();
				}
			}
			
			@Override
			public void onDatabaseFinish(List<?> list) {
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				if (pDialog != null) {
					if (pDialog.isShowing()) {
						SuperActivityToast.cancelAllSuperActivityToasts();
					}
				}
				if (Utils.checkLista(list)) {
					setDataBookmarks((Bookmarks) list.get(0));
				} else {
					if (!isOffline) {
						ToastManager.showConnectionErrorSuperToast(getActivity());
					} else {
						loadLocalData();
					}
				}
			}
		});
	}
	
	/**
	 * Builds one bookmark per stored percentage in each chapter, in chapter order. Page = chapter
	 * pages × percent + pages of earlier chapters, truncated: with 20 pages, 0.25 and 40 earlier
	 * pages, that gives 45. The chapter index is play order minus 1, so play order 1 maps to index
	 * 0.
	 */
	private void loadLocalData() {
		Bookmarks b = new Bookmarks();
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		for (Chapters chapter : edition.getChapters()) {
			for (int i = 0; i < chapter.getBookmarks().size(); i++) {
				Bookmark bookmark = new Bookmark();
				bookmark.setPercent((Double) chapter.getBookmarks().get(i));
				int page = (int) ((double) chapter.getChapter_pages() * (Double) chapter.getBookmarks().get(i)
						+ (double) chapter.getPrevious_chapters_pages());
				bookmark.setPage(page);
				bookmark.setTitle(chapter.getTitle());
				bookmark.setChapter_index(chapter.getPlay_order() - 1);
				bookmarks.add(bookmark);
			}
		}
		b.setBookmarks(bookmarks);
		setDataBookmarks(b);
	}
	
	@Override
	public void onResume() {
		// Restores the refresh state from the last top offset seen while scrolling.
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
		if (mListView != null) {
			// Running the pending discard here deletes a just-dismissed bookmark in the reader
			// before the fragment stops.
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
