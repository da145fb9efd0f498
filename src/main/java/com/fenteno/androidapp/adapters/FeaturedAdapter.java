/*
 * Builds the home screen as a vertical list of carousels, where each row has a title, a "view all"
 * button and its own horizontal RecyclerView of books. For each position, getAdapter creates one
 * CarouselAdapter over an empty list the first time, caches it and starts a network request. When
 * the request answers, setData refills that same list and notifies the adapter. Later binds of the
 * same position reuse the cached adapter, so each carousel is requested only once while this
 * adapter lives.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.HomeCarousel;
import com.jalrator.apiclient.model.HomeSection;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.GridBookActivity;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemLinearDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.ViewHolder> {

    private static final String TAG = "FeaturedAdapter";

    /**
     * Carousel descriptions, one per outer row; their order sets the positions that key both maps
     * below.
     */
    private List<HomeCarousel> listCarousels;
    /**
     * Position to the book list shared with that position's CarouselAdapter; setData writes into
     * it.
     */
    private HashMap<Integer, List<Book>> carouselMap;
    /**
     * Position to its cached inner adapter; the cache stays valid only while listCarousels keeps
     * the same order.
     */
    private HashMap<Integer, CarouselAdapter> carouselAdapterMap;
    protected ApiClient24Symbols api;
    private Activity mActivity;

    public FeaturedAdapter(Activity activity, List<HomeCarousel> carousels) {
        mActivity = activity;
        listCarousels = carousels;
        carouselMap = new HashMap<>(listCarousels.size());
        carouselAdapterMap = new HashMap<>(listCarousels.size());
        api = new ApiClient24Symbols(mActivity);
    }

    /**
     * Returns the cached adapter if there is one; otherwise it creates the list and adapter,
     * stores both, and starts loading. The adapter starts empty, and the data arrives later
     * through setData.
     */
    protected RecyclerView.Adapter getAdapter(final int position, String url, String name, String allUrl) {
        if (carouselAdapterMap.get(position) != null) {
            return carouselAdapterMap.get(position);
        } else {
            List myDataset = new ArrayList<>();
            carouselMap.put(position, myDataset);
            CarouselAdapter mAdapter = new CarouselAdapter(mActivity, myDataset, name, allUrl);
            carouselAdapterMap.put(position, mAdapter);
            loadInfoForCarousel(position, url);
            return mAdapter;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // Inflated without a parent, so the row's layout params come from the RecyclerView and not
        // from the XML root.
        View rootView = inflater.inflate(R.layout.layout_featured, null);
        Utils.overrideFonts(mActivity, rootView.findViewById(R.id.parent));
        ViewHolder holder = new ViewHolder(rootView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayout.HORIZONTAL, false);
        holder.carouselRecycler.setLayoutManager(mLayoutManager);
        // The spacing decoration is added here, once per holder, because adding it in
        // onBindViewHolder would stack another decoration on every rebind.
        holder.carouselRecycler.addItemDecoration(new SpacesItemLinearDecoration(mActivity.getResources().
                getDimensionPixelSize(R.dimen.margin_items)));
        holder.carouselRecycler.setHasFixedSize(true);
        // Keeps up to 20 off-screen carousel items ready so horizontal scrolling does not rebind
        // them.
        holder.carouselRecycler.setItemViewCacheSize(20);
        holder.carouselRecycler.setDrawingCacheEnabled(true);
        holder.carouselRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final HomeCarousel carousel = listCarousels.get(position);
        holder.carouselName.setText(carousel.getTitle());
        holder.carouselName.setTypeface(holder.carouselName.getTypeface(), Typeface.BOLD);
        // Each bind swaps in this position's cached inner adapter, so a recycled row shows the
        // right carousel without a new request.
        holder.carouselRecycler.setAdapter(this.getAdapter(position, carousel.getData_url(), carousel.getTitle(), carousel.getAllUrl()));
        holder.viewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full grid for this carousel with its title and its "all" URL.
                GridBookActivity.launch(mActivity, carousel.getTitle(), carousel.getAllUrl());
            }
        });

    }

    @Override
    public int getItemCount() {
        return listCarousels.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    private void loadInfoForCarousel(final int position, String url) {
        int index = url.lastIndexOf("v4/");
        url = url.substring(index + 2);
        // The user's auth token is added with '&', after the query string already in the path.
        api.getListaPetitionByUrlAndType(
                Constants.getBaseUrl() + url + "&auth_token=" + AppApplication.getApplication(mActivity).getMyUser().getAuth_token(),
                "HomeSection", new ApiClient24Symbols.ApiClient24SymbolsListener() {
                    @Override
                    public void onDatabaseFinish(List<?> list) {
                        // Data stored locally may fill the carousel first; the server answer then
                        // replaces it through the same setData.
                        if (Utils.checkLista(list)) setData(list, position);
                    }

                    @Override
                    public void onServerFinish(List<?> list) {
                        if (!Utils.checkLista(list)) return;
                        // A first element of type Boolean is treated as a non-data answer and
                        // skipped, which keeps setData from casting it to HomeSection.
                        if (list.get(0) instanceof Boolean) return;
                        setData(list, position);
                    }

                    @Override
                    public void onServerError(SymbolsError symbolsError) {

                    }

                });
    }

    private void setData(List<?> list, int position) {
        // Only the first element is used, and it must be a HomeSection.
        final HomeSection section = (HomeSection) list.get(0);
        carouselMap.get(position).clear();
        ArrayList<Book> bookList = section.getBooks();
        // This also adds to the section's own book list, so a carousel of n books ends with n + 1
        // items.
        bookList.add(bookList.size(), new Book()); //append an empty placeholder item
        carouselMap.get(position).addAll(bookList);
        // The list was changed in place, so only this position's inner adapter needs to refresh;
        // the outer row is left as it is.
        carouselAdapterMap.get(position).notifyDataSetChanged();
    }

    /**
     * Holds the title, the "view all" button and the inner RecyclerView, looked up once per
     * inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView carouselName;
        ImageView viewAll;
        RecyclerView carouselRecycler;

        public ViewHolder(View itemView) {
            super(itemView);
            carouselRecycler = (RecyclerView) itemView.findViewById(R.id.carouselRecycler);
            carouselName = (TextView) itemView.findViewById(R.id.carouselName);
            viewAll = (ImageView) itemView.findViewById(R.id.viewAll);
        }

    }
}
