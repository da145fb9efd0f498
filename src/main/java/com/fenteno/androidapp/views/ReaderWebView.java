/*
 * Hosts a reader page from the app's bundled assets and drives it through a JavaScriptManager
 * bridge. A caller builds the view with an edition, timestamp, position and user id, then calls
 * createWebView with a JSON payload. That method configures the settings, registers the manager
 * under "AndroidManager", installs clients that mostly log, and loads loader.html. When the first
 * load finishes, the payload and stored state go to callPrepareReader, guarded by the created
 * flag. Later, reloadWebView sends the current chapter, its neighbours and font styles to
 * syncAndMove. Chapter index and offsets come from userLocation when it is set, otherwise from the
 * edition's reader session.
 */
package com.fenteno.androidapp.views;

import android.content.Context;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.jalrator.apiclient.model.Edition;
import com.fenteno.androidapp.manager.JavaScriptManager;
import com.fenteno.androidapp.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderWebView extends WebView {
    private static final String TAG = "ReaderWebView";
    /**
     * Cleared while reloadWebView pushes chapters and set again once the call returns; isInit and
     * setInit expose it.
     */
    boolean init = false;
    /**
     * Set after the first onPageFinished, so later page finishes skip preparation;
     * setCreated(false) makes the next finish prepare again.
     */
    boolean created = false;
    private JavaScriptManager jsManager;
    private Edition edition;
    private long timestamp;
    /**
     * Public and passed unchanged to both callPrepareReader and syncAndMove.
     */
    public int position;
    private Context context;
    private Gson gson;
    /**
     * May be null, as the second constructor never assigns it; the getters then fall back to the
     * edition's reader session. The keys read are chapterIndex, startOffset and endOffset.
     */
    private JSONObject userLocation;
    /**
     * Only logged in syncChaptersJS and carried through its accessors.
     */
    private String pageId;
    private int userId;

    public ReaderWebView(Context context, JavaScriptManager jsManager, Edition edition, long timestamp, int position, JSONObject userLocation, int userId) {
        super(context);
        this.context = context;
        this.jsManager = jsManager;
        this.edition = edition;
        this.timestamp = timestamp;
        this.position = position;
        this.userLocation = userLocation;
        this.userId = userId;
        init();
    }

    /**
     * Same as the first constructor except that userLocation stays null.
     */
    public ReaderWebView(Context context, JavaScriptManager jsManager, Edition edition, long timestamp, int position, int userId) {
        super(context);
        this.context = context;
        this.jsManager = jsManager;
        this.edition = edition;
        this.timestamp = timestamp;
        this.position = position;
        this.userId = userId;
        init();
    }

    /**
     * The layout constructors assign no context, jsManager or edition, so createWebView,
     * reloadWebView, getHtmlFromAsset and the session fallback in the getters depend on those
     * fields.
     */
    public ReaderWebView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public ReaderWebView(Context context, AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    /**
     * Every constructor runs this, so gson exists before syncChaptersJS serialises chapters.
     */
    private void init() {
        gson = new Gson();
    }

    /**
     * The json argument is captured by the WebViewClient and used only on the first finished page
     * load, not at call time.
     */
    public void createWebView(final JSONObject json) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setSupportMultipleWindows(true);
        settings.setLoadWithOverviewMode(true); // This sets the page to fit the screen ( Page should also have the viewport meta tag) else you will have to scroll right,left,up or down.
        settings.setLoadsImagesAutomatically(true);
        setVerticalScrollBarEnabled(false);
        setClickable(true);
        setScrollContainer(false);
        setVisibility(VISIBLE);
        settings.setDomStorageEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        requestFocus(View.FOCUS_DOWN);
        settings.setSupportZoom(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        // These file-URL setters exist from API 16; universal access from file URLs is left off.
        if (Utils.isJellyBeanUp()) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // The mixed-content and third-party cookie setters exist only from API 21.
        if (Utils.isLollipopUp()) settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (Utils.isLollipopUp()) CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // The cap is 8 * 1024 = 8192 bytes.
        settings.setAppCacheMaxSize(8 * 1024);
        settings.setAppCacheEnabled(true);

        // Registered before loadUrl so the bridge name exists when the page's scripts run;
        // setWebView hands the manager this view, and reloadWebView repeats that step.
        addJavascriptInterface(jsManager, "AndroidManager");
        jsManager.setWebView(this);
        // Each override logs and then returns the default WebChromeClient result.
        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.w("ReaderWebView", "onConsoleMessage: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.w("ReaderWebView", "onCreateWindow: " + resultMsg.toString());
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
                Log.w("ReaderWebView", "onJsAlert: " + result.toString());
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(final WebView view, String url, String message, final JsResult result) {
                Log.w("ReaderWebView", "onJsConfirm: " + result.toString());
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.w("ReaderWebView", "onJsPrompt: " + result.toString());
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {
                // Preparation runs once per created cycle, even though onPageFinished can fire
                // again for the same view.
                if (!created) {
                    try {
                        jsManager.callPrepareReader(json, timestamp, position, userLocation, userId, null);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // Retry once after asking the VM to free memory
                        System.gc();
                        try {
                            jsManager.callPrepareReader(json, timestamp, position, userLocation, userId, null);
                        } catch (OutOfMemoryError er) {
                            er.printStackTrace();
                        }
                    }
                    // Set even when both attempts threw, so no further attempt follows.
                    created = true;
                }

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "URL clicked: " + url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "ERROR URL clicked code: " + errorCode);
                Log.w(TAG, "ERROR URL clicked desc: " + description);
                Log.w(TAG, "ERROR URL clicked: " + failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView v, final SslErrorHandler handler, SslError er) {
                // A page whose certificate fails is never shown: the load is always cancelled.
                handler.cancel();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                Log.w("ReaderWebView", "onLoadResource: " + url.toString());
            }
        });

        // Loads the bundled loader; its completion triggers the onPageFinished handler above.
        loadUrl("file:///android_asset/reader/loader.html");
    }

    /**
     * Reads reader/loader.html line by line and joins the lines without separators, so lines "<p>"
     * and "x" give "<p>x". Returns null when opening or reading throws IOException.
     */
    private String getHtmlFromAsset() {
        StringBuilder returnString = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = context.getAssets().open("reader/loader.html");
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    returnString.append(line);
                }
                return returnString.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The edition argument supplies chapters and styles, but the chapter index comes from
     * getChapterIndex, which reads userLocation or the edition field, not this argument.
     */
    public void reloadWebView(Edition edition) {
        init = false;
        jsManager.setWebView(this);
        syncChaptersJS(edition);
        

        init = true;
    }

    private void syncChaptersJS(Edition edition) {

        try {
            JsonArray jArray = new JsonArray();
            // Clamps the -1 from getChapterIndex to chapter 0.
            int index = Math.max(getChapterIndex(), 0);
            JsonParser parser = new JsonParser();
            // Sends a window of up to three chapters around index. With 5 chapters, index 0 gives
            // [0,1], index 2 gives [1,2,3] and index 4 gives [3,4].
            if (index > 0) {
                jArray.add(parser.parse(gson.toJson(edition.getChapters().get(index - 1))));
            }
            jArray.add(parser.parse(gson.toJson(edition.getChapters().get(index))));
            if (index < edition.getChapters().size() - 1) {
                jArray.add(parser.parse(gson.toJson(edition.getChapters().get(index + 1))));
            }

            JSONObject styles = new JSONObject();
            styles.put("font_size", edition.getFont_size());
            styles.put("font_family", edition.getFont_family());
            Log.w("ReaderWebView", "syncAndMove--> userLocation: "+ userLocation + "position: "+ position + " webView: " + pageId);

            // The call is built by concatenation: the JsonArray and JSONObject render as JSON
            // text, and a null userLocation renders as null. With position 3 this gives
            // reader.dataSource.syncAndMove([...],{...},3,{"font_size":...,"font_family":...}).
            jsManager.callJSFunction("reader.dataSource.syncAndMove(" + jArray + "," + userLocation + "," + position + ","+styles+")", null);

        } catch (JSONException e) {
            Log.w("ReaderWebView", "JSON Error");

            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when userLocation lacks an integer chapterIndex, because getInt throws and the
     * exception is only printed.
     */
    public int getChapterIndex() {
        int index = -1;
        if (userLocation != null) {
            try {
                index = userLocation.getInt("chapterIndex");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            index = edition.getReader_session().getChapterIndex();
        }
        return index;
    }

    /**
     * Defaults to -1 when startOffset is missing or not numeric; falls back to the session only
     * when userLocation is null.
     */
    public double getStartOffset() {
        double offset = -1;
        if (userLocation != null) {
            try {
                offset = userLocation.getDouble("startOffset");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            offset = edition.getReader_session().getStartOffset();
        }
        return offset;
    }

    /**
     * Same lookup as getStartOffset, but for endOffset.
     */
    public double getEndOffset() {
        double offset = -1;
        if (userLocation != null) {
            try {
                offset = userLocation.getDouble("endOffset");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            offset = edition.getReader_session().getEndOffset();
        }
        return offset;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public JSONObject getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(JSONObject userLocation) {
        this.userLocation = userLocation;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    public Edition getEdition() {
        return edition;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }
}
