/*
 * Shows one row per publisher category, each with a bold title, a "view all" icon and a horizontal
 * carousel of that category's books. A row's carousel adapter and its book list are created the
 * first time that position is bound. They are kept in two maps keyed by position, and a request
 * for the category's books starts at the same moment. When a result arrives, setData refills the
 * list held in carouselMap and notifies the adapter stored under the same position in
 * carouselAdapterMap, so both maps must hold an entry for any position that is loading. Tapping
 * "view all" opens a grid screen for this publisher and category.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.PublisherCategoriesData;
import com.jalrator.apiclient.model.PublisherSection;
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

public class PublisherCategoryAdapter extends RecyclerView.Adapter<PublisherCategoryAdapter.ViewHolder> {

	private static final String TAG = PublisherCategoryAdapter.class.getSimpleName();
	private List<PublisherCategoriesData.Categories> listCategories;
	private Activity mActivity;
	protected ApiClient24Symbols api;

	/**
	 * Keyed by adapter position; each list is the same instance given to that position's
	 * CarouselAdapter, so changing it in place changes what the carousel shows.
	 */
	private HashMap<Integer, List<Book>> carouselMap;
	private HashMap<Integer, CarouselAdapter> carouselAdapterMap;
	/**
	 * Used both in the request URL for every category and as the publisher passed to the grid
	 * screen.
	 */
	private int publisherId;

	public PublisherCategoryAdapter(Activity activity, List<PublisherCategoriesData.Categories> listCategories, int publisherId) {
		this.mActivity = activity;
		this.listCategories = listCategories;
		this.publisherId = publisherId;

		carouselMap = new HashMap<>(listCategories.size());
		carouselAdapterMap = new HashMap<>(listCategories.size());
		api = new ApiClient24Symbols(this.mActivity);
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	/**
	 * Returns the cached adapter for a position, or on the first call builds an empty one,
	 * registers it and its list, then starts the load. Nothing in this class removes map entries,
	 * so each position loads at most once however often its row is rebound.
	 */
	protected RecyclerView.Adapter getAdapter(int position, String name) {
		if (carouselAdapterMap.get(position) != null)
			return carouselAdapterMap.get(position);
		else {
			List<Book> list = new ArrayList<>();
			// setData finds the list again through carouselMap, so it has to be registered before
			// loadInfoForCarousel starts the request.
			carouselMap.put(position, list);
			CarouselAdapter carouseladapter = new CarouselAdapter(mActivity, list, name, "");
			carouselAdapterMap.put(position, carouseladapter);
			loadInfoForCarousel(position);
			return carouseladapter;
		}
	}

	@Override
	public PublisherCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Create a new view.
		View v = LayoutInflater.from(mActivity).inflate(R.layout.layout_featured, null);
		Utils.overrideFonts(mActivity, v.findViewById(R.id.parent));
		ViewHolder vh = new ViewHolder(v);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
		vh.carouselRecycler.setLayoutManager(layoutManager);
		vh.carouselRecycler.addItemDecoration(new SpacesItemLinearDecoration(mActivity.getResources().getDimensionPixelSize(R.dimen.margin_items)));
		vh.carouselRecycler.setHasFixedSize(true);
		// Keeps up to 20 off-screen item views per carousel, so scrolling back does not rebind
		// them.
		vh.carouselRecycler.setItemViewCacheSize(20);
		vh.carouselRecycler.setDrawingCacheEnabled(true);
		vh.carouselRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		return vh;
	}

	@Override
	public void onBindViewHolder(PublisherCategoryAdapter.ViewHolder holder, int position) {
		// Get element from your dataset at this position and replace the contents
		// of the view with that element
		final PublisherCategoriesData.Categories carousel = listCategories.get(position);
		holder.carouselName.setText(carousel.getName());
		holder.carouselName.setTypeface(holder.carouselName.getTypeface(), Typeface.BOLD);
		// A recycled row view gets the adapter of its new position, so it never shows books from
		// the category it held before.
		holder.carouselRecycler.setAdapter(getAdapter(position, carousel.getName()));

		holder.viewAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the name and id of the category bound at this position, so the grid shows
				// the same category as the row.
				GridBookActivity.launch(mActivity, carousel.getName(), publisherId, listCategories.get(position).getId());
			}
		});
	}

	@Override
	public int getItemCount() {
		return listCategories.size();
	}

	private void loadInfoForCarousel(final int position) {
		PublisherCategoriesData.Categories carousel = listCategories.get(position);

		// For publisher 7 and category 12 the URL ends in
		// "/publisher/7/category/12/books.json?&auth_token=" followed by the current user's token.
		// onServerError does nothing, so after a failure the carousel keeps whatever it already
		// holds.
		api.getListaPetitionByUrlAndType(Constants.getBaseUrl() + "/publisher/" + publisherId + "/category/" + carousel.getId() + "/books.json" + "?&auth_token=" + AppApplication.getApplication(this.mActivity).getMyUser().getAuth_token(), "PublisherSection",
				new ApiClient24Symbols.ApiClient24SymbolsListener() {
					@Override
					public void onDatabaseFinish(List<?> lista) {
						// Local results are applied only when Utils.checkLista accepts the list.
						if (Utils.checkLista(lista)) {
							setData(lista, position);
						}
					}

					@Override
					public void onServerFinish(List<?> lista) {
						// Server results are also skipped when their first element is a Boolean
						// rather than a section.
						if (Utils.checkLista(lista) && !(lista.get(0) instanceof Boolean)) {
							setData(lista, position);
						}
					}

					@Override
					public void onServerError(SymbolsError e) {

					}
				}
		);

    }

    /**
     * Reads only the first element, as a PublisherSection. Its books plus one trailing empty Book
     * replace the carousel's items, so 5 books become 6 items.
     */
    private void setData(List<?> lista, int position) {
	    PublisherSection section = (PublisherSection) lista.get(0);
	    // Clearing and refilling the stored list, rather than replacing it, keeps the instance the
	    // CarouselAdapter already reads from.
	    carouselMap.get(position).clear();
	    ArrayList<Book> list = section.getItems().getBooks();
	    list.add(list.size(), new Book());
	    carouselMap.get(position).addAll(list);
	    carouselAdapterMap.get(position).notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        RecyclerView carouselRecycler;
        TextView carouselName;
		ImageView viewAll;
        public ViewHolder(View v) {
            super(v);
            carouselRecycler = (RecyclerView)v.findViewById(R.id.carouselRecycler);
            carouselName = (TextView)v.findViewById(R.id.carouselName);
			viewAll = (ImageView) v.findViewById(R.id.viewAll);
        }
    }
}
