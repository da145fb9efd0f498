/*
 * Shows the signed-in user's reading list as a paged grid of books, with an edit mode driven from
 * the host activity's action bar. loadData builds the reading-books URL from the user's id, token
 * and page. Its callback passes the first result element to setData, which replaces the shared
 * list on page 1, appends on later pages and then refreshes the adapter. The more flag is cleared
 * before each request and set again only in setData, so a failed or Boolean-only response leaves
 * it false. Edit mode changes the action bars, the drawer lock and the adapter's delete mode
 * together, and showPrincipalView puts all of them back.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Reading;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReadingFragment extends BaseFragment {


    public static final String TAG = "ReadingFragment";

    /**
     * Created in getAdapter together with list; both must exist before onViewCreated registers the
     * item listener and before any setData call.
     */
    protected BooksAdapter adapter;
    protected List<Object> list;
    private Reading reading;
    /**
     * Root view kept from onViewCreated so that setData and the adapter callback can switch
     * between the content layout and the empty view.
     */
    private View mView;
    /**
     * True from a tap on the edit icon until showPrincipalView runs; the skip button's handler
     * does not change it.
     */
    private boolean isEditOpen = false;
    private User user;
    /**
     * Assigned only when the host activity is a MainActivity; editBooks and showPrincipalView
     * dereference it, so they need that host.
     */
    private MainActivity home;
    public ReadingFragment() {
    }

    /**
     * Stores the API client that loadData later uses for requests.
     */
    public ReadingFragment(ApiClient24Symbols api, User user) {
        this.api = api;
        this.user = user;
    }

    public ReadingFragment(String name, ApiClient24Symbols api, User user) {
        this.name = name;
        this.api = api;
        this.user = user;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_reading;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        if (getActivity() instanceof MainActivity) {
            home = (MainActivity) getActivity();
            // Edit controls are wired only for a MainActivity host, because they live in that
            // activity's action bar.
            editBooks();
        }
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(getActivity().getString(R.string.readings));

        // The adapter calls this back. If list then fails Utils.checkLista, the empty view
        // replaces the content; otherwise the counter shows list.size(), for example 4 when four
        // books remain.
        adapter.setOnItemClickListener(new BooksAdapter.OnItemClickListener() {
            @Override
            public void onClickListener() {
                if (!Utils.checkLista(list)) {
                    mView.findViewById(R.id.layoutContent).setVisibility(View.GONE);
                    mView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                } else {
                    number.setText(String.valueOf(list.size()));
                }
            }
        });
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        // A fresh list is created on each call and shared with the adapter, so setData must change
        // this same instance rather than replace it.
        list = new ArrayList<>();
        adapter = new BooksAdapter(getActivity(), list);
        return adapter;
    }

    @Override
    protected void loadData(final int page) {
        // Cleared here and set again only at the end of setData, so none of the error paths
        // restore it.
        more = false;
        dismissDialog();
        if (pDialog != null) {
            if (!pDialog.isShowing())
                pDialog.show();
        }

        // Example: user 7, token T and page 2 give base URL +
        // "/user/7/library/reading/books.json?auth_token=T&page=2".
        api.getListaReadingByUrl(Constants.getBaseUrl() + "/user/" + aplication.getMyUser().getId() +
                        "/library/reading/books.json?auth_token="+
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
                            // A Boolean first element carries no Reading, so setData is skipped
                            // and the current list stays as it is.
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
                        // An error with an empty message gets the generic connection toast;
                        // otherwise the server's message is shown.
                        if (StringUtils.isEmpty(error.getMessage()))
                            ToastManager.showConnectionErrorSuperToast(getActivity());
                        else
                            ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
                    }
                });


    }

    @Override
    protected void setData(List<?> list, int page) {
        // Assumes the first element is a Reading; any other type throws ClassCastException here.
        reading = (Reading) list.get(0);
        pagination = reading.getPagination();

        List books = reading.getBooks();
        // An empty page 1 shows the empty view. An empty later page changes nothing visible but
        // still sets more to true.
        if (books.size() > 0) {
            mView.findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.empty).setVisibility(View.GONE);
            // Page 1 replaces the items and calls setOnScrollEnabled; later pages append, so pages
            // of 10 and 3 books give 13 items.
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

        // The counter shows the application user's readings count, not the number of books loaded
        // so far.
        number.setText(String.valueOf(aplication.getMyUser().getReadingsCount()));

        more = true;
    }

    private void editBooks() {

        ((ImageView) home.findViewById(R.id.iconOption)).setImageResource(R.drawable.selector_edit_icon);
        // The edit icon shows the edit action bar, locks the drawer closed and puts the adapter
        // into READING delete mode.
        home.findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home.findViewById(R.id.actionbar).setVisibility(View.GONE);
                home.findViewById(R.id.actionbarEdit).setVisibility(View.VISIBLE);
                isEditOpen = true;
                home.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                adapter.setEditMode(true, BooksAdapter.DELETE_MODE.READING);
                ((TextView) home.findViewById(R.id.text)).setText(getActivity().getString(R.string.delete_books).toUpperCase());
            }
        });
        // OK leaves edit mode through showPrincipalView.
        home.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrincipalView();
            }
        });
        // Skip is hidden but still wired: its handler shows the edit bar, unlocks the drawer and
        // turns adapter edit mode off, without clearing isEditOpen.
        home.findViewById(R.id.skip).setVisibility(View.INVISIBLE);
        home.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home.findViewById(R.id.actionbar).setVisibility(View.GONE);
                home.findViewById(R.id.actionbarEdit).setVisibility(View.VISIBLE);
                home.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                adapter.setEditMode(false, BooksAdapter.DELETE_MODE.READING);
            }
        });

    }

    /**
     * Restores the normal action bar, the edit icon and the drawer, then turns adapter edit mode
     * off. It needs home, so calling it on a host that is not a MainActivity throws.
     */
    public void showPrincipalView() {
        home.findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
        home.findViewById(R.id.actionbarEdit).setVisibility(View.GONE);
        ((ImageView) home.findViewById(R.id.iconOption)).setImageResource(R.drawable.selector_edit_icon);
        home.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        gridView.invalidate();
        adapter.setEditMode(false, BooksAdapter.DELETE_MODE.READING);
        isEditOpen = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public boolean isEditOpen() {
        return isEditOpen;
    }
}
