/*
 * Lists books stored on the device together with those still downloading, in a staggered grid with
 * pull-to-refresh, a count, an empty state and a delete mode driven by MainActivity's action bar.
 * shouldLoadData sends users who can upgrade but are neither premium nor in a promotion straight
 * to checkList, with no storage scan. All other users go through loadData, which seeds the list
 * with in-progress books, reads stored editions, and parses each complete one's JSON into a Book
 * on a background thread before appending it. A broadcast receiver, registered in onResume and
 * removed in onPause, forwards download progress to the adapter. The list is shared with
 * BooksAdapter, whose click callback keeps the count and empty state current.
 */
package com.fenteno.androidapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.manager.DownloadsManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends Fragment{

    public static final String TAG = "DownloadsFragment";

    /**
     * Extra keys read from the DOWNLOAD_PERCENT broadcast: the book id, that book's percent and a
     * total percent.
     */
    public static final String BOOK_ID = "BOOK_ID";
    public static final String PERCENT ="PERCENT";
    public static final String TOTAL_PERCENT ="TOTAL_PERCENT";

    private List<Object> list;
    private BooksAdapter adapter;

    private List<Edition> listEditionDownloaded;


    private TextView number;

    private DownloadsManager dm;

    private AppApplication application;
    private MainActivity home;



    private RecyclerView gridView;
    private View contentView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SuperActivityToast pDialog;

    private String name;

    private int topIndex = 0;
    /**
     * Set by the delete icon, cleared by showPrincipalView and exposed through isEditOpen().
     */
    private boolean isEditOpen= false;
    private boolean more = true;

    private BroadcastReceiver br;

    private ApiClient24Symbols api;

    private RecyclerView.LayoutManager staggeredGridLayoutManager;


    public DownloadsFragment() {
        super();
    }


    public DownloadsFragment(ApiClient24Symbols api) {
        super();
        this.api = api;
    }

    public DownloadsFragment(String name, ApiClient24Symbols api) {
        super();
        this.name = name;
        this.api = api;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Creates a client when the no-argument constructor was used, since onStop and onDestroy
        // call into api.
        if(api == null)
            api = new ApiClient24Symbols(getActivity());

        contentView = inflater.inflate(R.layout.fragment_downloads, null);


        pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_books));
        gridView = (RecyclerView) contentView.findViewById(R.id.staggeredGridView);
        swipeRefreshLayout = (SwipeRefreshLayout)contentView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Delete-mode wiring needs MainActivity's action bar and drawer; with any other host, home
        // stays null.
        if(getActivity() instanceof MainActivity) {
            home = ((MainActivity)getActivity());
            editBooks();
        }


        application =(AppApplication)getActivity().getApplicationContext();
        dm = DownloadsManager.getSharedInstance(getActivity());

        TextView name = (TextView)contentView.findViewById(R.id.name);
        name.setText(getActivity().getString(R.string.my_downloads));
        number =  (TextView) contentView.findViewById(R.id.number);


        list = new ArrayList<>();
        adapter = new BooksAdapter(getActivity(), list, false, false);
        // After the adapter handles a click, an empty list swaps the content for the empty view;
        // otherwise the count is refreshed.
        adapter.setOnItemClickListener(new BooksAdapter.OnItemClickListener(){

            @Override
            public void onClickListener() {
                if(!Utils.checkLista(list)){
                    contentView.findViewById(R.id.layoutContent).setVisibility(View.GONE);
                    contentView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                }else{
                    number.setText(String.valueOf(list.size()));
                }
            }
        });

        // The column count comes from a resource, so it can differ by screen configuration.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(getContext().getResources().getInteger(R.integer.num_cols), StaggeredGridLayoutManager.VERTICAL);

        gridView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_items)));
        gridView.setLayoutManager(staggeredGridLayoutManager);
        gridView.setAdapter(adapter);



        // The first load runs while the view is being created; pull-to-refresh repeats it.
        shouldLoadData();



        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                shouldLoadData();
            }
        });


        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Pull-to-refresh is enabled only when the smallest fully visible position across
                // all columns is 0, meaning the grid is scrolled to the top.
                int topRowVerticalPosition = 0;
                if (staggeredGridLayoutManager instanceof StaggeredGridLayoutManager) {
                    int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPositions(null);
                    int[] firstVisibleItemPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findFirstCompletelyVisibleItemPositions(null);
                    topRowVerticalPosition = getFirstVisibleItem(firstVisibleItemPositions);
                }

                if(swipeRefreshLayout!=null) {
                    swipeRefreshLayout.setEnabled(topRowVerticalPosition == 0);
                }

            }
        });


        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only progress broadcasts are handled, and their three values go straight to the
                // adapter.
                if(intent.getAction().equals("com.fenteno.androidapp.intent.action.DOWNLOAD_PERCENT")){
                    adapter.updateDownloadPercent(intent.getExtras().getInt(BOOK_ID), intent.getExtras().getInt(PERCENT),  intent.getExtras().getInt(TOTAL_PERCENT));
                }
            }

        };



        // topIndex starts at 0, so refresh begins enabled.
        if (topIndex >= 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }


        return contentView;
    }

    // Smallest of the given positions; 0 when there are none
    private int getFirstVisibleItem(int[] firstVisibleItemPositions) {
        int result = 0;
        // The i == 0 test seeds the result from the first element. For {3, 1}, i=0 sets 3 and i=1
        // sets 1. A column with no fully visible item reports RecyclerView.NO_POSITION (-1), which
        // makes the result non-zero and disables refresh.
        for(int i = 0; i < firstVisibleItemPositions.length; i++)
            if(i == 0 || firstVisibleItemPositions[i] < result)
                result = firstVisibleItemPositions[i];
        return result;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void shouldLoadData(){
        // A user who is not premium, has no active promotion and can become premium gets only
        // checkList; on a first load the list is still empty, so the empty view shows.
        if(!(application.getMyUser().isUserPremium() || application.getMyUser().isPromotionActive()) && application.getMyUser().can_be_premium()){
            checkList();
        }else{
            loadData();
        }
    }

    private void loadData() {
        // Dismisses before showing so the loading toast appears only once when a refresh starts
        // while it is visible.
        dismissDialog();
        if(pDialog!=null)
            if (!pDialog.isShowing())
                pDialog.show();

        // Rebuilds from scratch: in-progress books come first, and finished ones are appended
        // after parsing.
        list.clear();
        list.addAll(dm.getBooksDownloading());

        dm.getAllDownloadInternalStorageInBackground(new DownloadsManager.DownloadManagerListener() {
            @Override
            public void onGetAllDownloads(List<?> lista) {
                // If no editions are stored, checkList still shows any in-progress books; the
                // empty view appears only when both sources are empty.
                if (Utils.checkLista(lista)) {
                    listEditionDownloaded = new ArrayList<>();
                    parseJson((List<Edition>) lista);
                    // Content is shown before parsing ends; if no book results, checkList in
                    // onPostExecute switches back to the empty view.
                    contentView.findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.empty).setVisibility(View.GONE);
                } else {
                    dismissRefreshing();
                    dismissDialog();
                    checkList();
                }
            }

            @Override
            public void onGetDownload(Edition edition) {

            }
        });

    }

    private void parseJson( final List<Edition> listEdition) {
        new AsyncTask<String, Void, List<Book>>() {

            @Override
            protected List<Book> doInBackground(String... strings) {
                List<Book> newLista = new ArrayList<>();
                for(int i =0; i<listEdition.size(); i++){
                    // Only complete editions become books; each stored JSON is parsed as a Book,
                    // and the first result is marked downloaded.
                    if(listEdition.get(i).getComplete()) {
                        List<?> newList =JSONParser.getObjetosString(listEdition.get(i).getJson(), getActivity(), "Book" );
                        if(newList != null) {
                            Book newBook = (Book)newList.get(0);
                            newBook.setDownloaded(true);
                            newLista.add(newBook);
                        }
                    }
                }

                return newLista;
            }

            @Override
            protected void onPostExecute(List<Book> resultLista) {
                // Runs on the main thread and appends after the in-progress entries; checkList
                // then notifies the adapter.
                for(Book book: resultLista)
                    list.add(book);

                dismissRefreshing();
                dismissDialog();
                checkList();
            }
        }.execute("");
    }


    private void checkList() {
        // This is also where the adapter is told about changes; the content layout is made visible
        // again only by loadData or the adapter.
        if(list.size()>0) {
            adapter.notifyDataSetChanged();
            number.setText(String.valueOf(list.size()));
        } else {
            contentView.findViewById(R.id.layoutContent).setVisibility(View.GONE);
            contentView.findViewById(R.id.empty).setVisibility(View.VISIBLE);

        }
    }


    private void dismissRefreshing() {
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

    }

    private void dismissDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }




    private void editBooks() {

        ((ImageView)home.findViewById(R.id.iconOption)).setImageResource(R.drawable.selector_delete_download_icon);
        // The delete icon swaps the action bar for the edit bar, locks the drawer closed so swipes
        // can't open it, and puts the adapter into download-delete mode.
        home.findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home.findViewById(R.id.actionbar).setVisibility(View.GONE);
                home.findViewById(R.id.actionbarEdit).setVisibility(View.VISIBLE);

                isEditOpen =true;
                home.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                adapter.setEditMode(true, BooksAdapter.DELETE_MODE.DOWNLOAD);
                ((TextView)home.findViewById(R.id.text)).setText(getActivity().getString(R.string.delete_books).toUpperCase());
            }
        });



        // The ok button leaves edit mode through showPrincipalView; skip is hidden, but its
        // listener also restores the bar, drawer and adapter.
        home.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrincipalView();
            }
        });
        home.findViewById(R.id.skip).setVisibility(View.INVISIBLE);

        home.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home.findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
                home.findViewById(R.id.actionbarEdit).setVisibility(View.GONE);
                home.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                adapter.setEditMode(false, BooksAdapter.DELETE_MODE.DOWNLOAD);
            }
        });
    }



    /**
     * Undoes everything the delete icon set, including isEditOpen; it is public so code outside
     * this fragment can leave edit mode.
     */
    public void showPrincipalView(){
        home.findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
        home.findViewById(R.id.actionbarEdit).setVisibility(View.GONE);
        isEditOpen =false;
        ((ImageView)home.findViewById(R.id.iconOption)).setImageResource(R.drawable.selector_delete_download_icon);
        home.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        gridView.invalidate();
        adapter.setEditMode(false, BooksAdapter.DELETE_MODE.DOWNLOAD);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the shared DownloadsManager.
        dm.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onResume() {


        if (topIndex >= 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
        // Registered only while resumed and paired with the unregister in onPause, so progress
        // updates stop while the fragment is hidden.
        getActivity().registerReceiver(br, new IntentFilter("com.fenteno.androidapp.intent.action.DOWNLOAD_PERCENT"));
        super.onResume();
    }

    @Override
    public void onPause() {
        if(br!=null)
            getActivity().unregisterReceiver(br);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public boolean isEditOpen(){
        return  isEditOpen;
    }

    @Override
    public void onStop() {
        // Passes the fragment's stop and destroy events on to the API client.
        api.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        api.onDestroy();
    }
}
