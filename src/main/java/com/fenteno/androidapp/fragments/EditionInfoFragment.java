/*
 * Shows a book edition's details inside the reader: title, authors, reading progress, a tappable
 * list of titled chapters, and buttons to finish or share the book. onCreateView prepares the
 * progress dialog, then createUI fills the views from the Edition given to the constructor, then
 * getPercentData asks the server for the current percent and overwrites the progress first taken
 * from the book. Chapter taps and a finished book act on the host only when it is a
 * ReaderPagerActivity. The ApiClient24Symbols instance is stopped and destroyed along with the
 * fragment.
 */
package com.fenteno.androidapp.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.Percent;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.adapters.ListChaptersAdapter;
import com.fenteno.androidapp.manager.ShareManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditionInfoFragment extends Fragment {
    private static final String TAG = "EditionInfoFragment";

    /**
     * Root of the inflated layout; every view lookup in this class goes through it, so it must be
     * set in onCreateView before createUI or any callback runs.
     */
    private View contentView;
    /**
     * Must be supplied through a constructor before the view is created, because createUI, endBook
     * and share read it without a null check.
     */
    private Edition edition;
    private ProgressDialog pDialog;
    private ApiClient24Symbols api;
    private String name;
    private ListView listView;
    private ListChaptersAdapter adapter;
    private List<Chapters> chapterList;
    private boolean isOffline;

    public EditionInfoFragment() {
        super();
    }

    /**
     * The fragment keeps the caller's API client; a null client is replaced with a new one in
     * onCreateView.
     */
    public EditionInfoFragment(ApiClient24Symbols api, Edition edition, boolean isOffline) {
        super();
        this.api = api;
        this.edition = edition;
        this.isOffline = isOffline;
    }

    public EditionInfoFragment(String name, ApiClient24Symbols api, Edition edition, boolean isOffline) {
        super();
        this.name = name;
        this.api = api;
        this.edition = edition;
        this.isOffline = isOffline;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-argument constructor leaves api null, so a client bound to the host activity is
        // created here on first use.
        if (api == null) api = new ApiClient24Symbols(getActivity());
        // Inflated with no parent, so the root is not attached here; the framework attaches the
        // returned view.
        contentView = inflater.inflate(R.layout.fragment_edition_info, null);
        Utils.overrideFonts(getActivity(), contentView.findViewById(R.id.parent));

        // Prepared here but shown only by the end-reading button; each request callback dismisses
        // it only if it is showing.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getActivity().getString(R.string.info_loading_data));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);

        // createUI runs first so the fields and percent views exist before getPercentData's
        // callbacks write to them.
        createUI();
        getPercentData();

        return contentView;
    }

    // ************************************************************************
    // INTERFACE
    // ************************************************************************

    /**
     * Create User interface
     */
    private void createUI() {
        // The book's social-action flag alone decides whether the bottom layout is visible.
        if (edition.getBook().isSocial_action_enabled()) {
            contentView.findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.layoutBottom).setVisibility(View.GONE);
        }
        ((TextView) contentView.findViewById(R.id.title)).setText(edition.getBook().getTitle());
        ((TextView) contentView.findViewById(R.id.title)).setTypeface(Utils.FONT_BOLD);
        ((TextView) contentView.findViewById(R.id.author)).setText(edition.getBook().getAuthors());

        ((TextView) contentView.findViewById(R.id.percent)).setText(String.valueOf(edition.getBook().getPercent_read()) + "%");
        ((ProgressBar) contentView.findViewById(R.id.progress)).setProgress((int) edition.getBook().getPercent_read());

        // Chapters with a null, empty or literal "null" title are dropped, so the adapter's
        // positions index this filtered list, not the edition's chapters; titles "Intro", "" and
        // "null" leave only "Intro".
        chapterList = new ArrayList<>();
        for (Chapters chap : edition.getChapters()) {
            Log.w(TAG, "CHAPTER : " + chap.getPlay_order());
            Log.w(TAG, "CHAPTER NoW: " + chap.getNumberOfWords());
            Log.w(TAG, "CHAPTER Content: " + chap.getTitle());
            if (chap.getTitle() != null && !chap.getTitle().equalsIgnoreCase("") && !chap.getTitle().equalsIgnoreCase("null"))
                chapterList.add(chap);
        }
        adapter = new ListChaptersAdapter(getActivity(), chapterList);

        listView = (ListView) contentView.findViewById(R.id.listChapters);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (getActivity() instanceof ReaderPagerActivity) {
                    ReaderPagerActivity activity = (ReaderPagerActivity) getActivity();
                    // Play order counts from 1 while the reader's chapter index counts from 0, so
                    // play order 3 becomes index 2; the position is looked up in the filtered list
                    // so it matches the tapped row.
                    int chapterIndex = chapterList.get(arg2).getPlay_order() - 1; // chapter indices are zero-based
                    JSONObject locatorJSON = new JSONObject();
                    // If a put fails the error is only logged and the possibly partial locator is
                    // still sent to the reader.
                    try {
                        // {"chapterIndex":1,"startOffset":0,"endOffset":0}
                        locatorJSON.put("chapterIndex", chapterIndex);
                        locatorJSON.put("startOffset", 0.0);
                        locatorJSON.put("endOffset", 0.0);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error creating UserLocation: " + e.getMessage());
                    }
                    // The reader moves to the chapter start first, then its header and footer are
                    // toggled.
                    activity.readerMoveToLocation(locatorJSON, null);
                    activity.toggleHeaderAndFooter();
                }
            }
        });
        listView.setAdapter(adapter);
        // buttonEnd ends the reading of the book.
        contentView.findViewById(R.id.buttonEnd)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog is shown before the request so it covers the wait; endBook's
                        // callback dismisses it.
                        pDialog.show();
                        endBook();
                    }
                });
        share();
    }

    // ************************************************************************
    // WS
    // ************************************************************************

    /**
     * Try to get percent data
     */
    private void getPercentData() {
        AppApplication app = (AppApplication) getActivity().getApplication();

        // The percent URL uses the book held by the application, not this edition's book, and
        // passes the user's auth token as a query parameter.
        api.getListaPercentByUrl(Constants.getBaseUrl() + "/edition/" + app.getBook()
                        .getId() + "/percent_read.json?auth_token="
                        + app.getMyUser().getAuth_token(), new ApiClient24Symbols.ApiClient24SymbolsListener() {

                    @Override
                    public void onServerFinish(List<?> lista) {
                        // A Boolean first element from the server is skipped, leaving the percent
                        // that createUI took from the book.
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                        if (Utils.checkLista(lista)) {
                            if (!(lista.get(0) instanceof Boolean))
                                setDataPercent(lista);
                        } else {
                            // The connection-error toast is suppressed when the fragment was
                            // opened offline.
                            if (!isOffline) {
                                ToastManager.showConnectionErrorSuperToast(getActivity());
                            }
                        }
                    }

                    @Override
                    public void onDatabaseFinish(List<?> lista) {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                        if (Utils.checkLista(lista)) {
                            // Cached results are applied without the Boolean check used for server
                            // results.
                            setDataPercent(lista);
                        } else {
                            if (!isOffline) {
                                ToastManager
                                        .showConnectionErrorSuperToast(getActivity());
                            }
                        }
                    }

                    @Override
                    public void onServerError(SymbolsError error) {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                        // An error with no message falls back to the generic connection toast;
                        // otherwise the server's message is shown.
                        if (StringUtils.isEmpty(error.getMessage()))
                            ToastManager
                                    .showConnectionErrorSuperToast(getActivity());
                        else
                            ToastManager
                                    .showErrorMessageServerSuperToast(getActivity(), error);
                    }
                });
    }

    /**
     * Set percent data
     */
    @SuppressWarnings("unchecked")
    private void setDataPercent(List<?> lista) {
        // Only the first element is used; its fraction is scaled to 0–100 and truncated, so 0.456
        // shows "45%" and sets the bar to 45.
        Percent percent = ((List<Percent>) lista).get(0);
        ((TextView) contentView.findViewById(R.id.percent)).setText(String.valueOf((int) (percent.getPercent_read() * 100.0)) + "%");
        ((ProgressBar) contentView.findViewById(R.id.progress)).setProgress((int) (percent.getPercent_read() * 100.0));
    }

    /**
     * Set end book
     */
    private void setEndBook(JSONArray array) throws NumberFormatException,
            JSONException {
        // Each entry is parsed through its string form; a non-numeric entry throws
        // NumberFormatException, which endBook does not catch.
        ArrayList<Integer> readings = new ArrayList<>();
        // A null array leaves the user unchanged and shows a receiving-data error instead of
        // closing the reader.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                readings.add(Integer.parseInt(array.get(i).toString()));
            }
            AppApplication app = (AppApplication) getActivity().getApplication();
            // The server's list replaces the user's readings and is stored through updateAppUser
            // before the reader is closed.
            app.getMyUser().setReadings(readings);
            app.updateAppUser(app.getMyUser());
            if (getActivity() instanceof ReaderPagerActivity)
                ((ReaderPagerActivity) getActivity()).closeReader();
        } else
            ToastManager.showErrorMessageSuperToast(getActivity(),
                    getActivity().getString(R.string.error_receiving_data));
    }

    /**
     * End read book
     */
    private void endBook() {
        AppApplication app = (AppApplication) getActivity().getApplication();
        // Unlike getPercentData, this URL uses the edition's own book id.
        api.getRawDataByUrl(Constants.getBaseUrl() + "/edition/" + edition.getBook().getId() + "/end_reading.json?auth_token=" + app.getMyUser().getAuth_token(), null, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

            @Override
            public void onFinish(Object response) {
                // No null check is needed because onCreateView always creates pDialog before this
                // button can be pressed.
                if (pDialog.isShowing())
                    pDialog.dismiss();

                // A null response is treated as a connection failure.
                if (response == null) {
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                } else {
                    try {
                        // The same response is parsed twice: once for its data array and once by
                        // ConnectionManager to read the status and message.
                        JSONObject jObj = new JSONObject((String) response);
                        SymbolsError error = ConnectionManager
                                .handleError((String) response);

                        // Only status 200 reads the "data" array and finishes the book; any other
                        // status shows an error and keeps the reader open.
                        if (error.getStatus() == 200) {
                            JSONArray array = jObj.getJSONArray("data");
                            setEndBook(array);
                        } else {
                            if (StringUtils.isEmpty(error.getMessage()))
                                ToastManager
                                        .showErrorMessageSuperToast(
                                                getActivity(),
                                                getActivity()
                                                        .getString(
                                                                R.string.ups));
                            else
                                ToastManager
                                        .showErrorMessageServerSuperToast(
                                                getActivity(), error);
                        }
                    } catch (JSONException e) {
                        // Bad JSON or a missing "data" array ends up here and is reported as a
                        // connection error.
                        ToastManager.showConnectionErrorSuperToast(getActivity());
                        Log.e(TAG, e.getMessage());
                    }

                }
            }
        });
    }

    /**
     * Share book
     */
    private void share() {
        contentView.findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog dialogShare = new CustomDialog(getActivity(), false);
                dialogShare.setTextTitle(getActivity().getString(R.string.share));
                // The share text is "#NowReading - " followed by the title and " - ", with the
                // book's share link and cover list passed alongside.
                View v2 = ShareManager.createShareView(getActivity(), dialogShare, "#NowReading - " + edition.getBook().getTitle() + " - ", edition.getBook().getShare_link(), "", edition.getBook().getCover().getList());
                dialogShare.setContent(v2);
                dialogShare.show();
            }
        });
    }

    // ************************************************************************
    // LIFECYCLE
    // ************************************************************************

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
        // The client is stopped before the fragment's own onStop runs.
        api.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is destroyed only after the fragment's own onDestroy has run.
        api.onDestroy();
    }
}
