/*
 * Connects a reader WebView and the Android app in both directions. Outbound, the call methods
 * build JavaScript call strings and run them on the UI thread. They target the current webView or,
 * in callJSFunctionInAll, every reader page of a ReaderPagerActivity. Inbound, the
 * @JavascriptInterface methods receive JSON-array strings from the page and read their fields by
 * position. They update the shared Edition's per-chapter content, highlights and bookmarks, then
 * forward events to whichever of the six listener interfaces is set. Chapter requests are answered
 * from the Edition cache, or downloaded through the API client and written back into it.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.Highlight;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;
import com.fenteno.androidapp.views.ReaderWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebView calls the bridge methods below on its own background thread. That is why most of
 * them post listener calls through runOnUiThread, and first check that the activity is not
 * finishing.
 */
public class JavaScriptManager {

    public static final String WEBVIEW_INTERFACE_NAME = "AndroidManager";

    /**
     * The failure paths of downloadChapter and checkConnectionError cast this to
     * ReaderPagerActivity, so those paths expect that type.
     */
    Activity activity;
    /**
     * Used only by downloadChapter, to fetch a chapter whose content is not yet cached in edition.
     */
    private ApiClient24Symbols api;
    /**
     * Scratch buffer used only by callPrepareReader. The runnable it posts empties and nulls it
     * after dispatch, and the next call recreates it.
     */
    private StringBuilder webUrl;
    /**
     * Supplies the signed-in user's auth token for chapter download requests.
     */
    private AppApplication aplication;
    JSListener jsListener;
    JSHighlightListener jsHighlightListener;
    JSNoteListener jsNoteListener;
    JSBookmarkListener jsBookmarkListener;
    JSTextListener jsTextListener;
    JSEventListener jsEventListener;
    /**
     * Target of callPrepareReader and callJSFunction, and the view passed to every listener
     * callback. It is replaced by setWebView, and by setData when an asynchronous chapter download
     * returns.
     */
    ReaderWebView webView;
    /**
     * Shared chapter cache. The chapter index sent by the page is used directly as a position in
     * getChapters(), so it has to be within that list's range.
     */
    private Edition edition;

    String TAG = JavaScriptManager.class.getSimpleName();


    /**
     * Leaves webView null, so setWebView must be called before callPrepareReader or
     * callJSFunction, which dereference it on the UI thread.
     */
    public JavaScriptManager(Activity activity, ApiClient24Symbols api, Edition edition) {
        this.activity = activity;
        this.edition = edition;
        this.api = api;
        aplication = (AppApplication) activity.getApplication();

        webUrl = new StringBuilder();
    }

    /**
     * Same as the three-argument form, but binds the target WebView right away.
     */
    public JavaScriptManager(Activity activity, ApiClient24Symbols api, Edition edition, ReaderWebView webView) {
        this.activity = activity;
        this.edition = edition;
        this.webView = webView;
        this.api = api;
        aplication = (AppApplication) activity.getApplication();

        webUrl = new StringBuilder();
    }

