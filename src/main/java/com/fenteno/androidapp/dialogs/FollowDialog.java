/*
 * Follows or unfollows another user by requesting a path taken from that user, sending the
 * signed-in user's auth token as a header. sendFollow and sendUnfollow build the URL and pass it,
 * with a flag, to follow, whose callback reads the status from the raw reply. A 200 status
 * notifies the optional listener and shows an info toast matching the flag. A null reply shows a
 * connection-error toast and any other status an error toast. No local user data is changed.
 */
package com.fenteno.androidapp.dialogs;

import android.content.Context;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;

import java.util.HashMap;

public class FollowDialog {

    private static final String TAG = "FollowDialog";

    private Context mContext;

    private ApiClient24Symbols api;

    private FollowListener followListener;

    public FollowDialog(Context context, FollowListener followListener) {
        this.mContext = context;
        this.api = new ApiClient24Symbols(mContext);
        this.followListener = followListener;
    }

    public void sendFollow(User user) {
        // The URL is the host, the user's follow path and a ".json" suffix; sendUnfollow differs
        // only in the path and the flag.
        follow(Constants.getUrlHost() + user.getPaths().getFollow_path() + ".json", true);
    }

    public void sendUnfollow(User user) {
        follow(Constants.getUrlHost() + user.getPaths().getUnfollow_path() + ".json", false);
    }


    /**
     * The flag only selects the listener method and info toast once the reply arrives; both
     * actions use the same request.
     */
    private void follow(String url, final boolean follow) {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("auth_token", AppApplication.getApplication(mContext).getMyUser().getAuth_token());

        api.getRawDataByUrl(url, headers, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(Object rawData) {
                if (rawData == null) {
                    ToastManager.showConnectionErrorSuperToast(mContext);
                } else {
                    // The raw body goes straight to the error handler without JSON parsing, so
                    // only its status and message are used.
                    SymbolsError err = ConnectionManager.handleError((String) rawData);

                    if (err.getStatus() == 200) {
                        if (follow) {
                            if (followListener != null)
                                followListener.onFollow();
                            ToastManager.showInfoMessageSuperToast(mContext, mContext.getString(R.string.info_follow_user));
                        } else {
                            if (followListener != null)
                                followListener.onUnfollow();
                            ToastManager.showInfoMessageSuperToast(mContext, mContext.getString(R.string.info_unfollow_user));
                        }
                    } else {
                        // With an empty server message a generic fallback string is shown instead.
                        if (StringUtils.isEmpty(err.getMessage()))
                            ToastManager.showErrorMessageSuperToast(mContext, mContext.getString(R.string.ups));
                        else
                            ToastManager.showErrorMessageServerSuperToast(mContext, err);
                    }
                }
            }
        });
    }

    /**
     * Called only after a 200 reply; a null listener is allowed and simply skipped.
     */
    public interface FollowListener {
        void onFollow();

        void onUnfollow();
    }

}
