/*
 * Shows a paged grid of one publisher's books in one category. The ids passed to the constructor
 * build the request URL, together with the signed-in user's token, the device language and the
 * page number. The result arrives as a PublisherSection whose items hold the books. setData stores
 * its pagination and replaces or extends the list, and the more flag stays false from the start of
 * a request until that has happened.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.PublisherSection;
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

public class GridPublisherBookFragment extends BaseFragment {

	/**
	 * Both ids are set only by the four-argument constructor. The no-argument constructor leaves
	 * them at 0.
	 */
	private int publisherId;
	private int categoryId;
	
	private BooksAdapter adapter;
	public static final String TAG = "GridPublisherBookFragment";
	private List<Object> list;
	private PublisherSection libraryBooks;

	public GridPublisherBookFragment() {
	}
	public GridPublisherBookFragment(String name, ApiClient24Symbols api, int publisherId, int categoryId) {
		this.name = name;
		this.api = api;
		this.publisherId = publisherId;
		this.categoryId = categoryId;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public BooksAdapter getAdapter() {
		list = new ArrayList<>();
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
		
		// For example, publisher 4, category 9 and page 2 give
		// <base>/publisher/4/category/9/books.json?&auth_token=<token>&locale=en&page=2.
		url = Constants.getBaseUrl() + "/publisher/" + publisherId + "/category/" + categoryId + "/books.json" + "?&auth_token="
				+ aplication.getMyUser().getAuth_token()
				+ "&locale=" + Locale.getDefault().getLanguage() + "&page=" + page;
		
		// This endpoint uses its own client method, and setData expects a PublisherSection from
		// it.
		api.getListaLibraryPublisherBooksByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {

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
					// Cached results are used only when they hold a PublisherSection, which
					// matches the cast in setData.
					if (lista.get(0) instanceof PublisherSection) {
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
		libraryBooks = (PublisherSection) lista.get(0);
		pagination = libraryBooks.getPagination();
		// Here the books sit one level deeper than in LibraryBooks, under getItems().
		List<Book> books = libraryBooks.getItems().getBooks();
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
		
		adapter.notifyDataSetChanged();
		
		// Setting more again lets the next page be requested.
		more = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
