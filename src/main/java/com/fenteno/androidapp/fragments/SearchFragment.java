/*
 * Shows a search box above a tabbed pager whose pages come from a SearchInfoAdapter, and reruns
 * the search through that adapter when the user submits. The query lives in the search field: it
 * starts from the constructor argument, is replaced on every keystroke by the text watcher, and is
 * passed to loadContent by both the keyboard search action and the search icon. The pager and
 * adapter are built once per fragment, and the API client is created on demand when none was
 * supplied, then told about onStop and onDestroy. searchColbenson is a second path that fetches
 * results through ColbensonClient and hands them to refreshContent, showing a loading toast
 * meanwhile.
 */
package com.fenteno.androidapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.adapters.SearchInfoAdapter;
import com.fenteno.androidapp.connection.colbenson.ColbensonClient;
import com.fenteno.androidapp.connection.colbenson.model.ColbensonResponse;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends Fragment {

    private static final String TAG = "SearchFragment";

    private View contentView;
    /**
     * Current query, empty for the no-argument constructors; the text watcher overwrites it on
     * each edit, so whatever the box shows after an edit is what gets searched.
     */
    private String search = "";
    /**
     * Last successful response stored by searchColbenson.
     */
    ColbensonResponse mColbensonResponse;
    /**
     * Loading toast built in onCreateView; until then it is null, which showLoading and
     * dismissLoading both tolerate.
     */
    private SuperActivityToast pDialog;
    private SearchInfoAdapter infoAdapter;

    private PagerSlidingTabStrip infoTabs;
    private ViewPager infoPager;
    /**
     * Either supplied by a constructor or created in onCreateView; onStop and onDestroy both
     * dereference it.
     */
    private ApiClient24Symbols api;

    public SearchFragment() {
    }

    public SearchFragment(ApiClient24Symbols api) {
        this.api = api;
    }

    /**
     * Prefills the query shown in the box and handed to the adapter when the pager is built.
     */
    public SearchFragment(String search, ApiClient24Symbols api){
        this.search = search;
        this.api = api;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A client is only created when the constructor gave none, so a supplied one is kept.
        if(api == null){
            api = new ApiClient24Symbols(getActivity());
        }

        contentView = inflater.inflate(R.layout.fragment_search, null);
        pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_books));
        final EditText editSearch = (EditText) contentView.findViewById(R.id.row_search);
        // The watcher is attached later, so this setText does not touch search; the box shows %20
        // as a space while the field keeps the original text until the user edits it, and a null
        // query gives an empty box.
        editSearch.setText(search!=null?search.replace("%20", " "):"");
        // Must run after contentView is inflated, since it looks up the tabs and pager inside it,
        // and before the listeners below can fire, because they call infoAdapter.
        showSearchContent();

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard search action is consumed; returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    infoAdapter.loadContent(search);
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, "onTextChanged");
                // Every change, including clearing by the delete icon, updates the query the
                // search actions read.
                search = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        ImageView iconSearch = (ImageView) contentView.findViewById(R.id.iconSearch);
        iconSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoAdapter.loadContent(search);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
            }
        });

        ImageView deleteSearch = (ImageView) contentView.findViewById(R.id.deleteSearch);
        deleteSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the box; through the watcher this also sets search to an empty string.
                editSearch.setText("");
            }
        });

        return contentView;
    }

    private void showSearchContent() {
        // Builds the tabs, pager and adapter only once; after infoPager is set, later calls do
        // nothing.
        if(infoPager == null) {
            infoTabs = (PagerSlidingTabStrip) contentView.findViewById(R.id.tabs);
            infoTabs.enableFixedTabs = true;
            infoPager = (ViewPager) contentView.findViewById(R.id.pager);
            // Keeps two pages on each side of the current one alive, so switching tabs does not
            // rebuild them.
            infoPager.setOffscreenPageLimit(2);
            // The adapter gets the starting query here; later searches reach it through
            // loadContent.
            infoAdapter = new SearchInfoAdapter(getChildFragmentManager(), getActivity(), api, search);
            infoPager.setAdapter(infoAdapter);
            infoTabs.setViewPager(infoPager);
        }
    }

    private void searchColbenson() {
        // Does nothing unless Constants reports the matching server.
        if (Constants.is24symbolsServer()) {

            showLoading();
            try {
                // Asks for the first 25 results (offset 0, count 25) in the current user's books
                // language.
                ColbensonClient.get().getSearch("24s", AppApplication.getApplication(getActivity()).getMyUser().getBooks_language(), search, 0, 25, new Callback<ColbensonResponse>() {
                    @Override
                    public void success(ColbensonResponse response, Response response2) {
                        dismissLoading();
                        mColbensonResponse = response;
                        infoAdapter.refreshContent(response);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e("COLBENSON", "RetrofitError exception --> "+retrofitError.getMessage());
                        ToastManager.showErrorMessageSuperToast(getActivity(), retrofitError.getMessage());
                        dismissLoading();
                        // On failure the error is shown in a toast and the adapter falls back to
                        // its own loadContent with the same query.
                        infoAdapter.loadContent(search);
                    }
                });
            } catch (Exception e){
                // Catches failures thrown while starting the request so the loading toast does not
                // stay open.
                Log.e("COLBENSON", "Colbenson exception --> "+e.getMessage());
                dismissLoading();
            }
        }
    }

    private void showLoading() {
        // The isShowing checks make repeated show or dismiss calls do nothing.
        if (pDialog != null && !pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void dismissLoading() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Forwards the stop to the API client before the base class handles it.
        api.onStop();
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        api.onDestroy();
    }
}
