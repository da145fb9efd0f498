/*
 * Shows a paged list of new releases, fetched with the current user's token. loadData requests one
 * page, and its callback hands the first result element to setData. setData replaces the shared
 * list on page 1, appends on later pages and then refreshes the adapter. The more flag is false
 * while a request is in flight and becomes true only after setData applies a page.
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

public class ReleasesFragment extends BaseFragment {


    private static final String TAG = ReleasesFragment.class.getSimpleName();
    /**
     * Created in getAdapter together with list. setData changes that same list instance, so the
     * adapter sees every change after notifyDataSetChanged.
     */
    protected BooksAdapter adapter;
    protected List<Object> list;
    private LibraryBooks libraryBooks;

    public ReleasesFragment() {
    }

    /**
     * Stores the API client that loadData uses.
     */
    public ReleasesFragment(ApiClient24Symbols api) {
        this.api = api;
    }

    public ReleasesFragment(String name, ApiClient24Symbols api) {
        this.name = name;
        this.api = api;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_releases;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(getActivity().getString(R.string.releases));
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        list = new ArrayList<>();
        adapter = new BooksAdapter(getActivity(), list);
        return adapter;
    }

    @Override
    protected void loadData(final int page) {
        // Reset before the request. Only setData sets it back, so after a failure it stays false.
        more = false;
        dismissDialog();
        if (pDialog != null) {
            if (!pDialog.isShowing())
                pDialog.show();
        }

        // Example: token T and page 3 give base URL + "/releases.json?auth_token=T&page=3"; unlike
        // the reading list, the path has no user id.
        api.getListaLibraryBooksByUrl(Constants.getBaseUrl() + "/releases.json?auth_token="+
                        aplication.getMyUser().getAuth_token()+"&page="+page,
                new ApiClient24Symbols.ApiClient24SymbolsListener() {
                    @Override
                    public void onDatabaseFinish(List<?> list) {
                        dismissRefreshing();
                        dismissDialog();
                        if (Utils.checkLista(list)) {
                            setData(list, page);
                        } else
                            ToastManager.showConnectionErrorSuperToast(getActivity());

                    }

                    @Override
                    public void onServerFinish(List<?> list) {
                        dismissRefreshing();
                        dismissDialog();
                        if (Utils.checkLista(list)) {
                            // A Boolean first element holds no LibraryBooks, so nothing is applied
                            // and the list keeps its items.
                            if (!(list.get(0) instanceof Boolean)) {

                                setData(list, page);
                            }
                        } else
                            ToastManager.showConnectionErrorSuperToast(getActivity());

                    }

                    @Override
                    public void onServerError(SymbolsError error) {
                        dismissRefreshing();
                        dismissDialog();
                        // An empty error message falls back to the generic connection toast;
                        // otherwise the server's error is shown.
                        if (StringUtils.isEmpty(error.getMessage()))
                            ToastManager.showConnectionErrorSuperToast(getActivity());
                        else
                            ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
                    }
                });
    }

    @Override
    protected void setData(List<?> list, int page) {
        // The first element must be a LibraryBooks; anything else throws ClassCastException.
        libraryBooks = (LibraryBooks) list.get(0);
        pagination = libraryBooks.getPagination();

        List books = libraryBooks.getBooks();
        // Page 1 replaces the list even when it has no books, which leaves an empty grid with no
        // empty view. Later pages append, so 20 then 5 books give 25 items.
        if (page == 1) {
            setOnScrollEnabled();
            this.list.clear();
            this.list.addAll(books);
        } else {
            for (Book book : (List<Book>) books) {
                this.list.add(book);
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
