/*
 * Shows a paged book list from an endpoint path given at construction, with the fragment's name as
 * its title. loadData turns that path into a full request URL with the user's token and page. Its
 * callback passes the first result element to setData, which replaces the list on page 1 and
 * appends later pages. The more flag is cleared before a request and set only in setData.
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
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RemoteBooksFragment extends BaseFragment {

    private static final String TAG = RemoteBooksFragment.class.getSimpleName();
    /**
     * Created in getAdapter together with list; setData changes that same list so the adapter
     * reflects it.
     */
    protected BooksAdapter adapter;
    protected List<Object> list;
    /**
     * Set only by the three-argument constructor. A fragment rebuilt by the system through the
     * empty constructor has none and loads nothing.
     */
    private String URL;
    private LibraryBooks libraryBooks;
    public RemoteBooksFragment() {
    }

    /**
     * name becomes the title and URL the endpoint path; this is the only constructor that sets
     * URL.
     */
    public RemoteBooksFragment(String name, ApiClient24Symbols api, String URL) {
        this.name = name;
        this.api = api;
        this.URL = URL;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_releases;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView name = (TextView) view.findViewById(R.id.name);
        // The title is the name passed to the constructor rather than a string resource.
        name.setText(this.name);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        list = new ArrayList<>();
        adapter = new BooksAdapter(getActivity(), list);
        return adapter;
    }

    @Override
    protected void loadData(final int page) {
        // Returns before touching more or the dialog, so a fragment without a path makes no
        // request and shows nothing.
        if (URL == null) {
            return;
        }
        more = false;
        dismissDialog();
        if (pDialog != null) {
            if (!pDialog.isShowing())
                pDialog.show();
        }

        String request;
        // A path without a query gets ".json?" before the token, and one with a query gets "&".
        // Example: "/top" gives host + "/top.json?auth_token=T&page=2", while "/search.json?q=x"
        // gives host + "/search.json?q=x&auth_token=T&page=2".
        if(!URL.contains("?"))
            request = Constants.getUrlHost()+URL+".json?auth_token=" + AppApplication.getApplication(getContext()).getMyUser().getAuth_token()+
                    "&page="+page;
        else
            request = Constants.getUrlHost()+URL+"&auth_token=" + AppApplication.getApplication(getContext()).getMyUser().getAuth_token()+
                    "&page="+page;

        api.getListaLibraryBooksByUrl(request , new ApiClient24Symbols.ApiClient24SymbolsListener() {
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
                    // A Boolean first element is ignored and the list is left unchanged.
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
                // An empty message gets the generic connection toast; any other message shows the
                // server's text.
                if (StringUtils.isEmpty(error.getMessage()))
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                else
                    ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
            }
        });

    }

    @Override
    protected void setData(List<?> list, int page) {
        // Throws ClassCastException unless the first element is a LibraryBooks.
        libraryBooks = (LibraryBooks) list.get(0);
        pagination = libraryBooks.getPagination();

        List books = libraryBooks.getBooks();
        // Page 1 replaces the list, even with zero books; later pages append in the order the
        // server returns them.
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
