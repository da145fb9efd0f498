/*
 * Shows a user's books in a paged grid, on top of BaseFragment, which supplies the grid, refresh
 * layout, loading toast, api, application, paging flag and pagination. getAdapter creates the list
 * that the adapter renders. loadData requests one page, and setData fills that same list and
 * notifies the adapter. The more flag turns false when a request starts and turns true again only
 * in setData.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyBooksFragment extends BaseFragment {
	private static final String TAG = "MyBooksFragment";
	protected BooksAdapter adapter;
	private LibraryBooks myBooks;
	private View mView;
	protected List<Object> list;
	/**
	 * Decides whether loadData shows the loading toast.
	 */
	private boolean showSpinner = true;
	/**
	 * True while a page request is pending; each of the three callbacks clears it.
	 */
	private boolean isPetitionSended = false;
	/**
	 * A null user, as after the no-argument constructor, makes loadData return without a request.
	 */
	private User user;
	
	public MyBooksFragment(){
		
	}
	
	public MyBooksFragment(ApiClient24Symbols api, boolean showSpinner, User user){
		this.api = api;
		this.showSpinner = showSpinner;
		this.user = user;
	}

	public MyBooksFragment(String name, ApiClient24Symbols api, boolean showSpinner, User user){
		this.name = name;
		this.api = api;
		this.showSpinner = showSpinner;
		this.user = user;
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mView = view;
		gridView.setTag(TAG);
		// Moves the refresh indicator down by the marginTop dimension.
		swipeRefreshLayout.setProgressViewOffset(false, 0, getActivity().getResources().getDimensionPixelSize(com.fenteno.androidapp.R.dimen.marginTop));
	}

	@Override
	protected RecyclerView.Adapter getAdapter() {
		// The list is created fresh and shared with the adapter, so setData only has to change it
		// and call notifyDataSetChanged.
		list = new ArrayList<>();
		adapter = new BooksAdapter(getActivity(), list);

		return adapter;
	}

	@Override
	protected void loadData(final int page) {
		if (user == null) {
			return;
		}
		more = false;
		
		if (showSpinner) {
			pDialog.show();
		}

		isPetitionSended = true;
		// For user 42 and page 2, the URL ends "/user/42/books.json?auth_token=" plus the token,
		// then "&page=2".
		api.getListaLibraryBooksByUrl(Constants.getBaseUrl() + "/user/" + user.getId() + "/books.json?auth_token=" +
				aplication.getMyUser().getAuth_token() + "&page=" + page,
				new ApiClient24Symbols.ApiClient24SymbolsListener() {

					@Override
					public void onServerFinish(List<?> list) {
						isPetitionSended = false;
						dismissRefreshing();
						dismissDialog();
						if (Utils.checkLista(list)) {
							// A Boolean first element carries no page data, so the grid is left
							// unchanged.
							if (!(list.get(0) instanceof Boolean)) {
								MyBooksFragment.this.setData(list, page);
							}
						} else {
							ToastManager.showConnectionErrorSuperToast(MyBooksFragment.this.getActivity());
						}
					}

					@Override
					public void onDatabaseFinish(List<?> list) {
						isPetitionSended = false;
						dismissRefreshing();
						dismissDialog();
						if (Utils.checkLista(list)) {
							// Unlike the server path, the cached result is passed on without a
							// Boolean check.
							MyBooksFragment.this.setData(list, page);
						} else {
							ToastManager.showConnectionErrorSuperToast(MyBooksFragment.this.getActivity());
						}
					}

					@Override
					public void onServerError(SymbolsError error) {
						isPetitionSended = false;
						dismissRefreshing();
						dismissDialog();
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showConnectionErrorSuperToast(MyBooksFragment.this.getActivity());
						} else {
							ToastManager.showErrorMessageServerSuperToast(MyBooksFragment.this.getActivity(), error);
						}
					}
				});
	}
	
	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_my_books;
	}

	@Override
	protected void setData(List<?> list, int page) {

		this.myBooks = (LibraryBooks) list.get(0);
		this.pagination = myBooks.getPagination();
		List<Book> books = myBooks.getBooks();
		// An empty first page hides the grid and shows the empty view.
		if (books.size() > 0) {
			gridView.setVisibility(View.VISIBLE);
			mView.findViewById(R.id.empty).setVisibility(View.GONE);
			if(page == 1){
				setOnScrollEnabled();
				this.list.clear();
				this.list.addAll(books);
			}
			else{
				for(Book book : books){
					this.list.add(book);
				}
			}
			adapter.notifyDataSetChanged();
		} else if (page == 1) {
			gridView.setVisibility(View.GONE);
			mView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}
		
		more = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
