/*
 * Asks the user to reauthenticate as soon as it starts, using an error dialog on an untitled
 * window. Confirming posts the stored auth token to /reconnect.json. A 200 reply stores the new
 * token from data.auth_token, saves the user and restarts the main screen with a cleared top. A
 * null response, an error status or unparsable JSON shows a toast and logs out, and cancelling the
 * dialog logs out too. Logging out clears the local user through UserManager and, only when that
 * reports success, also logs out of Facebook login and opens the main screen in logout mode.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.LoginManager;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.manager.UserManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReconnectActivity extends AppCompatActivity {

    private static final String TAG = "ReconnectActivity";
    private static final String SCREEN_STATS = "Reconnect";

    private Context context = this;
    private Activity mActivity = this;

    ApiClient24Symbols api;
    AppApplication application;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reconnect);

        api = new ApiClient24Symbols(getApplicationContext());
        application = (AppApplication) context.getApplicationContext();

        showAuthDialog();
    }


    private void showAuthDialog() {
        final CustomDialog customDialog = new CustomDialog(mActivity, false);
        customDialog.setTextTitle(context.getString(R.string.ups).toUpperCase());
        customDialog.setContent(AppDialog.createErrorView(mActivity, context.getString(R.string.error_auth_needed)));

        // Cancelling the dialog is treated as refusing to reconnect and ends the session.
        customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                logout();
            }
        });
        customDialog.setOnClickListenerOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request starts before the dialog closes, so the loading toast takes over
                // from it.
                sendReconnect();
                customDialog.dismiss();
            }
        });

        customDialog.show();
    }

    private void sendReconnect() {
        final ApiClient24Symbols apiClient24Symbols = new ApiClient24Symbols(application);
        final SuperActivityToast pDialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_reconnecting));
        pDialog.show();
        final HashMap<String, String> params = new HashMap<>();
        // The current, possibly expired, token is what the server uses to issue a replacement.
        params.put("auth_token", application.getMyUser().getAuth_token());


        apiClient24Symbols.getRawDataByUrl(Constants.getBaseUrl() + "/reconnect.json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(final Object response) {

                if (pDialog != null && pDialog.isShowing()) {


                    pDialog.dismiss();
                }

                if (response == null) {
                    ToastManager.showConnectionErrorSuperToast(application);
                    logout();
                } else {

                    try {
                        // Parsing first means a body that is not valid JSON goes straight to the
                        // catch block and logs out.
                        final JSONObject jsonObject = new JSONObject((String) response);

                        final SymbolsError error = ConnectionManager.handleError((String) response);
                        if (error.getStatus() == 200) {
                            // Expects a body shaped like {"data":{"auth_token":...}}; if either
                            // key is missing, a JSONException is thrown and the user is logged
                            // out.
                            final JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                            application.getMyUser().setAuth_token(jsonObjectData.getString("auth_token"));
                            // Saves the user with the new token so later requests pick it up.
                            application.updateAppUser(application.getMyUser());

                            MainActivity.launchMainClearTop(mActivity);
                        } else {
                            if (StringUtils.isEmpty(error.getMessage())) {
                                ToastManager.showConnectionErrorSuperToast(mActivity);
                            } else {
                                ToastManager.showErrorMessageServerSuperToast(mActivity, error);
                            }

                            logout();
                        }
                    } catch (JSONException e) {
                        ToastManager.showConnectionErrorSuperToast(application);
                        logout();
                    }
                }

            }
        });

    }

    public void logout() {
        // The Facebook logout and the navigation happen only when the local logout returns true;
        // otherwise the activity stays as it is.
        if (UserManager.logoutUser(getApplicationContext())) {
            LoginManager.getInstance().logOut();
            MainActivity.launchMainLogout(mActivity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Cancels all SuperActivityToasts, including any loading toast still showing, when the
        // screen leaves the foreground.
        SuperActivityToast.cancelAllSuperActivityToasts();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
