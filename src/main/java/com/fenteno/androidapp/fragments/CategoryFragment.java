/*
 * Shows one category's books in a paged grid, fetched from a URL built from a server path. When
 * the first page carries child tags, it also shows a blurred cover and a horizontal strip of tag
 * cards that open deeper categories. loadData builds the page URL and hands the response to
 * setData, which replaces the list on page 1 or appends later pages, then refreshes the adapter
 * created by getAdapter. The inherited `more` flag is cleared while a request is in flight and set
 * again once data lands. Tapping a tag prefixes the parent tag names to this category's name as a
 * breadcrumb and launches CategoryActivity after a press animation.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.Tag;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.CategoryActivity;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryFragment extends BaseFragment {

    public static final String TAG="CategoryFragment";
    /**
     * Server path appended to the URL host; it may already carry a query string, which loadData
     * checks for.
     */
    private String PATH;
    private List<Object> list;
    /**
     * Breadcrumb text shown in the title, such as "Parent / Child".
     */
    private String history;
    private BooksAdapter adapter;
    private LibraryBooks libraryBooks;
    private HorizontalScrollView horizontalTagView;
    private ImageView categoryCover;
    /**
     * Image URL that is loaded blurred into categoryCover and handed on unchanged to child
     * categories.
     */
    private String categoryImage;
    private LinearLayout tagContainer;

    public CategoryFragment() {
    }

    public CategoryFragment(ApiClient24Symbols api, String PATH) {
        super();
        this.api = api;
        this.PATH = PATH;
    }

    /**
     * Used for navigated categories; open passes its breadcrumb and the same image on to the next
     * level.
     */
    public CategoryFragment(String name, ApiClient24Symbols api, String PATH, String history, String categoryImage) {
        super();
        this.name = name;
        this.api = api;
        this.PATH = PATH;
        this.history = history;
        this.categoryImage = categoryImage;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_category;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView name = (TextView)view.findViewById(R.id.name);
        // The title shows the breadcrumb rather than the bare name.
        name.setText(history);
        tagContainer = (LinearLayout)view.findViewById(R.id.tagContainer);
        horizontalTagView =(HorizontalScrollView)view.findViewById(R.id.horizontalTagView);
        categoryCover = (ImageView)view.findViewById(R.id.categoryCover);
        // Stays hidden until createTags finds child tags.
        horizontalTagView.setVisibility(View.GONE);
    }

    @Override
    public BooksAdapter getAdapter() {
        // Creates a new backing list on each call; setData mutates this same list, so the adapter
        // and the fragment must keep sharing one instance.
        list = new ArrayList<>();
        adapter = new BooksAdapter(getActivity(), list);
        return adapter;
    }

    @Override
    protected void loadData(final int page) {
        // Blocks further paging while this request runs; setData sets it back to true.
        more = false;
        dismissDialog();
        if (pDialog != null) {
            if (!pDialog.isShowing())
                pDialog.show();
        }

        String url;
        // Joins auth token, language and page with '&' when PATH already has '?', otherwise starts
        // the query with '?'. For example, PATH "/tags/x?sort=new" and page 2 give
        // ".../tags/x?sort=new&auth_token=...&locale=en&page=2".
        if(PATH!=null && PATH.contains("?"))
            url = Constants.getUrlHost() +  PATH +"&auth_token="+aplication.getMyUser().getAuth_token()+"&locale="+Locale.getDefault().getLanguage()+"&page="+page;
        else
            url = Constants.getUrlHost() +  PATH +"?auth_token="+aplication.getMyUser().getAuth_token()+"&locale="+Locale.getDefault().getLanguage()+"&page="+page;

        api.getListaLibraryBooksByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {

            @Override
            public void onServerFinish(List<?> lista) {
                dismissRefreshing();
                dismissDialog();

                if (Utils.checkLista(lista)) {

                    // A Boolean first element is not passed to setData, so the current list stays
                    // as it is.
                    if (!(lista.get(0) instanceof Boolean)) {
                        setData(lista, page);
                    }
                } else {
                    // A null or empty server reply is reported as a connection error.
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                }
            }

            @Override
            public void onServerError(SymbolsError serverError) {
                dismissRefreshing();
                dismissDialog();
                // With no server message, only the generic connection toast is shown.
                if (StringUtils.isEmpty(serverError.getMessage()))
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                else
                    ToastManager.showErrorMessageServerSuperToast(getActivity(), serverError);
            }

            @Override
            public void onDatabaseFinish(List<?> lista) {
                dismissRefreshing();
                dismissDialog();

                if (Utils.checkLista(lista)) {
                    // Cached results are applied only when their first element is a LibraryBooks.
                    if (lista.get(0) instanceof LibraryBooks)
                        setData(lista, page);
                } else {
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                }

            }
        });

    }

    @Override
    protected void setData(List<?> lista, int page) {

        libraryBooks= (LibraryBooks) lista.get(0);
        this.pagination = libraryBooks.getPagination();
        List<Book> newLista = libraryBooks.getBooks();

        // Page 1 replaces the list and rebuilds the tags, while later pages only append, so the
        // tag strip always reflects the first page.
        if (page == 1) {
            setOnScrollEnabled();
            this.list.clear();
            this.list.addAll(newLista);
            // createTags needs the activity for resources and inflation, so it is skipped once the
            // fragment is detached.
            if (getActivity() != null) {
                createTags();
            }
        } else {
            for (Book book : newLista) {
                this.list.add(book);
            }
        }
        adapter.notifyDataSetChanged();
        more = true;
    }





    /**
     * Hides the header first, so a reload that has no child tags leaves no stale cover or strip.
     */
    private void createTags(){
        horizontalTagView.setVisibility(View.GONE);
        categoryCover.setVisibility(View.GONE);

        if(libraryBooks.getTags()!= null) {

            final ArrayList<Tag> tagListChild = libraryBooks.getTags().getChilds();
            final ArrayList<Tag> tagListParent = libraryBooks.getTags().getParents();

            if (Utils.checkLista(tagListChild)) {
                // Moves the refresh spinner to between one and two iconXBig heights down, so it
                // appears below the taller tag header.
                swipeRefreshLayout.setProgressViewOffset(false, getActivity().getResources().getDimensionPixelSize(R.dimen.iconXBig), getActivity().getResources().getDimensionPixelSize(R.dimen.iconXBig) * 2);
                horizontalTagView.setVisibility(View.VISIBLE);
                categoryCover.setVisibility(View.VISIBLE);
                Picasso.with(getActivity())
                        .load(categoryImage)
                        .transform(new BlurTransformPicasso(getActivity()))
                        .into(categoryCover);


                // Header placeholder sized for the tag strip, inflated against gridView without
                // being attached to it.
                mPlaceHolderView = getActivity().getLayoutInflater().inflate(R.layout.view_header_placeholder_plus_tag, gridView, false);

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Removes cards from a previous page-1 load so a refresh doesn't duplicate them.
                tagContainer.removeAllViews();
                for (int i = 0; i < tagListChild.size(); i++) {
                    final View tagView = inflater.inflate(R.layout.list_item_card_small, null);
                    // The stored index is how open finds which child tag was touched.
                    tagView.setTag(i);
                    TextView textContent = (TextView) tagView.findViewById(R.id.text);
                    textContent.setText(tagListChild.get(i).getName());
                    tagContainer.addView(tagView);

                    tagView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            open(tagListParent, tagListChild, v, event);
                            // Consumes every touch event; open acts only on ACTION_UP.
                            return true;
                        }
                    });
                }
            }
        }
    }


    /**
     * Builds the breadcrumb by prefixing each parent name, in list order, onto this fragment's
     * name. With parents ["A", "B"] and name "C", it goes "C", then "A / C", then "B / A / C".
     */
    private void open(ArrayList<Tag> tagListParent,final ArrayList<Tag> tagListChild, final View v, MotionEvent event) {
        final int position = (int)v.getTag();
        String parentHistory= this.name;
        if(Utils.checkLista(tagListParent)){
            for(int i =0; i<tagListParent.size(); i++){
                parentHistory = tagListParent.get(i).getName()+" / "+parentHistory;
            }
        }


        // Only a finger lift starts the press animation; other touch actions have no effect.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Animation pressAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.press);
            v.startAnimation(pressAnimation);

            final String finalParentHistory = parentHistory;
            pressAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The launch waits for the animation to end so the press effect is visible,
                    // and it passes the child's name and tag path with the breadcrumb and the same
                    // image.
                    CategoryActivity.launch(getActivity(), tagListChild.get(position).getName(),tagListChild.get(position).getTag_path(), finalParentHistory, categoryImage);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }
}
