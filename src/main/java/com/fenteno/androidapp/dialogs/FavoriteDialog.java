/*
 * Adds or removes a book from the signed-in user's favorites by requesting a server path taken
 * from the book, then mirrors the result locally. sendLike and sendUnlike build the URL and hand
 * it to sendFavorite, which sends the user's auth token as a header and handles the reply in a
 * callback. On a 200 status the returned id array replaces the user's stored favorites and the
 * updated user is passed back to the application. The optional listener and a toast then report
 * which action happened; any other outcome only shows an error toast.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.util.Log;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteDialog {

    private static final String TAG = "FavoriteDialog";
    /**
     * Serves as the context for the API client, the application lookup, string lookups and every
     * toast shown from the callback.
     */
    private Activity mActivity;

    private ApiClient24Symbols api;

    /**
     * May be null; the callback checks it before notifying, and the toasts are shown either way.
     */
    private FavoriteListener favoriteListener;



    public FavoriteDialog(Activity activity, FavoriteListener favoriteListener) {
        this.mActivity = activity;
        this.api = new ApiClient24Symbols(mActivity);
        this.favoriteListener = favoriteListener;
    }

    public void sendLike(Book book) {
        // Without paths on the book there is no URL to call, so a generic error toast is shown and
        // no request is sent; with a create path P the URL becomes host + P + ".json".
        if(book.getPaths()!=null)
            sendFavorite(Constants.getUrlHost()+book.getPaths().getCreate_favorite()+".json",true);
        else
            ToastManager.showErrorMessageSuperToast(mActivity,mActivity.getString(R.string.error_common));
    }

    public void sendUnlike(Book book) {
        if(book.getPaths()!=null)
            sendFavorite(Constants.getUrlHost()+book.getPaths().getDelete_favorite()+".json",false);
        else
            ToastManager.showErrorMessageSuperToast(mActivity,mActivity.getString(R.string.error_common));
    }

    /**
     * The create flag is read in the callback only to choose the listener method and toast; like
     * and unlike send the same kind of request and differ only in URL.
     */
    private void sendFavorite(String url, final boolean create) {


        HashMap<String, String> headers = new HashMap<>();
        // Assumes a signed-in user is available from the application, since its token is read
        // without a check.
        headers.put("auth_token", AppApplication.getApplication(mActivity).
                getMyUser().getAuth_token());

        api.getRawDataByUrl(url, headers, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(Object rawData) {
                if (rawData == null) {
                    ToastManager.showConnectionErrorSuperToast(mActivity);
                } else {
                    try {
                        // Parsing before status handling means a non-JSON body raises
                        // JSONException and ends in the connection-error toast.
                        JSONObject js = new JSONObject((String) rawData);
                        SymbolsError err = ConnectionManager.handleError((String) rawData);
                        if (err.getStatus() == 200) {
                            // The reply holds the full list of favorite ids, not just the changed
                            // one: a data of [3, 7] makes the stored favorites exactly [3, 7],
                            // replacing the previous list.
                            JSONArray array = (JSONArray) js.get("data");

                            List<Integer> list = new ArrayList<Integer>();

                            for (int i = 0; i < array.length(); i++)
                                list.add(array.getInt(i));

                            AppApplication.getApplication(mActivity).getMyUser().setFavorites(list);
                            // Passes the modified user back to the application so its copy carries
                            // the new favorites.
                            AppApplication.getApplication(mActivity).updateAppUser(AppApplication.getApplication(mActivity).getMyUser());
                            if (create) {
                                if (favoriteListener != null)
                                    favoriteListener.onFavoriteCreated();
                                ToastManager.showFavoriteSuperToast(mActivity);
                            } else {
                                if (favoriteListener != null)
                                    favoriteListener.onFavoriteDeleted();
                                ToastManager.showDeleteFavoriteSuperToast(mActivity);
                            }
                        } else {
                            // A non-200 reply with an empty message falls back to a generic
                            // string; otherwise the server's error is shown.
                            if (StringUtils.isEmpty(err.getMessage()))
                                ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.ups));
                            else
                                ToastManager.showErrorMessageServerSuperToast(mActivity, err);

                        }
                    } catch (JSONException e) {
                        ToastManager.showConnectionErrorSuperToast(mActivity);
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Notified only after a 200 reply, never on a connection or server error.
     */
    public interface FavoriteListener {
        void onFavoriteCreated();

        void onFavoriteDeleted();
    }
}
