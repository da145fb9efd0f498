/*
 * Decides whether a book can be opened in the reader and then launches it. The constructor starts
 * a background lookup that sets isDownload and stores any downloaded edition in the application.
 * initReaderIfPossible shows a loading toast and first sends this edition's pending sync requests
 * from the local database, one at a time. After that, a downloaded book refreshes its sync data
 * and is judged by premium_until, while a book that is not downloaded, or whose offline permission
 * has expired, asks the server's can_read endpoint. Ending paths call startReader or clear
 * isPreparing and show a message.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.CanRead;
import com.jalrator.apiclient.model.Chapters;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.Highlight;
import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GoToReaderManager {

    private static final String TAG = "GoToReaderManager";
    Activity activity;
    ApiClient24Symbols api;
    User user;
    EventManager eventManager;
    Book book;
    /**
     * Set only by the isDownloaded callback, so it stays false until that lookup answers.
     * checkPremiumUntil sets it back to false when offline permission has expired, and startReader
     * passes it to ReaderPagerActivity.
     */
    boolean isDownload = false;
    /**
     * True from preparingReader until a path ends. While it is set, initReaderIfPossible does
     * nothing, so a second tap cannot start a second chain.
     */
    boolean isPreparing;
    DownloadsManager dm;
    private AppApplication application;
    /**
     * Waiting Dialog
     */
    private SuperActivityToast pDialog;

    public GoToReaderManager(Activity activity, Book book){
        this.activity = activity;
        this.book = book;
        this.api = new ApiClient24Symbols(activity);
        application = ((AppApplication) activity.getApplicationContext());
        user = application.getMyUser();
        dm = DownloadsManager.getSharedInstance(activity);
        eventManager = new EventManager(activity);
        // Runs in the background. isDownload and the application's downloaded edition change only
        // when the callback fires, not before the constructor returns.
        isDownloaded(this.book.getId());
    }

    public void initReaderIfPossible(){
        if(!isPreparing){
            preparingReader();
        }
    }

    private void preparingReader(){
        // The toast stays up across the whole asynchronous chain; the later steps dismiss it.
        pDialog = ToastManager.createLoadingSuperToast(activity, activity.getString(R.string.info_load_book));
        pDialog.show();
        isPreparing = true;
        checkSyncPetitions(book.getId());
    }

    private void checkSyncPetitions(final int id){
        api.getAllSyncReaderPetitionfromDB("all", new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(Object obj) {
                // An empty list means nothing is waiting, so the permission check runs at once.
                // Otherwise every pending request is sent before any permission check, so the
                // server sees local edits before reading state is fetched.
                List<SyncReader> listPetitions = (List<SyncReader>)obj;
                if(!Utils.checkLista(listPetitions)){
                    // Feliz no hay pendientes se sincroniza
                    if(isDownload){
                        // Leer offline con permisos de online si posible
                        getSyncEdition(id);
                    } else {
                        // Comprobar los permisos ONLINE del libro
                        checkCanRead(id);
                    }

                } else {
                    // Lets Sync all requests
                    Log.w(TAG, "sendSyncPetitionInOrder");
                    // Used only to log elapsed seconds when a send fails.
                    final long timeDebug = System.currentTimeMillis();
                    sendSyncPetitionInOrder(listPetitions, id, timeDebug);
                }
            }
        });
    }

    private void getSyncEdition(final int id){
        // Asks for the edition's sync data with the cached user's token. The listener may answer
        // from the local database or from the server, and both answers feed checkPremiumUntil.
        api.getListaEditionByUrl(Constants.getBaseUrl() + "/edition/" + id + "/sync.json?auth_token="
                + user.getAuth_token(), new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> lista) {
                if(pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                // true tells checkPremiumUntil that premium_until was just refreshed; false makes
                // it use the stored value with a warning.
                if (Utils.checkLista(lista)) {
                    // Actualizamos
                    setDataEdition(lista);
                    checkPremiumUntil(id, true);
                } else {
                    checkPremiumUntil(id, false);
                }
            }

            @Override
            public void onServerFinish(List<?> lista) {
                if(pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                // Skips all work when the activity is closing.
                if(!Utils.isActivityFinishing(activity)){
                    if (Utils.checkLista(lista)) {
                        if (lista.get(0) instanceof Boolean) {

                        } else {
                            //Actualizamos la libreria
                            setDataEdition(lista);
                            checkPremiumUntil(id, true);
                        }
                    } else {
                        checkPremiumUntil(id, false);
                    }
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
                if(pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                // On a server error the stored premium_until still decides, through the "maybe not
                // synced" path.
                checkPremiumUntil(id, false);
            }
        });

    }

    private void setDataEdition(List<?> lista){
        // Copies reader session, premium_until and each chapter's bookmarks and highlights from
        // the server edition into the downloaded edition. Chapters are matched by index j, so the
        // downloaded edition must have at least as many chapters as the server's, or get(j)
        // throws. The result is then persisted through DownloadsManager.
        Edition edicion = (Edition)lista.get(0);
        if(application != null){
            application.getDownloadedEdition().setReader_session(edicion.getReader_session());
            application.getDownloadedEdition().setPremium_until(edicion.getPremium_until());
            for(int j = 0; j<edicion.getChapters().size(); j++){
                application.getDownloadedEdition().getChapters().get(j).setBookmarks(edicion.getChapters().get(j).getBookmarks());
                application.getDownloadedEdition().getChapters().get(j).setHighlights(edicion.getChapters().get(j).getHighlights());
            }
            dm.updateDownload(application.getDownloadedEdition(), true);
        }
    }

    private void sendSyncPetitionInOrder(final List<SyncReader> listPetitions, final int id, final long timeDebug){
        // Recursive and destructive: each call removes the head of listPetitions. Only requests
        // for this edition are sent, and the next call starts after the server answers. Example
        // for id 5 and the list [A(ed 5), B(ed 7), C(ed 5)]: A is sent, B is removed unsent, C is
        // sent, and the empty list then leads to getSyncEdition or checkCanRead. A failed send
        // stops the chain.
        Log.d(TAG, "ReaderSync DB with pendings petitions: " + listPetitions.size());
        if(Utils.checkLista(listPetitions)){
            SyncReader sRPetition = listPetitions.get(0);
            listPetitions.remove(0);
            // The Integer is unboxed and compared with id by value.
            if(Integer.valueOf(sRPetition.getEditionId()) == id){
                api.sendSyncReaderPetitionInOrder(sRPetition, sRPetition.getType(), new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
                    @Override
                    public void onFinish(Object obj) {
                        if(obj != null){
                            // A SyncReader result carries the server id for a highlight created
                            // offline; the temporary id is swapped before the next request goes
                            // out.
                            if(obj instanceof SyncReader){
                                Log.d(TAG, "Session Sync sended");
                                updateReaderHL((SyncReader)obj);
                                sendSyncPetitionInOrder(listPetitions, id, timeDebug);
                            } else {
                                // Any result that is not a SyncReader is cast to boolean, so
                                // another type would throw ClassCastException.
                                if((boolean)obj){
                                    Log.d(TAG, "Session Sync sended");
                                    sendSyncPetitionInOrder(listPetitions, id, timeDebug);
                                } else {
                                    Log.w(TAG, "Session Sync NOT sended");
                                    if(isDownload){
                                        // Leer offline con permisos de online si posible
                                        Log.w(TAG, "sendSyncPetitionInOrder--->" + (int) (((System.currentTimeMillis() - timeDebug) / 1000) % 60 ) + " Sec");
                                        // A downloaded book can still open if its stored
                                        // permission is valid, with a warning.
                                        checkPremiumUntil(id, false);
                                    } else {
                                        pDialog.dismiss();
                                        isPreparing = false;
                                        ToastManager.showErrorMessageSuperToast(activity, activity.getString(R.string.sync_error));
                                    }
                                }
                            }
                        } else {
                            Log.w(TAG, "Session Sync NOT sended");
                            if(isDownload){
                                // Leer offline con permisos de online si posible
                                checkPremiumUntil(id, false);
                            } else {
                                pDialog.dismiss();
                                isPreparing = false;
                                ToastManager.showErrorMessageSuperToast(activity, activity.getString(R.string.sync_error));
                            }
                        }
                    }
                });
            } else {
                // Book Id diferente
                sendSyncPetitionInOrder(listPetitions, id, timeDebug);
            }
        } else {
            // Todas las Peticiones enviadas, actualizamos.
            Log.d(TAG, "All SyncPetitions sended!");
            if(isDownload){
                // Leer offline con permisos de online si posible
                getSyncEdition(id);
            } else {
                // Comprobar los permisos ONLINE del libro
                checkCanRead(id);
            }
        }
    }

    private void checkPremiumUntil(int id, boolean updated){
        // premium_until is held in seconds and multiplied by 1000 to compare with milliseconds;
        // for example 5 becomes 5000. Both branches are reached only when isDownload is true, so
        // the downloaded edition has been set by isDownloaded.
        if(updated){
            long premium_until = application.getDownloadedEdition().getPremium_until();
            premium_until *= 1000;
            if(premium_until >= new Date().getTime()){
                // Tiene permisos OFFLINE -> Se puede leer offline
                startReader();
            } else {
                // Sin permisos (revisar online)
                isDownload = false;
                checkCanRead(id);
            }
        } else {
            // Stale data: a still-valid permission opens the book with a warning, and an expired
            // one ends the chain.
            long premium_until = application.getDownloadedEdition().getPremium_until();
            premium_until *= 1000;
            if(premium_until >= new Date().getTime()){
                // Leer offline con permisos de online si posible
                ToastManager.showErrorMessageSuperToast(activity, activity.getString(R.string.maybe_not_sync));
                startReader();
            } else {
                // No se puede leer
                pDialog.dismiss();
                isPreparing = false;
                ToastManager.showErrorMessageSuperToast(activity, activity.getString(R.string.need_to_sync));
            }
        }
    }

    private void checkCanRead(final int id){
        HashMap<String, String> params = new HashMap<>();
        // The token comes from the application's current user, not from the user field cached in
        // the constructor.
        params.put("auth_token", AppApplication.getApplication(activity).getMyUser().getAuth_token());
        api.getRawDataByUrl(Constants.getBaseUrl() + "/can_read/" + id + ".json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(Object resultado) {
                if(pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                // A null result means no response arrived, which is reported as a connection
                // error.
                if (resultado == null) {
                    isPreparing = false;
                    ToastManager.showConnectionErrorSuperToast(activity);
                } else {
                    String result = (String)resultado;
                    // handleError turns the raw body into a status. 200 is parsed as CanRead, 402
                    // shows the premium dialog, 409 sends the user to the configuration screen,
                    // 406 shows a custom error dialog, and any other status shows a server error
                    // toast.
                    SymbolsError error = ConnectionManager.handleError(result);
                    int status = error.getStatus();
                    switch (status){
                        case 200:
                            //no existe error
                            parseJson(result);
                            break;
                        case 402:
                            isPreparing = false;
                            // Warning premium no disponible
                            if(!Utils.isActivityFinishing(activity)){
                                // With no server message the default premium dialog is shown;
                                // otherwise the server's message, title, button and image are
                                // used.
                                if(StringUtils.isEmpty(error.getMessage())){
                                    dm.showPremiumDialog(activity, false);
                                } else {
                                    dm.showPremiumDialog(activity, error.getMessage(),
                                            error.getTitle(),
                                            error.getButton(),
                                            error.getImage(), false);
                                }
                            }
                            break;
                        case 409:
                            isPreparing = false;
                            // Warning No account set up
                            MainActivity.launchMainClearTopWithExtra(activity, "ConfigurationFragment");
                            // This activity is closed after MainActivity is launched with the
                            // configuration fragment.
                            activity.finish();
                            break;
                        case 406:
                            isPreparing = false;
                            //Error vaya...
                            AppDialog.showCustomErrorDialog(activity, error);
                            break;
                        default:
                            isPreparing = false;
                            //Error vaya...
                            ToastManager.showErrorMessageServerSuperToast(activity, error);
                            break;
                    }
                }
            }
        });
    }

    private void parseJson(final String json){
        // Parses off the main thread; onPostExecute runs on the main thread, where the state and
        // UI changes are made. The "" passed to execute is unused, because the captured json is
        // read.
        new AsyncTask<String, Void, List<?>>(){
            @Override
            protected List<?> doInBackground(String... params) {
                return JSONParser.getObjetosString(json, activity, "CanRead");
            }

            @Override
            protected void onPostExecute(List<?> lista) {
                // A null or empty parse result is reported as a connection error.
                if(Utils.checkLista(lista)){
                    if (lista.get(0) instanceof Boolean) {

                    } else {
                        setDataCanRead(lista);
                    }
                } else {
                    isPreparing = false;
                    ToastManager.showConnectionErrorSuperToast(activity);
                }
            }
        }.execute("");
    }

    private void setDataCanRead(List<?> lista){
        // A non-empty readings list grants access: it is stored on the user, saved through
        // updateAppUser, and the reader starts. An empty list shows the premium dialog instead.
        CanRead canRead = (CanRead)lista.get(0);
        if(Utils.checkLista(canRead.getReadings())){
            user.setReadings(canRead.getReadings());
            application.updateAppUser(user);
            startReader();
        } else {
            isPreparing = false;
            // Warning premium no disponible
            if(!Utils.isActivityFinishing(activity)){
                dm.showPremiumDialog(activity, false);
            }
        }
    }

    private void startReader(){
        // Records a read-click event with the book id and stores the book in the application for
        // the reader activity. isDownload decides whether the reader opens the local copy.
        pDialog.dismiss();
        isPreparing = false;
        eventManager.sendClickReadEvent(String.valueOf(book.getId()));
        application.setBook(book);
        ReaderPagerActivity.launch(activity, isDownload);
    }

    // Actualizar los datos de los HL para que puedan ser borrados
    private void updateReaderHL(SyncReader reader){
        // Only for downloaded books. Finds the chapter whose id equals the parsed chapter id, then
        // the first highlight whose id matches the temporary id, ignoring case, and replaces it
        // with the server's id. Only the in-memory edition changes. A non-numeric chapter id
        // throws NumberFormatException.
        Log.d(TAG, "New Highlight: " + reader.toString());
        if(!isDownload) return;
        List<Highlight> listHiglights = null;
        for(Chapters chapter : application.getDownloadedEdition().getChapters()){
            if(chapter.getId() == Integer.parseInt(reader.getChapterId())){
                listHiglights = chapter.getHighlights();
                break;
            }
        }
        if(listHiglights != null){
            for(Highlight hl : listHiglights){
                if(hl.getId().equalsIgnoreCase(reader.getTmpHighlightID())){
                    hl.setId(reader.getNewHighlightID());
                    return;
                }
            }
        }
    }

    private void isDownloaded(final int idBook) {
        dm.getDownloadByIdInBG(idBook, new DownloadsManager.DownloadManagerListener() {
            @Override
            public void onGetAllDownloads(List<?> downloads) {

            }

            @Override
            public void onGetDownload(Edition downloadedEdition) {
                // A null edition means no local copy. Otherwise the edition is kept in the
                // application, where setDataEdition, checkPremiumUntil and updateReaderHL read it.
                if (downloadedEdition == null) {
                    isDownload = false;
                } else {
                    application.setDownloadedEdition(downloadedEdition);
                    isDownload = true;
                }
            }
        });
    }
}
