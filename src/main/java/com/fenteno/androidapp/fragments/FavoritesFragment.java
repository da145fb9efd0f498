/*
 * Loads a user's favorite books page by page and shows them in a list driven by BaseFragment.
 * BaseFragment obtains the adapter from getAdapter and the layout from getFragmentLayout, and
 * calls loadData with a page number; each page returns through the listener to setData. setData
 * replaces the list on page 1 and appends on later pages, then sets the inherited more flag again.
 * The dialog, refresh layout, count view, pagination and application object used here are
 * inherited fields.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Favorites;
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

public class FavoritesFragment extends BaseFragment {

    public static final String TAG = "FavoritesFragment";
    private View mView;

    private boolean showSpinner = true;
    private boolean showTitle = true;
    private boolean isPetitionSended = false;

    // Params
    private User user;

    // Objects
    private Favorites favorite;
    protected List<Object> list;
    protected BooksAdapter adapter;

    public FavoritesFragment() {
        super();
    }

    /**
     * ownProfile decides whether the title bar is shown.
     */
    public FavoritesFragment(ApiClient24Symbols api, boolean showSpinner, boolean ownProfile, User user) {
        super();
        this.api = api;
        this.showSpinner = showSpinner;
        this.showTitle = ownProfile;
        this.user = user;
    }

    /**
     * This constructor leaves showTitle at its default of true.
     */
    public FavoritesFragment(String name, ApiClient24Symbols api, boolean showSpinner, User user) {
        super();
        this.name = name;
        this.api = api;
        this.showSpinner = showSpinner;
        this.user = user;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        ((TextView) mView.findViewById(R.id.name)).setText(getActivity().getString(R.string.favorites));

        if (showTitle) {
            mView.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
        } else {
            // With the title hidden, the refresh spinner is pushed down by the marginTop dimension
            // so it is not drawn at the very top.
            swipeRefreshLayout.setProgressViewOffset(false, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.marginTop));
            mView.findViewById(R.id.layoutTitle).setVisibility(View.GONE);
        }
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        // Each call makes a new list that the adapter shares; setData changes that same list and
        // then notifies the adapter.
        list = new ArrayList<>();
        adapter = new BooksAdapter(getActivity(), list);
        return this.adapter;
    }

    @Override
    protected void loadData(final int page) {
        // Without a user no request is made and the list stays empty.
        if (user == null) {
            return;
        }
        // more stays false until setData runs, so a failed request or an ignored result leaves it
        // false.
        more = false;
        if (showSpinner)
            pDialog.show();
        // Cleared again in each of the three callbacks.
        isPetitionSended = true;
        // The path uses the viewed user's id, but the auth token belongs to the logged-in user.
        api.getListaFavoritesByUrl(Constants.getBaseUrl() + "/user/"
                        + user.getId() + "/library/favorite/books.json?auth_token="
                        + aplication.getMyUser().getAuth_token() + "&page="
                        + page,
                new ApiClient24Symbols.ApiClient24SymbolsListener() {

                    @Override
                    public void onServerFinish(List<?> lista) {
                        isPetitionSended = false;
                        dismissRefreshing();
                        dismissDialog();
                        if (Utils.checkLista(lista)) {
                            // A Boolean first element is ignored, so no data is set and more stays
                            // false.
                            if (!(lista.get(0) instanceof Boolean))
                                setData(lista, page);
                        } else {
                            ToastManager.showConnectionErrorSuperToast(getActivity());
                        }
                    }

                    @Override
                    public void onDatabaseFinish(List<?> lista) {
                        isPetitionSended = false;
                        dismissRefreshing();
                        dismissDialog();
                        if (Utils.checkLista(lista)) {
                            setData(lista, page);
                        } else {
                            ToastManager.showConnectionErrorSuperToast(getActivity());

                        }
                    }

                    @Override
                    public void onServerError(SymbolsError error) {
                        isPetitionSended = false;
                        dismissRefreshing();
                        dismissDialog();
                        if (StringUtils.isEmpty(error.getMessage()))
                            ToastManager
                                    .showConnectionErrorSuperToast(getActivity());
                        else
                            ToastManager
                                    .showErrorMessageServerSuperToast(getActivity(), error);
                    }
                });
    }

    @Override
    protected void setData(List<?> lista, int page) {
        // The first element must be a Favorites object; its pagination is stored for the base
        // class.
        favorite = (Favorites) lista.get(0);
        pagination = favorite.getPagination();
        List<Book> books = favorite.getBooks();

        // An empty page shows the empty view only when it is page 1, so books already loaded stay
        // visible.
        if (books.size() > 0) {
            mView.findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.empty).setVisibility(View.GONE);

            // Page 1 enables scrolling and replaces the list; if page 1 held 20 books, a page 2 of
            // 10 brings the list to 30.
            if (page == 1) {
                setOnScrollEnabled();
                this.list.clear();
                this.list.addAll(books);
            } else {
                for (Book book : books) {
                    this.list.add(book);
                }
            }
            adapter.notifyDataSetChanged();
        } else if (page == 1) {
            mView.findViewById(R.id.layoutContent).setVisibility(View.GONE);
            mView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }

        // The count shown comes from the logged-in user held by the application, not from this
        // response.
        number.setText(String.valueOf(aplication.getMyUser()
                .getFavoritesCount()));
        more = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_likes;
    }
}
