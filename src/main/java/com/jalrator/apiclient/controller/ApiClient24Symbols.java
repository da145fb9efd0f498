/*
 * Public facade that forwards every request to the ApiClient24SymbolsDelegate obtained through
 * getSharedInstance for the given Context. Each list request carries a type tag and a flag that
 * says whether the database may be used. The flag comes from dataBaseEnabled, which defaults to
 * true and can only be changed through the two-argument constructor; several types ignore it and
 * always pass false. Each ById method appends ".json" to the given url and defers to its ByUrl
 * twin. Results come back through the two listener interfaces declared near the end, and the
 * lifecycle methods and clearDatabase also go straight to the delegate.
 */
package com.jalrator.apiclient.controller;

import android.content.Context;

import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.model.error.SymbolsError;

import java.util.HashMap;
import java.util.List;

public class ApiClient24Symbols {

    private static final String TAG = ApiClient24Symbols.class.getSimpleName();
    private ApiClient24SymbolsDelegate api24SymbolsDelegate;
    /**
     * Passed to the delegate as the database switch on most calls; the methods that hardcode false
     * ignore it.
     */
    private boolean dataBaseEnabled = true;

    /**
     * The one-argument form leaves dataBaseEnabled at its default of true.
     */
    public ApiClient24Symbols(Context context) {
        api24SymbolsDelegate = ApiClient24SymbolsDelegate.getSharedInstance(context);
    }

    /**
     * Replaces the default true for every call that forwards dataBaseEnabled.
     */
    public ApiClient24Symbols(Context context, boolean activateDatabase) {
        api24SymbolsDelegate = ApiClient24SymbolsDelegate.getSharedInstance(context);
        dataBaseEnabled = activateDatabase;
    }

