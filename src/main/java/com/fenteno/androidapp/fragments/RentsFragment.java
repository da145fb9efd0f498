/*
 * Shows the user's purchased books as a paged grid with a counter and an empty view. loadData
 * requests the purchases path for one page through the same reading-list call, and its callback
 * hands the first result element to setData. setData replaces the list on page 1, appends on later
 * pages, switches between the content and empty views and updates the counter. The more flag is
 * cleared before each request and restored only by setData.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Reading;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RentsFragment extends BaseFragment {
    private static final String TAG = RentsFragment.class.getSimpleName();
    /**
     * Created in getAdapter together with list; setData must change that same list for the adapter
     * to see it.
     */
    private BooksAdapter adapter;
    private Reading reading;
    private List<Object> list;
    /**
     * Root view saved in onViewCreated so that setData can switch between layoutContent and the
     * empty view.
     */
    private View mView;

    public RentsFragment() {
    }

    /**
     * Stores the API client for loadData.
     */
    public RentsFragment(ApiClient24Symbols api) {
        this.api = api;
    }

    public RentsFragment(String name, ApiClient24Symbols api) {
        this.name = name;
        this.api = api;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_rents;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(getActivity().getString(R.string.rents));

    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        list = new ArrayList<>();
        adapter = new BooksAdapter(getActivity(), list);
        return adapter;
    }

    @Override
    protected void loadData(final int page) {
        // Only setData sets this back to true, so it stays false after any error.
        more = false;
        dismissDialog();
        if (pDialog != null) {
            if (!pDialog.isShowing())
                pDialog.show();
        }

        // Example: user 7, token T and page 1 give base URL +
        // "/user/7/library/purchases/books.json?auth_token=T&page=1". The response goes through
        // getListaReadingByUrl, as the reading list's does.
        api.getListaReadingByUrl(Constants.getBaseUrl() + "/user/" + aplication.getMyUser().getId() +
                        "/library/purchases/books.json?auth_token="+
                        aplication.getMyUser().getAuth_token()+"&page=" + page,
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
                            // A Boolean first element is skipped, leaving the shown books in
                            // place.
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
                        // An empty message gets the generic connection toast; otherwise the
                        // server's error is shown.
                        if (StringUtils.isEmpty(error.getMessage()))
                            ToastManager.showConnectionErrorSuperToast(getActivity());
                        else
                            ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
                    }
                });
    }

    @Override
    protected void setData(List<?> list, int page) {
        // Throws ClassCastException unless the first element is a Reading.
        reading = (Reading) list.get(0);
        pagination = reading.getPagination();
        List books = reading.getBooks();
        // An empty page 1 shows the empty view; an empty later page leaves the grid as it is.
        if (books.size() > 0) {
            mView.findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.empty).setVisibility(View.GONE);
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
        } else if (page == 1) {
            mView.findViewById(R.id.layoutContent).setVisibility(View.GONE);
            mView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
        // Shows only this page's size: after pages of 10 and 4 books the list holds 14 items, but
        // the counter reads 4.
        number.setText(String.valueOf(books.size()));
        more = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
