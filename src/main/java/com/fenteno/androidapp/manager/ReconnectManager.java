/*
 * Asks the user to reconnect when authentication is needed, and renews the stored user.
 * showReconnectDialog opens a dialog that outside touches do not close; its OK button calls
 * sendReconnect. sendReconnect posts the current auth token to the reconnect endpoint, parses the
 * returned User on a background thread and saves it in the application before calling the
 * listener. The isReconnecting flag ties these steps together, so a second dialog cannot open
 * while one reconnect is pending.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.facebook.login.LoginManager;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.activities.ReconnectActivity;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.HashMap;

public class ReconnectManager {

    private static final String TAG = "ReconnectActivity";
    /**
     * Stops a second dialog from opening while one reconnect is pending. It is cleared when the
     * dialog is cancelled or the reconnect finishes, whether it succeeds or fails.
     */
    private boolean isReconnecting = false;
    Activity activity;
    AppApplication application;
    ApiClient24Symbols api;
    /**
     * One dialog is built in the constructor and reused by each showReconnectDialog call.
     */
    CustomDialog cd;


    public ReconnectManager(Activity activity) {
        this.activity = activity;
        this.api = new ApiClient24Symbols(activity);
        this.application = (AppApplication) activity.getApplicationContext();
        this.cd = new CustomDialog(activity, false);
    }

    /**
     * The intent is built on the application context with NEW_TASK and CLEAR_TOP; any exception
     * thrown while starting it is printed and dropped.
     */
    public void showReconnectActivity() {
        try {
            Intent i = new Intent(application, ReconnectActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a reconnect is pending. Cancelling reports an error, and OK starts the
     * request and dismisses the dialog. dismiss does not fire the cancel listener, so the flag
     * stays set until the request ends.
     */
    public void showReconnectDialog(final ReconnectListener listener) {

        if (!isReconnecting) {
            isReconnecting = true;

            cd.setTextTitle(activity.getString(R.string.ups).toUpperCase());
            cd.setContent(AppDialog.createErrorView(activity,
                    activity.getString(R.string.error_auth_needed), true, false));
            cd.setCanceledOnTouchOutside(false);
            cd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isReconnecting = false;
                    if (listener != null) {
                        listener.onReconnectError();
                    }
                }
            });
            cd.setOnClickListenerOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReconnect(listener);
                    cd.dismiss();
                }
            });
            cd.show();
        }
    }

    /**
     * Sends auth_token to the reconnect URL while a loading toast shows. A null response, or a
     * status other than 200 from ConnectionManager.handleError, clears the flag and reports an
     * error; otherwise the body goes to parseJson. The listener may be null.
     */
    public void sendReconnect(final ReconnectListener listener) {

        // A new client on the application context is used here, not the field.
        ApiClient24Symbols api = new ApiClient24Symbols(application);
        final SuperActivityToast pDialog = ToastManager.createLoadingSuperToast(activity, activity.getString(R.string.info_reconnecting));
        pDialog.show();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("auth_token", application.getMyUser().getAuth_token());

        api.getRawDataByUrl(Constants.getBaseUrl() + "/reconnect.json", map, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

            @Override
            public void onFinish(Object response) {
                if (pDialog != null
                        && pDialog.isShowing())
                    pDialog.dismiss();
                //handle response
                if (response == null) {
                    isReconnecting = false;
                    if (listener != null) {
                        listener.onReconnectError();
                    }
                } else {
                    String result = (String) response;
                    if (ConnectionManager.handleError(result).getStatus() == 200) {
                        parseJson(result, listener);
                    } else {
                        isReconnecting = false;
                        if (listener != null) {
                            listener.onReconnectError();
                        }
                    }
                }
            }
        });
    }

    /**
     * The first User in the parsed JSON is built in doInBackground, off the main thread, and
     * updateDBUser runs in onPostExecute on the main thread.
     */
    private void parseJson(String result, final ReconnectListener listener) {

        final String json = result;

        new AsyncTask<String, Void, User>() {

            @Override
            protected User doInBackground(String... params) {
                User userLibrary = (User) JSONParser.getObjetosString(json, activity, "User").get(0);
                return userLibrary;
            }

            @Override
            protected void onPostExecute(User userLibrary) {
                updateDBUser(userLibrary, listener);
            }

        }.execute("");
    }

    /**
     * Saves the user in the application before clearing the flag, so the listener's success
     * callback already sees the new user.
     */
    private void updateDBUser(User userLibrary, final ReconnectListener listener) {
        User user = userLibrary;
        AppApplication.getApplication(activity).updateAppUser(user);

        isReconnecting = false;
        if (listener != null) {
            listener.onReconnectSuccess();
        }
    }

    public void startMain() {
        MainActivity.launchMainClearTop(activity);
    }

    /**
     * The Facebook logout and the main screen launch run only when UserManager.logoutUser returns
     * true.
     */
    public void logout() {
        Log.w(TAG, "LOGOUT!!");
        if (UserManager.logoutUser(activity)) {
            LoginManager.getInstance().logOut();
            MainActivity.launchMainLogout(activity);
        }
    }

    public interface ReconnectListener {
        void onReconnectSuccess();

        void onReconnectError();
    }

}
