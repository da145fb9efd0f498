/*
 * Builds a home screen with two lists: a horizontal strip of recently read books and a vertical
 * list of carousel sections fetched from the home endpoint. onViewCreated wires up both
 * RecyclerViews and then starts two independent requests, loadReading for the strip and loadData
 * for the carousel list. Results arrive through listener callbacks and are copied into the backing
 * lists before the adapters are notified, and every update first checks that the hosting activity
 * still exists and is not finishing. The bookmark image toggles the reading strip and keeps its
 * open or closed state in its view tag.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Home;
import com.jalrator.apiclient.model.HomeCarousel;
import com.jalrator.apiclient.model.LastReadBooks;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.adapters.FeaturedAdapter;
import com.fenteno.androidapp.adapters.ReadingAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemLinearDecoration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FeaturedFragment extends BaseFragment {

    private static final String TAG = FeaturedFragment.class.getSimpleName();

    /**
     * Variable que contiene la url para obtener info de inicio
     */
    private String homeURL = "/home";

    protected LinearLayout layoutReading;
    protected ImageView imageBookmark;

    protected RecyclerView readingRecycler;
    protected RecyclerView.LayoutManager readingLayoutManager;
    protected ReadingAdapter readingAdapter;
    protected List<Book> listReading;

    protected FeaturedAdapter featuredAdapter;
    protected List<HomeCarousel> listCarousel;

    /**
     * Latest last-read response; setReadingData compares its total with the number of books it
     * returned.
     */
    private LastReadBooks lastReadBooks;

    public FeaturedFragment() {
    }

    public FeaturedFragment(ApiClient24Symbols api) {
        super();
        this.api = api;
    }

    /**
     * Same as the single-argument constructor, but the carousel list is loaded from cHomeURL
     * instead of "/home".
     */
    public FeaturedFragment(ApiClient24Symbols api, String cHomeURL) {
        super();
        this.api = api;
        this.homeURL = cHomeURL;
    }

    public FeaturedFragment(String name, ApiClient24Symbols api) {
        this.name = name;
        this.api = api;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_featured;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Cargamos panel para libro de lectura
        layoutReading = (LinearLayout) view.findViewById(R.id.layoutReading);
        Utils.overrideFonts(getActivity(), layoutReading);

        imageBookmark = (ImageView) view.findViewById(R.id.bookmarkImage);
        // The tag holds the strip state: null means closed (set by setColorBookmark) and "true"
        // means open (set by setBlackBookmark), so each click flips it.
        imageBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageBookmark.getTag() == null) {
                    showReading();
                } else {
                    hideReading();
                }
            }
        });

        readingRecycler = (RecyclerView) view.findViewById(R.id.readingRecycler);
        // use a linear layout manager
        readingLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false);
        readingRecycler.setLayoutManager(readingLayoutManager);

        // getAdapter creates listReading and readingAdapter; this must happen before loadReading,
        // because setReadingData writes into listReading.
        readingRecycler.setAdapter(getAdapter());
        readingRecycler.addItemDecoration(new SpacesItemLinearDecoration(getResources().getDimensionPixelSize(R.dimen.margin_items)));
        readingRecycler.setHasFixedSize(true);
        readingRecycler.setItemViewCacheSize(20);
        readingRecycler.setDrawingCacheEnabled(true);
        readingRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        //Montar el grid

        // use a linear layout manager
        staggeredGridLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);
        gridView.setLayoutManager(staggeredGridLayoutManager);

        gridView.addItemDecoration(new SpacesItemLinearDecoration(getResources().getDimensionPixelSize(R.dimen.margin_items)));
        gridView.setHasFixedSize(true);
        gridView.setItemViewCacheSize(20);
        gridView.setDrawingCacheEnabled(true);
        gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        //Cargar los datos de lectura
        loadReading();

        //Cargar datos featured
        loadData(1);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        listReading = new ArrayList<Book>();
        readingAdapter = new ReadingAdapter(getActivity(), listReading);
        return readingAdapter;
    }

    /**
     * Each call drops the previous carousel list and adapter and creates new ones; setData calls
     * it on every response.
     */
    protected RecyclerView.Adapter getFeaturedAdapter() {
        listCarousel = new ArrayList<HomeCarousel>();
        featuredAdapter = new FeaturedAdapter(getActivity(), listCarousel);
        return featuredAdapter;
    }

    private void loadReading() {
        // The token travels in the query string here, while loadData sends it through a params
        // map.
        String url = Constants.getBaseUrl() + "/readings/last.json?auth_token=" + aplication.getMyUser().getAuth_token();
        String type = "LastReadBooks";

        // The listener may be called with stored database data and later with server data; both
        // results go through setReadingData, so the later one replaces the strip.
        api.getListaPetitionByUrlAndType(url, type, new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> data) {
                if (Utils.checkLista(data)) {
                    setReadingData(data);
                } else {
                     readingError();
                }
            }

            @Override
            public void onServerFinish(List<?> data) {
                if (Utils.checkLista(data)) {
                    // A server list whose first element is a Boolean is ignored: the strip keeps
                    // whatever it already shows, and no error is raised.
                    if (!(data.get(0) instanceof Boolean)) {
                        setReadingData(data);
                    }
                } else {
                     readingError();
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
                readingError();
            }
        });
    }

    @Override
    protected void loadData(final int page) {
        more = false;
        dismissDialog();

        // The loading toast is shown only when it is not already showing, after dismissDialog has
        // closed any earlier one.
        if (pDialog != null && !pDialog.isShowing())
            pDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", AppApplication.getApplication(getActivity()).getMyUser().getAuth_token());

        api.getRawDataByUrl(Constants.getBaseUrl() + homeURL + ".json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(Object datos) {
                dismissRefreshing();
                dismissDialog();
                if (datos == null) {
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                } else {
                    // The raw body is read twice: handleError first extracts a status and message,
                    // and only on status 200 is it parsed by Gson into Home. A Gson failure shows
                    // the generic connection toast.
                    SymbolsError error = ConnectionManager.handleError((String)datos);
                    if (error.getStatus() == 200) {
                        //No existe error
                        try {
                            Gson gson = new Gson();
                            Home home = gson.fromJson(((String) datos), Home.class);
                            setData(home.getData(), 0);
                        } catch (Exception e) {
                            ToastManager.showConnectionErrorSuperToast(getActivity());
                        }
                    } else  if (StringUtils.isEmpty(error.getMessage())) {
                        ToastManager.showConnectionErrorSuperToast(getActivity());
                    } else {
                        ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
                    }
                }
            }
        });
    }

    @Override
    protected void setData(final List<?> data, int page) {
        // The callback can arrive after the activity has gone, so views are updated only while it
        // is alive.
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            setOnScrollEnabled();
            gridView.setAdapter(getFeaturedAdapter());

            listCarousel.clear();
            // This is an unchecked cast: the elements must be HomeCarousel, as home.getData()
            // supplies them.
            listCarousel.addAll((Collection<? extends HomeCarousel>) data);
            featuredAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Expects data.get(0) to be a LastReadBooks; readingSuccess opens the strip before the book
     * list is checked.
     */
    protected void setReadingData(List<?> data) {
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            readingSuccess();

            lastReadBooks = (LastReadBooks) data.get(0);
            List<Book> books = lastReadBooks.getBooks();
            //Verificar si la lista es correcta
            if (Utils.checkLista(books)) {
                // When the server reports more books than it returned, an empty Book is added as
                // the slot for a more-books button. For example, a total of 12 with 5 books gives
                // 6 items, the last one blank. This changes the list held by lastReadBooks itself.
                if (lastReadBooks.getTotal() > books.size())
                    //Agregar el boton de mas libros
                    books.add(books.size(), new Book());

                listReading.clear();
                listReading.addAll(books);
                readingAdapter.notifyDataSetChanged();
            } else {
                readingError();
            }
        }
    }

    /**
     * Hides both the panel and the bookmark so the user cannot reopen an empty strip; hideReading,
     * by contrast, keeps the bookmark.
     */
    private void readingError() {
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            hideAllReading();
        }
    }

    private void readingSuccess() {
        showReading();
    }

    private void showReading() {
        layoutReading.setVisibility(View.VISIBLE);
        imageBookmark.setVisibility(View.VISIBLE);
        setBlackBookmark();
    }

    /**
     * The bookmark stays visible and its tag is cleared, so the next click reopens the strip.
     */
    private void hideReading() {
        layoutReading.setVisibility(View.GONE);
        setColorBookmark();
    }

    private void hideAllReading() {
        layoutReading.setVisibility(View.GONE);
        imageBookmark.setVisibility(View.GONE);
    }

    /**
     * A non-null tag marks the strip as open, so the next click calls hideReading.
     */
    private void setBlackBookmark() {
        imageBookmark.setTag("true");
        imageBookmark.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.reader_btn_bookmark_off));
    }

    private void setColorBookmark() {
        imageBookmark.setTag(null);
        imageBookmark.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.reader_btn_bookmark_on));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
