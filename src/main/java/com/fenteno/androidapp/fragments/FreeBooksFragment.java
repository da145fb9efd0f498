/*
 * Lists free book releases in a grid, page by page. It overrides BaseFragment's adapter, layout,
 * loadData and setData methods. getAdapter creates the list and the BooksAdapter, loadData fetches
 * one page from the free-releases endpoint with the signed-in user's token, and setData stores the
 * response's pagination and fills the list. The more flag is cleared when a request starts and set
 * again once a page has been applied.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

public class FreeBooksFragment extends BaseFragment {

	private static final String TAG = "FreeBooksFragment";
	
	/**
	 * The adapter is built around this same list, so setData changes it in place and then notifies
	 * the adapter.
	 */
	protected List<Object> list;
	protected BooksAdapter adapter;
	private LibraryBooks libraryBooks;
	
	public FreeBooksFragment() {
	}
	
	public FreeBooksFragment(ApiClient24Symbols api) {
		this.api = api;
	}
	
	public FreeBooksFragment(String name, ApiClient24Symbols api) {
		this.name = name;
		this.api = api;
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
			
		TextView title = (TextView) view.findViewById(R.id.name);
		// The title comes from a string resource, not from the name passed to the constructor.
		title.setText(getActivity().getString(R.string.free_books));
	}
	
	@Override
	protected RecyclerView.Adapter getAdapter() {
		list = new ArrayList<>();
		adapter = new BooksAdapter(getActivity(), list);
		return adapter;
	}
	
	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_releases;
	}
	
	@Override
	protected void loadData(final int page) {
		more = false;
		dismissDialog();
		
		// The loading toast is shown only when it is not already visible, so a second call does
		// not show it again.
		if (pDialog != null && !pDialog.isShowing()) {
			pDialog.show();
		}
		
		// For example, page 2 gives <base>/releases/free.json?auth_token=<token>&page=2.
		String url = Constants.getBaseUrl() + "/releases/free.json" 
				+ "?auth_token=" + aplication.getMyUser().getAuth_token()
				+ "&page=" + page;
		
		api.getListaLibraryBooksByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {
			@Override
			public void onServerFinish(List<?> lista) {
			
				dismissRefreshing();
				dismissDialog();
				if (Utils.checkLista(lista)) {
					// A Boolean first element carries no books and is skipped. Database results go
					// straight to setData.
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
					setData(lista, page);
				} else {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}
		});
	}
	
	@Override
	protected void setData(final List<?> lista, final int page) {
		libraryBooks = (LibraryBooks) lista.get(0);
		// The response's pagination is kept in the inherited pagination field.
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
		
		adapter.notifyDataSetChanged();
		more = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
}
