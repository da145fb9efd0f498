/*
 * Builds sync requests for an edition's highlights, reading position and bookmarks and hands them
 * to the API client, and posts font settings. Highlight creation replies swap the temporary id for
 * the server id, both in the edition's chapter data and in the web view through JavaScript.
 * Session sync is debounced on one Timer: each schedule call stores the current position in the
 * edition's reader session, cancels the pending task if the last call was inside the delay window,
 * and schedules a new one. When offline, not downloaded and past the premium date, an error dialog
 * is shown instead, and dismissing it closes the reader.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.controller.ApiClient24Symbols.ApiClient24SymbolsReaderListener;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.Highlight;
import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;
import com.fenteno.androidapp.views.ReaderWebView;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPetitionManager {

    private static final String TAG = "SyncPetitionManager";

    private Activity activity;

    private ApiClient24Symbols api;
    private Edition edition;
    private User user;

    /**
     * One Timer thread, created in the constructor, runs every session task, so sendSessionSync
     * runs off the UI thread.
     */
    private Timer timer;
    /**
     * Time of the last scheduling, not of an actual send. It starts at 0, so the first call never
     * cancels anything.
     */
    private long sessionSendedTimestamp;

    /**
     * Debounce delays in milliseconds: tablets wait 10 s, phones 6 s.
     */
    private static final int SESSION_TIMER_TABLET = 10000;
    private static final int SESSION_TIMER_PHONE = 6000;
    /**
     * Only the most recently scheduled task is kept, and it is the only one cancelSessionSync can
     * stop.
     */
    private TimerTask timerTask;

    /**
     * Downloaded editions are exempt from the offline check in scheduleSendSessionSync.
     */
    private boolean isDownloaded;

    private JavaScriptManager jsManager;

    public SyncPetitionManager(Activity activity, Edition edition,
                               User user, boolean isDownloaded, JavaScriptManager jsManager, ApiClient24Symbols api) {
        this.activity = activity;

        this.edition = edition;
        this.user = user;
        this.isDownloaded = isDownloaded;

        this.jsManager = jsManager;
        this.api = api;

        timer = new Timer();
    }

    /**
     * type selects create, update or destroy, matched case-insensitively. Any other value builds
     * no request and sends nothing.
     */
    public void sendHighlightSync(String type, JSONObject highlightJson, String idHighlight, int chapterIndex) throws JSONException {
        long millisecondsDate = System.currentTimeMillis();
        int book_id = edition.getBook().getId();
        String urlPetition = "";
        int chapter_id = 0;
        double startOffset = 0;
        String text = "";
        String xpathStart = "";
        String noteHighlight = "";
        String highlightID = "";
        SyncReader syncReader = null;
        Highlight highlightTmp = null;

        if (type.equalsIgnoreCase("create")) {
            urlPetition = Constants.getBaseUrl() + "/highlight/" + book_id + "/create.json";
            // The JSON holds a chapter index, which is turned into the server chapter id on the
            // next line. An index outside the chapter list throws.
            chapter_id = highlightJson.getInt("chapter_index");
            chapter_id = edition.getChapters().get(chapter_id).getId();
            // "percent" may be held as any number in the JSON; it is read as a double.
            startOffset = highlightJson.getDouble("percent");
            text = highlightJson.getString("text");
            xpathStart = highlightJson.getString("xpath");
            noteHighlight = highlightJson.getString("note");
            highlightID = highlightJson.getString("id");

            syncReader = new SyncReader(user.getAuth_token(), String.valueOf(user.getId()), urlPetition,
                    String.valueOf(book_id), String.valueOf(chapter_id), String.valueOf(startOffset),
                    text, highlightID, xpathStart, noteHighlight, "android",
                    String.valueOf(millisecondsDate));
        } else if (type.equalsIgnoreCase("update")) {
            urlPetition = Constants.getBaseUrl() + "/highlight/" + idHighlight + "/update.json";
            chapter_id = edition.getChapters().get(chapterIndex).getId();

            // The loop does not break, so if ids repeat, the last match wins.
            for (Highlight highlight : edition.getChapters().get(chapterIndex).getHighlights()) {
                if (highlight.getId().equalsIgnoreCase(idHighlight)) {
                    highlightTmp = highlight;
                }
            }

            highlightID = idHighlight;
            if (highlightTmp != null) {
                startOffset = Double.valueOf(highlightTmp.getPercent());
                text = highlightTmp.getText();
                xpathStart = highlightTmp.getXpath();
                noteHighlight = highlightTmp.getNote();
            } else {
                // If the highlight is not found locally, the update is still sent, but with an
                // empty highlight id, offset 0.0 and empty text fields.
                highlightID = "";
            }

            syncReader = new SyncReader(user.getAuth_token(), String.valueOf(user.getId()), urlPetition,
                    String.valueOf(book_id), String.valueOf(chapter_id), String.valueOf(startOffset),
                    text, highlightID, xpathStart, noteHighlight, "android",
                    String.valueOf(millisecondsDate));
        } else if (type.equalsIgnoreCase("destroy")) {
            // An id containing "tmp" was never confirmed by the server. Its queued petitions are
            // deleted from the local DB instead of sending a destroy, and syncReader stays null,
            // so nothing is sent below.
            if (idHighlight.contains("tmp")) {
                api.getAllSyncReaderPetitionfromDB("Highlight", new ApiClient24SymbolsReaderListener() {

                    @Override
                    public void onFinish(Object object) {
                        List<SyncReader> syncReaders = (List<SyncReader>) object;

                        for (SyncReader reader : syncReaders) {
                            if (reader.getTmpHighlightID().equalsIgnoreCase(idHighlight)) {
                                api.deleteSyncReaderPetitionfromDB(reader, null);
                            }
                        }
                    }
                });
            }else{
                // A destroy carries only the chapter id. The offset is fixed at 0.0 and the text
                // fields are empty.
                urlPetition = Constants.getBaseUrl() + "/highlight/" + idHighlight + "/destroy.json";
                chapter_id = edition.getChapters().get(chapterIndex).getId();

                syncReader = new SyncReader(user.getAuth_token(), String.valueOf(user.getId()), urlPetition,
                        String.valueOf(book_id), String.valueOf(chapter_id), String.valueOf(0.0),
                        "", "", "", "", "android",
                        String.valueOf(millisecondsDate));
            }
        }

        //TODO Comprobar si solo mandar cuando hay internet (descargados) ??
        if (syncReader != null) {
            ApiClient24SymbolsReaderListener listener = new ApiClient24SymbolsReaderListener() {

                @Override
                public void onFinish(Object object) {
                    // A null reply is ignored silently. A non-null reply that is not a SyncReader
                    // is only logged.
                    if (object != null) {
                        if (object instanceof SyncReader) {
                            SyncReader reader = (SyncReader) object;

                            // Only create replies carry a new server id to apply. Update and
                            // destroy replies are recognised by their URL and skipped.
                            if (!reader.getUrlPetition().contains("destroy") && !reader.getUrlPetition().contains("update")) {
                                updateReaderHL(reader);
                            }
                        } else {
                            Log.w(TAG, "Highlight Sync NOT sended");
                        }
                    }
                }
            };

            // This goes through the ordered send, unlike session and bookmark syncs, so that a
            // highlight's create, update and destroy petitions keep their order.
            api.sendSyncReaderPetitionInOrder(syncReader, "Highlight", listener);
        }
    }


    /**
     * Applies a create reply: it finds the chapter whose id matches the reply's chapter id,
     * renames the highlight with the temporary id, then tells the page.
     */
    private void updateReaderHL(final SyncReader syncReader) {
        Log.d(TAG, "New Highlight: " + syncReader.toString());
        List<Highlight> highlightList = null;

        for (Chapters chapters : edition.getChapters()) {
            // The chapter id comes back as a string and is parsed, so a non-numeric value throws
            // NumberFormatException.
            if (chapters.getId() == Integer.parseInt(syncReader.getChapterId())) {
                highlightList = chapters.getHighlights();
                break;
            }
        }

        if (highlightList != null) {
            for (Highlight highlight : highlightList) {
                if (highlight.getId().equalsIgnoreCase(syncReader.getTmpHighlightID())) {
                    highlight.setId(syncReader.getNewHighlightID());
                    break;
                }
            }
        }

        // This runs even if no local highlight matched. The temporary id is quoted as a JS string,
        // but the new id is inserted unquoted, so it is read as a JS literal, such as a number.
        jsManager.callJSFunction("highlightsAPI.updateId('" + syncReader.getTmpHighlightID() + "'," + syncReader.getNewHighlightID() + ")", null);
    }

    /**
     * Safe to call when nothing was ever scheduled. A task that has already started is not
     * stopped.
     */
    public void cancelSessionSync() {
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    public void scheduleSendSessionSync(final ReaderWebView actualWebView) {
        boolean isConnectionActive = Utils.checkConnectionStatus(activity);

        // Premium expiry is stored in seconds and multiplied by 1000 to compare with the
        // millisecond clock. All three conditions must hold before the reader is blocked.
        if (!isConnectionActive && !isDownloaded && ((long) (edition.getPremium_until() * 1000L)) < System.currentTimeMillis()) {
            // The dialog is posted to the UI thread, and skipped if the activity is already
            // finishing.
            if (!Utils.isActivityFinishing(activity)) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showErrorDialog();
                    }
                });
            }
        } else if (actualWebView.getChapterIndex() != -1) {
            // The local session is updated even for blocked or unloaded chapters. Only the network
            // send below is gated.
            updateEditionSession(actualWebView);

            // Blocked is a string compared with "false" ignoring case. Chapters without loaded
            // content are not synced.
            if (edition.getChapters().get(actualWebView.getChapterIndex()).getBlocked().equalsIgnoreCase("false") && edition.getChapters().get(actualWebView.getChapterIndex()).getContent() != null) {
                long currentTimestamp = System.currentTimeMillis();

                if (Utils.isTableta(activity)) {
                    // Example on a phone: scheduled at t=0, then again at t=4000. 4000 < 6000, so
                    // the first task is cancelled and the new one fires at t=10000. If the gap is
                    // 6000 or more, the earlier delay has already passed, so nothing is cancelled.
                    if ((currentTimestamp - sessionSendedTimestamp) < SESSION_TIMER_TABLET) {
                        cancelSessionSync();
                        Log.w(TAG, "Session Sync Cancel");
                    }
                } else {
                    if ((currentTimestamp - sessionSendedTimestamp) < SESSION_TIMER_PHONE) {
                        cancelSessionSync();
                        Log.w(TAG, "Session Sync Cancel");
                    }
                }

                // The task keeps the web view, not its offsets, so it sends wherever the view is
                // when it fires.
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendSessionSync(actualWebView);
                    }
                };

                if (Utils.isTableta(activity)) {
                    timer.schedule(timerTask, SESSION_TIMER_TABLET);
                } else {
                    timer.schedule(timerTask, SESSION_TIMER_PHONE);
                }

                // This records the scheduling time, so each call within the window pushes the send
                // further back.
                sessionSendedTimestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Copies the view's chapter index and offsets into the edition's reader session object.
     */
    private void updateEditionSession(ReaderWebView actualWebView) {
        int chapterIndex = actualWebView.getChapterIndex();
        double startOffset = actualWebView.getStartOffset();
        double endOffset = actualWebView.getEndOffset();

        edition.getReader_session().setChapterIndex(chapterIndex);
        edition.getReader_session().setStartOffset(startOffset);
        edition.getReader_session().setEndOffset(endOffset);
    }

    private void sendSessionSync(ReaderWebView actualWebView) {
        if (actualWebView != null) {
            // Runs on the Timer thread. The chapter index is read again at fire time and is
            // assumed valid.
            int chapter_id = edition.getChapters().get(actualWebView.getChapterIndex()).getId();
            double startOffset = actualWebView.getStartOffset();
            double endOffset = actualWebView.getEndOffset();
            // The raw offset in milliseconds ignores daylight saving.
            String actualTimeZone = String.valueOf(TimeZone.getDefault().getRawOffset());
            long millisecondsDate = System.currentTimeMillis();
            int book_id = edition.getBook().getId();

            String urlSession = Constants.getBaseUrl() + "/reader/" + book_id + "/session.json";
            SyncReader syncReader = new SyncReader(user.getAuth_token(), String.valueOf(user.getId()), urlSession,
                    String.valueOf(book_id), String.valueOf(chapter_id), String.valueOf(startOffset),
                    String.valueOf(endOffset), "android", actualTimeZone,
                    String.valueOf(millisecondsDate));

            // The reply is ignored. Session sends use the unordered petition call.
            api.sendSyncReaderPetition(syncReader, "Session", new ApiClient24SymbolsReaderListener() {

                @Override
                public void onFinish(Object object) {

                }

            });
        }
    }

    /**
     * jsonTmp is read by position: index 1 is the chapter index, 2 the start offset, 3 the end
     * offset, and index 0 is not used. A missing or non-numeric entry throws JSONException.
     */
    public void sendBookmarkSync(final boolean createBookmark, JSONArray jsonTmp) throws JSONException {

            String url = "";
            int book_id = edition.getBook().getId();
            // createBookmark picks the create or destroy endpoint. The payload is the same for
            // both.
            if (createBookmark) {
                url = Constants.getBaseUrl() + "/bookmark/" + book_id + "/create.json";
            } else {
                url = Constants.getBaseUrl() + "/bookmark/" + book_id + "/destroy.json";
            }

            int chapterIndex = jsonTmp.getInt(1);
            int chapter_id = edition.getChapters().get(chapterIndex).getId();
            Double startOffset = Double.valueOf(jsonTmp.getDouble(2));
            Double endOffset = Double.valueOf(jsonTmp.getDouble(3));
            String actualTimeZone = String.valueOf(TimeZone.getDefault().getRawOffset());
            long millisecondsDate = System.currentTimeMillis();

            SyncReader syncReader = new SyncReader(user.getAuth_token(), String.valueOf(user.getId()), url,
                    String.valueOf(book_id), String.valueOf(chapter_id), String.valueOf(startOffset),
                    String.valueOf(endOffset), "android", actualTimeZone,
                    String.valueOf(millisecondsDate));

            // The reply is ignored.
            api.sendSyncReaderPetition(syncReader, "Bookmark", new ApiClient24SymbolsReaderListener() {

                @Override
                public void onFinish(Object object) {
                }
            });
    }

    /**
     * Both font methods post to the same endpoint, each sending only its own setting with the auth
     * token and no listener.
     */
    public void sendFontSize(){
        String url = Constants.getBaseUrl() + "/reader/font_settings.json";
        HashMap<String, String> jsonObject = new HashMap<String, String>();
        jsonObject.put("auth_token", user.getAuth_token());
        jsonObject.put("font_size",String.valueOf(edition.getFont_size()));
        api.sendPostByUrl(url,jsonObject,null);
    }

    public void sendFontFamily(){
        String url = Constants.getBaseUrl() + "/reader/font_settings.json";
        HashMap<String, String> jsonObject = new HashMap<String, String>();
        jsonObject.put("auth_token", user.getAuth_token());
        jsonObject.put("font_family",String.valueOf(edition.getFont_family()));
        api.sendPostByUrl(url, jsonObject, null);
    }

    /**
     * Built on the UI thread via runOnUiThread in scheduleSendSessionSync.
     */
    private void showErrorDialog() {
        CustomDialog dialog = new CustomDialog(this.activity, false);
        dialog.setTextTitle(this.activity.getString(R.string.ups).toUpperCase());

        dialog.setContent(AppDialog.createErrorView(this.activity, this.activity.getString(R.string.connection_error)));
        // Any dismissal ends reading: the reader's own closeReader is used when the host is
        // ReaderPagerActivity, otherwise the activity is finished.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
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
