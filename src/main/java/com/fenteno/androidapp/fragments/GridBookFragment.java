/*
 * Shows a paged grid of books from a server path passed to the constructor. loadData adds the
 * signed-in user's token, the device language and the page number to that path. Its callbacks pass
 * a LibraryBooks result to setData, which stores the pagination and either replaces the list for
 * page 1 or appends later pages. The more flag is false while a request is pending and true again
 * after setData.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GridBookFragment extends BaseFragment {

	/**
	 * Path below the URL host, possibly with its own query string. Only the two- and
	 * three-argument constructors set it.
	 */
	private String PATH;
	
	private BooksAdapter adapter;
	public static final String TAG = "GridBookFragment";
	private List<Object> list;
	private LibraryBooks libraryBooks;

	public GridBookFragment() {
	}
	public GridBookFragment(ApiClient24Symbols api, String path) {
		this.api = api;
		this.PATH = path;
	}
	public GridBookFragment(String name, ApiClient24Symbols api, String path) {
		this.name = name;
		this.api = api;
		this.PATH = path;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public BooksAdapter getAdapter() {
		list = new ArrayList<>();
		// The list and adapter are created together, so setData's changes to the list reach this
		// adapter.
		adapter = new BooksAdapter(getActivity(), list);
		return adapter;
	}
	
	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_grid_book;
	}
	
	@Override
	protected void loadData(final int page) {
		more = false;
		dismissDialog();
		if (pDialog != null && !pDialog.isShowing()) {
			pDialog.show();
		}
		String url;
		
		// The path may already carry a query string
		if (PATH != null && PATH.contains("?")) {
			// For example, the path /books?sort=new becomes
			// <host>/books?sort=new&auth_token=<token>&locale=en&page=1. A path without ? gets its
			// parameters after a ? instead.
			url = Constants.getUrlHost() + PATH + "&auth_token=" + aplication.getMyUser().getAuth_token()
					+ "&locale=" + Locale.getDefault().getLanguage() + "&page=" + page;
		} else {
			url = Constants.getUrlHost() + PATH + "?auth_token=" + aplication.getMyUser().getAuth_token()
					+ "&locale=" + Locale.getDefault().getLanguage() + "&page=" + page;
		}
		
		api.getListaLibraryBooksByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {

			@Override
			public void onServerFinish(List<?> lista) {

				dismissRefreshing();
				dismissDialog();
				if (Utils.checkLista(lista)) {
					// Server results are used unless the first element is a Boolean.
					if (!(lista.get(0) instanceof Boolean)) {
						setData(lista, page);
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}

			@Override
			public void onServerError(SymbolsError error) {
				dismissRefreshing();
				dismissDialog();

				if (StringUtils.isEmpty(error.getMessage())) {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				} else {
					ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
				}
			}

			@Override
			public void onDatabaseFinish(List<?> lista) {
				dismissRefreshing();
				dismissDialog();
				if (Utils.checkLista(lista)) {
					// Cached results are used only when the first element is a LibraryBooks, which
					// matches the cast in setData.
					if (lista.get(0) instanceof LibraryBooks) {
						setData(lista, page);
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}
		});
	}

	@Override
	protected void setData(final List<?> lista, final int page) {
		libraryBooks = (LibraryBooks) lista.get(0);
		pagination = libraryBooks.getPagination();
		List<Book> books = libraryBooks.getBooks();
		// Page 1 re-enables scroll paging and replaces the list. Later pages append to it.
		if (page == 1) {
			setOnScrollEnabled();
			list.clear();
			list.addAll(books);
		} else {
			for (Book bookUtils : books) {
				list.add(bookUtils);
			}
		}
		
		// The adapter is notified after every change, whether the list was replaced or extended.
		adapter.notifyDataSetChanged();
		
		more = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