    /**
     * Method to set JSON configuration and call first JS function
     * @param config
     * @param pageId
     * @param lastPage
     * @param chapter
     * @param newPage
     * @param codError
     */
    public void callPrepareReader(JSONObject config, long pageId, int lastPage, JSONObject chapter, int newPage, String codError) {

        // Builds one prepareReader call from the six arguments in order and runs it in webView.
        // JSONObjects are appended through toString, so they land in the script as object
        // literals. A null chapter or codError becomes the bare token null, and a non-null
        // codError is inserted without quotes. For example, config {"a":1}, pageId 5, lastPage 2,
        // chapter null, newPage 0 and codError null give prepareReader({"a":1},5,2,null,0,null).
        Log.d(TAG, "callPrepareReader");

        // The runnable from the previous call sets this field to null after use, so it is
        // recreated here.
        if (webUrl == null) {
            webUrl = new StringBuilder();
        }
        // evaluateJavascript, used on API 19 and above, takes plain script, while loadUrl needs
        // the javascript: scheme. The prefix is therefore chosen to match the call made later in
        // the runnable.
        if (Build.VERSION.SDK_INT >= 19) {
            this.webUrl.append("prepareReader(");
        } else {
            this.webUrl.append("javascript:prepareReader(");
        }
        this.webUrl.append(config);
        this.webUrl.append(",");
        this.webUrl.append(String.valueOf(pageId));
        this.webUrl.append(",");
        this.webUrl.append(String.valueOf(lastPage));
        this.webUrl.append(",");
        this.webUrl.append(chapter);
        this.webUrl.append(",");
        this.webUrl.append(newPage);
        this.webUrl.append(",");
        this.webUrl.append(String.valueOf(codError));
        this.webUrl.append(")");


        // WebView methods must be called on the UI thread, hence the post. Nothing is sent while
        // the activity is finishing.
        if (!Utils.isActivityFinishing(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "webView--->" + webView.getPageId());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(webUrl.toString(), null);
                    } else {
                        webView.loadUrl(webUrl.toString());
                    }
                    // Clearing and nulling the shared buffer after dispatch stops the next call
                    // from appending to this call's text.
                    webUrl.delete(0, webUrl.length());
                    webUrl = null;
                }
            });
        }
    }

    /**
     * Method to call the JS functions
     *
     * @param jsFunction
     * @param params
     */
    public void callJSFunction(String jsFunction, JSONObject params) {

        // Builds javascript:<function>(<params>) and loads it in webView. With null params, a name
        // that has no closing parenthesis gets an empty argument list: foo becomes
        // javascript:foo(). A prebuilt call such as refreshHighlights('...','3') is left as it is.
        Log.d(TAG, "callJSFunction");

        StringBuilder webUrl = new StringBuilder("javascript:");
        webUrl.append(jsFunction);
        if (params != null) {
            webUrl.append("(");
            webUrl.append(params);
            webUrl.append(")");
        } else if (!webUrl.toString().contains(")")) {
            webUrl.append("()");
        }

        if (!Utils.isActivityFinishing(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "webView--->" + JavaScriptManager.this.webView.getPageId());

                    // loadUrl percent-decodes javascript: URLs, so each literal % is escaped to
                    // %25 first. Otherwise a value such as 50% inside the params would be read as
                    // an escape sequence.
                    JavaScriptManager.this.webView.loadUrl(webUrl.toString().replace("%", "%25"));
                }
            });
        }
    }

    /**
     * Method to call the JS functions in all the webreader
     *
     * @param jsFunction
     * @param params
     */
    public void callJSFunctionInAll(String jsFunction, JSONObject params) {

        // Builds the string the same way as callJSFunction, but loads it into every reader WebView
        // the activity returns, so all open pages see the change. Nothing happens unless the
        // activity is a ReaderPagerActivity.
        Log.d(TAG, "callJSFunctionInAll");

        final StringBuilder webUrl = new StringBuilder("javascript:");
        webUrl.append(jsFunction);
        if (params != null) {
            webUrl.append("(");
            webUrl.append(params);
            webUrl.append(")");
        } else if (!webUrl.toString().contains(")")) {
            webUrl.append("()");
        }
        if (activity instanceof ReaderPagerActivity) {
            final ReaderPagerActivity contextoActividad = (ReaderPagerActivity) activity;
            List<ReaderWebView> webviews = contextoActividad.getAllWebReaders();
            // Iterate
            for (final ReaderWebView readerWebView : webviews) {
                // Checked once per page, so a finish that happens during the loop stops the
                // remaining posts.
                if (!contextoActividad.isFinishing()) {
                    contextoActividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d(TAG, "webView--->" + JavaScriptManager.this.webView.getPageId());

                            // Each posted runnable targets its own captured readerWebView. The
                            // page id logged above belongs to the current webView field, not to
                            // this view.
                            readerWebView.loadUrl(webUrl.toString().replace("%", "%25"));
                        }
                    });
                }
            }
        }
    }


    //--------------------------FUNCTIONS OVERRIDE, TO GET RESULT FROM JS------------------//

    /**
     * Method called by JS when the reader has been initialized
     *
     * @param jsOnCallBackName
     * @param eventTouch
     */
    @JavascriptInterface
    public void readerDidInitialize(final String jsOnCallBackName, final String eventTouch) {

        // The first argument is forwarded to onReaderDidInitialize; the second is only logged.
        Log.d(TAG, "readerDidInitialize(callback): " + eventTouch);
        Log.d(TAG, "readerDidInitialize(response): " + jsOnCallBackName);

        if (jsListener != null) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsListener.onReaderDidInitialize(webView, jsOnCallBackName);
                    }
                });
            }
        }
    }

    /**
     * Forwards the raw json string, unparsed, as the new location. codError is only logged.
     */
    @JavascriptInterface
    public void readerDidMoveToLocation(final String json, final String codError) {

        Log.d(TAG, "readerDidMoveToLocation(callback): " + codError);
        Log.d(TAG, "readerDidMoveToLocation(response): " + json);

        if (jsListener != null) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsListener.onReaderDidMoveToLocation(webView, json);
                    }
                });
            }
        }
    }

    /**
     * Only logs; nothing is forwarded and no state changes.
     */
    @JavascriptInterface
    public void didMoveToPage(String json, String codError) {

        Log.d(TAG, "didMoveToPage(callback): " + codError);
        Log.d(TAG, "didMoveToPage(response): " + json);

    }

    /**
     * Answers the page's request for a chapter. Element 1 of the JSON array is the chapter index;
     * no other element is read. callback names the JS function that later receives the chapter
     * data through callJSFunction. A malformed array returns early, and the page then gets no
     * reply.
     */
    @JavascriptInterface
    public void downloadEditionChapter(String json, final String callback) {

        Log.d(TAG, "downloadEditionChapter(callback): " + callback);
        Log.d(TAG, "downloadEditionChapter(response): " + json);

        //Process Json for get the index
        int index;
        try {
            JSONArray jArray = new JSONArray(json);
            index = jArray.getInt(1);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }

        // Check if the chapter has data
        if (edition.getChapters().get(index).getContent() != null && !edition.getChapters().get(index).getContent().equalsIgnoreCase("")) {
            // Cached text means the chapter was already loaded, so no request is made. Null or
            // empty content triggers a download, which also fills the cache.
            getEditionChapter(callback, index);
        } else {
            downloadChapter(callback, index);
        }

    }

    /**
     * Serializes the cached chapter with Gson and parses it back into a JSONObject so it can be
     * passed to callJSFunction. The page therefore receives the chapter's fields as Gson names
     * them.
     */
    private void getEditionChapter(final String callback, final int index) {
        String data_json = new Gson().toJson(edition.getChapters().get(index));
        try {
            callJSFunction(callback, new JSONObject(data_json));
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json Chapter: " + je.getMessage());
        }

    }

    /**
     * Fetches one chapter by its id from the server, with the user's auth token in the query
     * string. The current webView is captured first because the field can be replaced before the
     * asynchronous reply arrives. setData puts the captured view back so the reply reaches the
     * page that asked.
     */
    private void downloadChapter(final String callback, final int index) {

        final ReaderWebView localWV = webView;
        api.getListaChaptersByUrl(Constants.getBaseUrl() + "/chapter/" + edition.getChapters().get(index).getId() + ".json?auth_token=" + aplication.getMyUser().getAuth_token(), new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> lista) {
                // When Utils.checkLista accepts the database result, it is applied in the same way
                // as a server result.
                if (Utils.checkLista(lista)) {
                    setData(lista, localWV, callback, index);
                } else {
                    // On failure the progress dialog is closed, the session sync is cancelled and
                    // an error toast is shown. Only then is the connection checked, which may show
                    // the blocking dialog.
                    if (((ReaderPagerActivity) activity).pDialog.isShowing()) {
                        ((ReaderPagerActivity) activity).pDialog.dismiss();
                    }
                    ((ReaderPagerActivity) activity).getSyncPetitionManager().cancelSessionSync();
                    ToastManager.showErrorMessageSuperToast(activity, activity.getString(R.string.error_downloading_chapters));
                    checkConnectionError();
                }
            }

            @Override
            public void onServerFinish(List<?> lista) {
                if (Utils.checkLista(lista)) {
                    // A Boolean first element marks a reply whose data matches what is already
                    // held, so neither the page nor the cache is touched.
                    if (lista.get(0) instanceof Boolean) {
                        Log.i(TAG, "Same data, don\ufffdt update");
                    } else {
                        setData(lista, localWV, callback, index);
                    }
                } else {
                    if (((ReaderPagerActivity) activity).pDialog.isShowing()) {
                        ((ReaderPagerActivity) activity).pDialog.dismiss();
                    }
                    ((ReaderPagerActivity) activity).getSyncPetitionManager().cancelSessionSync();
                    ToastManager.showErrorMessageSuperToast(activity, activity.getString(R.string.error_downloading_chapters));
                    checkConnectionError();
                }
            }

            @Override
            public void onServerError(SymbolsError ex) {
                if (((ReaderPagerActivity) activity).pDialog.isShowing()) {
                    ((ReaderPagerActivity) activity).pDialog.dismiss();
                }
                ((ReaderPagerActivity) activity).getSyncPetitionManager().cancelSessionSync();
                // A server error without a message falls back to the generic download-error text;
                // otherwise the server's own message is shown.
                if (StringUtils.isEmpty(ex.getMessage())) {
                    ToastManager.showErrorMessageSuperToast(activity, activity.getString(R.string.error_downloading_chapters));
                } else {
                    ToastManager.showErrorMessageServerSuperToast(activity, ex);
                }
                checkConnectionError();
            }
        });
    }

    private void setData(List<?> lista, final ReaderWebView localWV, String callback, int index) {
        // The first list element is taken as the downloaded chapter. Its JSON must contain a data
        // object, which is sent to the page and also parsed back into a Chapters to fill the
        // cache.
        Chapters chapters = (Chapters) lista.get(0);

        try {
            JSONObject jsonChapter = new JSONObject(chapters.getJson());
            // Restores the view captured when the download started, so callJSFunction and the
            // session sync both target it. The field keeps this value afterwards.
            webView = localWV;
            JSONObject data = jsonChapter.getJSONObject("data");
            // The page gets the data before the cache is written.
            callJSFunction(callback, data);
            Chapters chap = (new Chapters()).getChapterFromJson(data);
            // Copying content, highlights and bookmarks into the cached chapter means a later
            // request for this index is served by getEditionChapter, with no download.
            edition.getChapters().get(index).setContent(chap.getContent());
            edition.getChapters().get(index).setHighlights(chap.getHighlights());
            edition.getChapters().get(index).setBookmarks(chap.getBookmarks());

            // Schedules sending the session for the restored view; this is skipped for other
            // activity types.
            if(activity instanceof ReaderPagerActivity) {
                ((ReaderPagerActivity) activity).getSyncPetitionManager().scheduleSendSessionSync(webView);
            }
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }
    }


    /**
     * Verify if has an error in connection
     */
    private void checkConnectionError() {

        // The dialog appears only when the device has no connection and the reader is not in
        // offline mode. An error while online produces only the toast.
        if (!Utils.checkConnectionStatus(activity) && !((ReaderPagerActivity) activity).isOffline) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog();
                    }
                });
            }
        }
    }

    /**
     * Method that allows to save the bookmark in json
     *
     * @param bookmark
     * @param codeError
     */
    @JavascriptInterface
    public void createBookmark(String bookmark, String codeError) {

        // Element 1 of the array is the chapter index and element 4 the chapter's bookmark list,
        // which replaces the cached list instead of adding one entry. A malformed outer array
        // returns early. A failure to parse the list is only logged, and the listener is still
        // told. The listener receives the whole raw array string, and it is called directly on the
        // calling thread, not through runOnUiThread.
        Log.d(TAG, "createBookmark(callback): " + codeError);
        Log.d(TAG, "createBookmark(response): " + bookmark);

        int index;
        JSONArray json;

        //Process Json for get the index
        try {
            JSONArray jArray = new JSONArray(bookmark);
            index = jArray.getInt(1);
            json = jArray.getJSONArray(4);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        try {
            edition.getChapters().get(index).setBookmarks(Chapters.getBookmarksChapterFromJson(json));
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }
        if (jsBookmarkListener != null) {
            jsBookmarkListener.onCreateBookmark(webView, bookmark);
        }
    }

    /**
     * Method that allows to delete the bookmark in json
     *
     * @param codeBookmark
     * @param codeError
     */
    @JavascriptInterface
    public void destroyBookmark(String codeBookmark, String codeError) {

        // Same layout and handling as createBookmark: the bookmark list at element 4 is stored in
        // place of the cached one, and the listener gets the raw array string on the calling
        // thread.
        Log.d(TAG, "destroyBookmark(callback): " + codeError);
        Log.d(TAG, "destroyBookmark(response): " + codeBookmark);

        int index;
        JSONArray json;

        //Process Json for get the index
        try {
            JSONArray jArray = new JSONArray(codeBookmark);
            index = jArray.getInt(1);
            json = jArray.getJSONArray(4);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        try {
            edition.getChapters().get(index).setBookmarks(Chapters.getBookmarksChapterFromJson(json));
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }

        if (jsBookmarkListener != null) {
            jsBookmarkListener.onDestroyBookmark(webView, codeBookmark);
        }
    }

    /**
     * Method to check if the chapter has a bookmark
     *
     * @param json
     * @param codError
     */
    @JavascriptInterface
    public void checkBookmark(String json, String codError) {

        // Only element 0 of the array is read and forwarded. A malformed array is logged and
        // nothing is forwarded.
        Log.d(TAG, "checkBookmark(callback): " + codError);
        Log.d(TAG, "checkBookmark(response): " + json);

        final String localResponse;
        try {
            JSONArray jArray = new JSONArray(json);
            localResponse = jArray.getString(0);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        if (jsBookmarkListener != null) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsBookmarkListener.onCheckBookmark(webView, localResponse);
                    }
                });
            }
        }
    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param highlight
     * @param codeError
     */
    @JavascriptInterface
    public void createHighlight(String highlight, String codeError) {

        // Element 0 is the highlight id, element 1 the chapter index and element 2 the chapter's
        // highlight list, which replaces the cached list. Only the id goes to the listener, which
        // is called directly on this thread.
        Log.d(TAG, "createHighlight(callback): " + codeError);
        Log.d(TAG, "createHighlight(response): " + highlight);

        String idHighlight;
        int index;
        JSONArray json;

        //Process Json for get the index
        try {
            JSONArray jArray = new JSONArray(highlight);
            idHighlight = jArray.getString(0);
            index = jArray.getInt(1);
            json = jArray.getJSONArray(2);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        try {
            edition.getChapters().get(index).setHighlights(Chapters.getHighlightChaptersFromJson(json));
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }

        if (jsHighlightListener != null) {
            jsHighlightListener.onCreateHighlight(webView, idHighlight);
        }
    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param highlight
     * @param codeError
     */
    @JavascriptInterface
    public void updateHighlight(String highlight, String codeError) {

        // Parsed like createHighlight. After updating the cache and notifying the listener with
        // the id and chapter index, it pushes the new list to every reader page, so other pages
        // showing the same chapter redraw it.
        Log.d(TAG, "updateHighlight(callback): " + codeError);
        Log.d(TAG, "updateHighlight(response): " + highlight);

        String idHighlight;
        int index;
        JSONArray json;

        //Process Json for get the index
        try {
            JSONArray jArray = new JSONArray(highlight);
            idHighlight = jArray.getString(0);
            index = jArray.getInt(1);
            json = jArray.getJSONArray(2);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        try {
            edition.getChapters().get(index).setHighlights(Chapters.getHighlightChaptersFromJson(json));
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }

        if (jsHighlightListener != null) {
            jsHighlightListener.onUpdateHighlight(webView, idHighlight, index);
        }
        //Refresh local model; the JSON is escaped to stay inside the single-quoted JS string
        String jsFunction = "reader.dataSource.refreshHighlights('" + json.toString().replace("\\", "\\\\").replace("'", "\\'") + "','" + index + "')";
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added for a quote would itself be doubled: a'b would turn into a\\'b and end the JS
        // string early. The index is passed as a quoted string, for example '3'. The call already
        // contains a parenthesis, so callJSFunctionInAll appends no extra ().
        callJSFunctionInAll(jsFunction, null);

    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param codeHighlight
     * @param codeError
     */
    @JavascriptInterface
    public void clickHighlight(String codeHighlight, String codeError) {

        // Only the highlight id at element 0 is forwarded, on the UI thread.
        Log.d(TAG, "clickHighlight(callback): " + codeError);
        Log.d(TAG, "clickHighlight(response): " + codeHighlight);

        String idHL;
        try {
            JSONArray jArray = new JSONArray(codeHighlight);
            idHL = jArray.getString(0);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        if (jsHighlightListener != null) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsHighlightListener.onClickedHighlight(webView, idHL);
                    }
                });
            }
        }
    }

    /**
     * Method that allows to delete the highlight in json
     *
     * @param codeHighlight
     * @param codeError
     */
    @JavascriptInterface
    public void destroyHighlight(String codeHighlight, String codeError) {
        // Replaces the cached highlight list and reports the removed id. The listener then gets
        // onUpdateHighlight once for each highlight still in the chapter. Finally every reader
        // page is refreshed with the same escaped list that updateHighlight sends.
        Log.d(TAG, "destroyHighlight(callback): " + codeError);
        Log.d(TAG, "destroyHighlight(response): " + codeHighlight);

        String idHighlight;
        int index;
        JSONArray json;

        //Process Json for get the index
        try {
            JSONArray jArray = new JSONArray(codeHighlight);
            idHighlight = jArray.getString(0);
            index = jArray.getInt(1);
            json = jArray.getJSONArray(2);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        try {
            edition.getChapters().get(index).setHighlights(Chapters.getHighlightChaptersFromJson(json));
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }
        if (jsHighlightListener != null) {
            jsHighlightListener.onDestroyHighlight(webView, idHighlight, index);
        }

        // Iterates the list just stored. If parsing that list failed, the chapter's previous list
        // is iterated instead.
        for (Highlight h : edition.getChapters().get(index).getHighlights()) {
            //Show the highlights
            if (jsHighlightListener != null) {
                jsHighlightListener.onUpdateHighlight(webView, h.getId(), index);
            }
        }
        String jsFunction = "reader.dataSource.refreshHighlights('" + json.toString().replace("\\", "\\\\").replace("'", "\\'") + "','" + index + "')";
        callJSFunctionInAll(jsFunction, null);
    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param text
     * @param codeError
     */
    @JavascriptInterface
    public void textHighlight(String text, String codeError) {

        // Forwards element 0 of the array as a string to onTextHighlight, on the UI thread.
        Log.d(TAG, "textHighlight(callback): " + codeError);
        Log.d(TAG, "textHighlight(response): " + text);

        final String text_string;
        try {
            JSONArray jArray = new JSONArray(text);
            text_string = jArray.getString(0);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        if (jsHighlightListener != null) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsHighlightListener.onTextHighlight(webView, text_string);
                    }
                });
            }
        }
    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param value
     * @param codeError
     */
    @JavascriptInterface
    public void fontSizeChange(String value, String codeError) {

        // Forwards element 0 as the new font size value, on the UI thread.
        Log.d(TAG, "fontSizeChange(callback): " + codeError);
        Log.d(TAG, "fontSizeChange(response): " + value);

        final String data;
        try {
            JSONArray jArray = new JSONArray(value);
            data = jArray.getString(0);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        if (jsTextListener != null) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsTextListener.onFontSizeChange(webView, data);
                    }
                });

            }
        }

    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param value
     * @param codeError
     */
    @JavascriptInterface
    public void fontFamilyChange(String value, String codeError) {

        // Forwards element 0 to onFontTypeChange, on the UI thread.
        Log.d(TAG, "fontFamilyChange(callback): " + codeError);
        Log.d(TAG, "fontFamilyChange(response): " + value);

        final String data;
        try {
            JSONArray jArray = new JSONArray(value);
            data = jArray.getString(0);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        if (jsTextListener != null) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsTextListener.onFontTypeChange(webView, data);
                    }
                });

            }
        }

    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param page
     * @param codeError
     */
    @JavascriptInterface
    public void pageLabelChange(String page, String codeError) {

        // Forwards element 0 as the page label to jsListener, on the UI thread.
        Log.d(TAG, "pageLabelChange(callback): " + codeError);
        Log.d(TAG, "pageLabelChange(response): " + page);

        final String pageLocal;
        try {
            JSONArray jArray = new JSONArray(page);
            pageLocal = jArray.getString(0);
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
            return;
        }
        if (jsListener != null) {
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsListener.onPageLabelChange(webView, pageLocal);
                    }
                });

            }
        }
    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param values
     * @param codError
     */
    @JavascriptInterface
    public void clickNote(String values, String codError) {

        // Elements 0 to 2 are passed in order as the note id, text and type. The array must hold
        // all three; otherwise the JSONException path logs the error and drops the event.
        Log.d(TAG, "clickNote(callback): " + codError);
        Log.d(TAG, "clickNote(response): " + values);

        try {
            JSONArray jArray = new JSONArray(values);
            final String code = jArray.getString(0);
            final String content = jArray.getString(1);
            final String type = jArray.getString(2);
            if (jsNoteListener != null) {
                if (!Utils.isActivityFinishing(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsNoteListener.onClickedNote(webView, code, content, type);
                        }
                    });

                }
            }

        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }
    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param value
     * @param codError
     */
    @JavascriptInterface
    public void clickIndex(String value, String codError) {

        // Element 0 is passed to onClickedIndex, whose parameter is named idChapter.
        Log.d(TAG, "clickIndex(callback): " + codError);
        Log.d(TAG, "clickIndex(response): " + value);

        try {
            JSONArray jArray = new JSONArray(value);
            final String code = jArray.getString(0);
            if (jsNoteListener != null) {
                if (!Utils.isActivityFinishing(activity)) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsNoteListener.onClickedIndex(webView, code);
                        }
                    });

                }
            }

        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }
    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param values
     * @param codError
     */
    @JavascriptInterface
    public void nightMode(String values, String codError) {

        // Element 0 is passed as the edition id and element 1 as the type.
        Log.d(TAG, "nightMode(callback): " + codError);
        Log.d(TAG, "nightMode(response): " + values);

        try {
            JSONArray jArray = new JSONArray(values);
            final String idEdition = jArray.getString(0);
            final String type = jArray.getString(1);
            if (jsEventListener != null) {
                if (!Utils.isActivityFinishing(activity)) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsEventListener.onNightMode(webView, idEdition, type);
                        }
                    });

                }
            }

        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }
    }


    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param data
     * @param codError
     */
    @JavascriptInterface
    public void showForm(final String data, String codError) {

        // The data string is forwarded unparsed; codError is only logged.
        Log.d(TAG, "showForm(callback): " + codError);
        Log.d(TAG, "showForm(response): " + data);

        if (jsEventListener != null) {
            if (!Utils.isActivityFinishing(activity)) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsEventListener.onShowForm(webView, data);
                    }
                });

            }
        }
    }

    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param values
     * @param codError
     */
    @JavascriptInterface
    public void formEvent(String values, String codError) {

        // Elements 0 and 1 go to onFormEvent in order, into the parameters named editorId and
        // editionId.
        Log.d(TAG, "formEvent(callback): " + codError);
        Log.d(TAG, "formEvent(response): " + values);

        try {
            JSONArray jArray = new JSONArray(values);
            final String idEdition = jArray.getString(0);
            final String idQuestion = jArray.getString(1);
            if (jsEventListener != null) {
                if (!Utils.isActivityFinishing(activity)) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsEventListener.onFormEvent(webView, idEdition, idQuestion);
                        }
                    });

                }
            }

        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }

    }


    /**
     * Method to page contructing JS callback to JAVA app
     *
     * @param urlLink
     * @param codError
     */
    @JavascriptInterface
    public void followLink(String urlLink, String codError) {
        // Elements 0, 1 and 2 are forwarded in order. The third, read here as a URL, arrives in
        // the listener parameter named idChapter.
        Log.d(TAG, "followLink(callback): " + codError);
        Log.d(TAG, "followLink(response): " + urlLink);
        try {
            JSONArray links = new JSONArray(urlLink);

            final String idRef = links.getString(0);
            final String editionId = links.getString(1);
            final String url = links.getString(2);
            if (jsEventListener != null) {
                if (!Utils.isActivityFinishing(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsEventListener.onFollowLink(webView, idRef, editionId, url);
                        }
                    });
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, "Error in Json: " + je.getMessage());
        }

    }


    //--------------------------CALLBACKs LISTENERS------------------//

    /**
     * Interface to interact with main implementation
     */
    public interface JSListener {
        /**
         * Receives the first argument of readerDidInitialize, on the UI thread.
         */
        void onReaderDidInitialize(View view, String jsOnCallBackName);

        /**
         * Receives readerDidMoveToLocation's whole json string, not a parsed page number.
         */
        void onReaderDidMoveToLocation(View view, String jsNewPageNumber);

        void onPageLabelChange(View view, String pageNumber);
    }

    /**
     * Interface to interact with main implementation
     */
    public interface JSHighlightListener {
        /**
         * Called from createHighlight on the thread that invoked the bridge method, not on the UI
         * thread.
         */
        void onCreateHighlight(View view, String idHighlight);

        /**
         * Called once by updateHighlight, and by destroyHighlight once for each highlight left in
         * the chapter.
         */
        void onUpdateHighlight(View view, String idHighlight, int index);

        void onDestroyHighlight(View view, String idHighlight, int index);

        void onClickedHighlight(View view, String idHighlight);

        void onTextHighlight(View view, String jsonString);
    }

    /**
     * Interface to interact with main implementation
     */
    public interface JSNoteListener {
        void onClickedNote(View view, String idNote, String noteText, String type);

        void onClickedIndex(View view, String idChapter);
    }

    /**
     * Interface to interact with main implementation
     */
    public interface JSBookmarkListener {
        /**
         * Create and destroy both hand over the raw JSON array string, not an extracted id, and
         * run on the calling thread.
         */
        void onCreateBookmark(View view, String idBookmark);

        void onDestroyBookmark(View view, String idBookmark);

        /**
         * Receives element 0 of the checkBookmark array, on the UI thread.
         */
        void onCheckBookmark(View view, String idBookmark);

    }

    /**
     * Interface to interact with main implementation
     */
    public interface JSTextListener {
        void onFontSizeChange(View view, String font);

        void onFontTypeChange(View view, String font);
    }

    /**
     * Interface to interact with main implementation
     */
    public interface JSEventListener {
        /**
         * Receives showForm's data string as it arrived.
         */
        void onShowForm(View view, String idForm);

        /**
         * The first argument is formEvent's element 0 and the second its element 1.
         */
        void onFormEvent(View view, String editorId, String editionId);

        /**
         * The arguments are followLink's elements 0, 1 and 2; followLink reads the last one as a
         * URL.
         */
        void onFollowLink(View view, String idRef, String idEdition, String idChapter);

        void onNightMode(View view, String idEdition, String type);
    }

    //--------------------------GETTERS & SETTERS------------------//


    public ReaderWebView getWebView() {
        return webView;
    }

    /**
     * Changes the target of single-view JavaScript calls and the view passed to listeners. A
     * download already in flight still answers the view captured when it started, and setData then
     * writes that view back here.
     */
    public void setWebView(ReaderWebView webView) {
        this.webView = webView;
    }

    public JSListener getJsListener() {
        return jsListener;
    }

    public void setJsListener(JSListener jsListener) {
        this.jsListener = jsListener;
    }

    public JSHighlightListener getJsHighlightListener() {
        return jsHighlightListener;
    }

    public void setJsHighlightListener(JSHighlightListener jsHighlightListener) {
        this.jsHighlightListener = jsHighlightListener;
    }

    public JSNoteListener getJsNoteListener() {
        return jsNoteListener;
    }

    public void setJsNoteListener(JSNoteListener jsNoteListener) {
        this.jsNoteListener = jsNoteListener;
    }

    public JSBookmarkListener getJsBookmarkListener() {
        return jsBookmarkListener;
    }

    public void setJsBookmarkListener(JSBookmarkListener jsBookmarkListener) {
        this.jsBookmarkListener = jsBookmarkListener;
    }

    public JSTextListener getJsTextListener() {
        return jsTextListener;
    }

    public void setJsTextListener(JSTextListener jsTextListener) {
        this.jsTextListener = jsTextListener;
    }

    public JSEventListener getJSEventListener() {
        return jsEventListener;
    }

    public void setJSEventListener(JSEventListener listener) {
        this.jsEventListener = listener;
    }

    //--------------------------UTILS---------------------------//

    /**
     * Method to show a error dialog when the device is offline
     */
    private void showErrorDialog() {
        // Any dismissal of this dialog closes the reader, or finishes a non-reader activity, so a
        // connection error shown here ends the reading session.
        final CustomDialog dialog = new CustomDialog(activity, false);
        dialog.setTextTitle(activity.getString(R.string.ups).toUpperCase());
        dialog.setContent(AppDialog.createErrorView(activity, activity.getString(R.string.connection_error)));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (activity instanceof ReaderPagerActivity) {
                    ((ReaderPagerActivity) activity).closeReader();
                } else {
                    activity.finish();
                }
            }
        });
        dialog.show();
    }
}