    /**
     * Fetches one request by url and passes dataBaseEnabled; the url is used as given, with no
     * suffix added.
     */
    public void getPetitionFromDBByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getPetition(url, listener, dataBaseEnabled);
    }

    public void sendPostByUrl(String url, HashMap<String, String> params, ApiClient24SymbolsListener listener) {
        // Passes a null type, so the delegate gets no type tag, unlike sendPostByUrlWithType.
        api24SymbolsDelegate.getLista(url, params, listener, dataBaseEnabled,null);
    }

    public void sendPostByUrlWithType(String url, HashMap<String, String> params, String type, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, params, listener, dataBaseEnabled, type);
    }

    public void getRawDataByUrl(String url, HashMap<String, String> params, ApiClient24SymbolsReaderListener listener) {
        // Reports through ApiClient24SymbolsReaderListener's single onFinish instead of the three
        // list callbacks, and also passes a null type.
        api24SymbolsDelegate.getRawData(url, params, listener, dataBaseEnabled,null);
    }

    //Login

    public void getListaLoginByUrl(String url, HashMap<String, String> params, ApiClient24SymbolsListener listener) {
        // Posts params like sendPostByUrl, but reuses the "User" tag that getListaUserByUrl sends
        // without params.
        api24SymbolsDelegate.getLista(url, params, listener, dataBaseEnabled, "User");
    }

    public void getListaLoginById(String url, HashMap<String, String> params, ApiClient24SymbolsListener listener) {
        // Appends ".json" to url, so a url ending in users/7 becomes users/7.json before the post.
        getListaLoginByUrl(url + ".json", params, listener);
    }

    //Petitions

    public void getListaPetitionByUrlAndType(String url, String requestType, ApiClient24SymbolsListener listener) {
        // Generic form of the typed GET methods below: the caller picks the type tag that those
        // methods hardcode.
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, requestType);
    }

    public void getListaUserByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "User");
    }

    public void getListaUserById(String url, ApiClient24SymbolsListener listener) {
        // Follows the same ".json" suffix rule as every ById method below.
        getListaUserByUrl(url + ".json", listener);
    }

    public void getListaProfileByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Profile");
    }

    public void getListaProfileById(String url, ApiClient24SymbolsListener listener) {
        getListaProfileByUrl(url + ".json", listener);
    }

    public void getListaReleasesByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Releases");
    }

    public void getListaReleasesById(String url, ApiClient24SymbolsListener listener) {
        getListaReleasesByUrl(url + ".json", listener);
    }

    public void getListaSearchByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Search");
    }

    public void getListaSearchById(String url, ApiClient24SymbolsListener listener) {
        getListaSearchByUrl(url + ".json", listener);
    }

    public void getListaCategoriesByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Categories");
    }

    public void getListaCategoriesById(String url, ApiClient24SymbolsListener listener) {
        getListaCategoriesByUrl(url + ".json", listener);
    }
    public void getListaEditionByUrl(String url, ApiClient24SymbolsListener listener) {
      // Always passes false as the database switch, whatever dataBaseEnabled holds; CanRead,
      // Chapters, CanRedeem, Subscription, Contributors, Publishers, Followers, Following and
      // LocalServer do the same.
      api24SymbolsDelegate.getLista(url, listener, false, "Edition");
    }

    public void getListaEditionById(String url, ApiClient24SymbolsListener listener) {
        getListaEditionByUrl(url + ".json", listener);
    }

    public void getListaCanReadByUrl(String url, ApiClient24SymbolsListener listener) {
      api24SymbolsDelegate.getLista(url, listener, false, "CanRead");
    }

    public void getListaCanReadById(String url, ApiClient24SymbolsListener listener) {
        getListaCanReadByUrl(url + ".json", listener);
    }

    public void getListaDownloadByUrl(String url, ApiClient24SymbolsListener listener) {
        // Uses the same "Edition" tag as getListaEditionByUrl but forwards dataBaseEnabled instead
        // of false, so the same type can be requested with the database switch on.
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Edition");
    }

    public void getListaDownloadById(String url, ApiClient24SymbolsListener listener) {
        getListaDownloadByUrl(url + ".json", listener);
    }

    public void getListaChaptersByUrl(String url, ApiClient24SymbolsListener listener) {
      // The database switch is fixed at false here, as it is for Edition.
      api24SymbolsDelegate.getLista(url, listener,false, "Chapters");
    }

    public void getListaChaptersById(String url, ApiClient24SymbolsListener listener) {
        getListaChaptersByUrl(url + ".json", listener);
    }

    public void getListaLibraryBooksByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "LibraryBooks");
    }

    public void getListaLibraryPublisherBooksByUrl(String url, ApiClient24SymbolsListener listener) {
        // Uses the "PublisherSection" tag and has no ById counterpart.
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "PublisherSection");
    }

    public void getListaLibraryBooksById(String url, ApiClient24SymbolsListener listener) {
        getListaLibraryBooksByUrl(url + ".json", listener);
    }

    public void getListaReadingByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Reading");
    }

    public void getListaReadingById(String url, ApiClient24SymbolsListener listener) {
        getListaReadingByUrl(url + ".json", listener);
    }

    public void getListaFavoritesByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Favorites");
    }

    public void getListaFavoritesById(String url, ApiClient24SymbolsListener listener) {
        getListaFavoritesByUrl(url + ".json", listener);
    }

    public void getListaCommentsByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Comments");
    }

    public void getListaCommentsById(String url, ApiClient24SymbolsListener listener) {
        getListaCommentsByUrl(url + ".json", listener);
    }

    public void getListaHighlightsByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Highlights");
    }

    public void getListaHighlightsById(String url, ApiClient24SymbolsListener listener) {
        getListaHighlightsByUrl(url + ".json", listener);
    }

    public void getListaBookmarksByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Bookmarks");
    }

    public void getListaBookmarksById(String url, ApiClient24SymbolsListener listener) {
        getListaBookmarksByUrl(url + ".json", listener);
    }

    public void getListaPercentByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Percent");
    }

    public void getListaPercentById(String url, ApiClient24SymbolsListener listener) {
        getListaPercentByUrl(url + ".json", listener);
    }

    public void getListaLanguagesByUrl(String url, ApiClient24SymbolsListener listener) {
        api24SymbolsDelegate.getLista(url, listener, dataBaseEnabled, "Languages");
    }

    public void getListaLanguageById(String url, ApiClient24SymbolsListener listener) {
        getListaLanguagesByUrl(url + ".json", listener);
    }

    public void getListaCanRedeemByUrl(String url, ApiClient24SymbolsListener listener) {
      api24SymbolsDelegate.getLista(url, listener, false, "CanRedeem");
    }

    public void getListaCanRedeemById(String url, ApiClient24SymbolsListener listener) {
        getListaCanRedeemByUrl(url + ".json", listener);
    }

    public void getListaSubscriptionByUrl(String url, ApiClient24SymbolsListener listener) {
      api24SymbolsDelegate.getLista(url, listener, false, "Subscription");
    }

    public void getListaSubscriptionById(String url, ApiClient24SymbolsListener listener) {
        getListaSubscriptionByUrl(url + ".json", listener);
    }

    public void getListaContributorsByUrl(String url, ApiClient24SymbolsListener listener) {
      api24SymbolsDelegate.getLista(url, listener, false, "Contributors");
    }

    public void getListaPublishersByUrl(String url, ApiClient24SymbolsListener listener) {
        // Publishers have no ById form, so callers pass the full url.
        api24SymbolsDelegate.getLista(url, listener, false, "Publishers");
    }

    public void getListaContributorsById(String url, ApiClient24SymbolsListener listener) {
        getListaContributorsByUrl(url + ".json", listener);
    }

    public void getListaFollowersByUrl(String url, ApiClient24SymbolsListener listener) {
      api24SymbolsDelegate.getLista(url, listener, false, "Followers");
    }

    public void getListaFollowersById(String url, ApiClient24SymbolsListener listener) {
        getListaFollowersByUrl(url + ".json", listener);
    }

    public void getListaFollowingByUrl(String url, ApiClient24SymbolsListener listener) {
      api24SymbolsDelegate.getLista(url, listener, false, "Following");
    }

    public void getListaFollowingById(String url, ApiClient24SymbolsListener listener) {
        getListaFollowingByUrl(url + ".json", listener);
    }

    public void getListaServerByUrl(String url, ApiClient24SymbolsListener listener) {
      // Uses the "LocalServer" tag with the database switch fixed at false.
      api24SymbolsDelegate.getLista(url, listener, false, "LocalServer");
    }

    public void getListaServerById(String url, ApiClient24SymbolsListener listener) {
        getListaServerByUrl(url + ".json", listener);
    }

    /**
     * The delegate takes its arguments in a different order from this method: listener and flag
     * come before the url.
     */
    public void sendSyncReaderPetition(SyncReader syncReader, String url, ApiClient24SymbolsReaderListener listener) {
        api24SymbolsDelegate.sendSyncReaderPetition(
                syncReader,
                listener,
                dataBaseEnabled,
                url
        );
    }

    public void sendSyncReaderPetitionInOrder(SyncReader syncReader, String url, ApiClient24SymbolsReaderListener listener) {
        // Takes the same arguments as sendSyncReaderPetition, routed to the delegate's InOrder
        // variant.
        api24SymbolsDelegate.sendSyncReaderPetitionInOrder(
                syncReader,
                listener,
                dataBaseEnabled,
                url
        );
    }

    public void getAllSyncReaderPetitionfromDB(String type, ApiClient24SymbolsReaderListener listener) {
        // Reads stored requests of the given type back through the reader listener; the delegate
        // still receives dataBaseEnabled and decides what a false value means here.
        api24SymbolsDelegate.getAllSyncReaderPetitionFromDB(
                listener,
                dataBaseEnabled,
                type
        );
    }

    public void deleteSyncReaderPetitionfromDB(SyncReader reader, ApiClient24SymbolsReaderListener listener) {
        // Removes one stored SyncReader request and, like the read above, forwards
        // dataBaseEnabled.
        api24SymbolsDelegate.deleteSyncReaderPetitionFromDB(
                listener,
                dataBaseEnabled,
                reader
        );
    }

    /**
     * Callbacks for list requests: server results, database results and server errors each arrive
     * through their own method, and the delegate decides which are called and in what order.
     */
    public interface ApiClient24SymbolsListener {
        void onServerFinish(List<?> data);
        void onDatabaseFinish(List<?> data);
        void onServerError(SymbolsError error);
    }

    public interface ApiClient24SymbolsReaderListener {
        /**
         * The data is typed Object, so receivers must cast it according to the request they made.
         */
        void onFinish(Object data);
    }

    public void onStop() {
        // Forwards the host's stop event to the delegate; this class does nothing else on stop.
        api24SymbolsDelegate.onStop();
    }

    public void onDestroy() {
        // Forwarded unchanged; this object keeps its delegate reference afterwards.
        api24SymbolsDelegate.onDestroy();
    }

    public void clearDatabase() {
        // Clears through the delegate whatever dataBaseEnabled holds.
        api24SymbolsDelegate.clearDatabase();
    }

}
