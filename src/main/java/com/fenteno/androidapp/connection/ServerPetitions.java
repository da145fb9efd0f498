/*
 * Reports this device and its push registration to the backend for the logged-in user, and retries
 * when the reply is missing or not a success. sendDeviceData reads model and OS values from
 * android.os.Build, the ANDROID_ID, and the id, token and creation time from FirebaseInstanceId,
 * plus whether notifications are allowed. It puts these with the user's auth token into a string
 * map and posts it through ApiClient24Symbols to user/device.json under Constants.getBaseUrl().
 * The callback calls sendDeviceData again on failure, and the retries field caps these attempts,
 * so overlapping calls on one instance share the same cap.
 */
package com.fenteno.androidapp.connection;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;

import java.util.HashMap;

public class ServerPetitions {
    private static final String TAG = "ServerPetitions";
    private static final int RETRY_NUMBERS = 3;
    private static boolean RETRY_ENABLED = false;

    private Context context;
    private ApiClient24Symbols api;
    /**
     * Counts calls to sendDeviceData on this instance. It returns to 0 when a call finds the
     * limit already reached or when a send succeeds.
     */
    private int retries = 0;

    /**
     * Keeps the context for the notification check, the ANDROID_ID lookup, the tablet check and
     * the user lookup, and creates one ApiClient24Symbols that every attempt of this instance
     * reuses.
     */
    public ServerPetitions(Context context) {
        this.context = context;
        api = new ApiClient24Symbols(context);
    }

    public void sendDeviceData() {
        // With RETRY_NUMBERS at 3, a round that starts from 0 sends at most three requests:
        // failures move retries from 0 to 1 to 2 to 3, and the fourth call sees 3 and sends
        // nothing.
        if (retries < RETRY_NUMBERS) {
            retries++;
            boolean notificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            String deviceModel = android.os.Build.MODEL;
            String deviceHW = android.os.Build.HARDWARE;
            String deviceDevice = android.os.Build.DEVICE;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            int deviceSDK_INT = android.os.Build.VERSION.SDK_INT;
            String deviceSDK_INT_RELEASE = android.os.Build.VERSION.RELEASE;

            Log.e(TAG, "\n" +
                    "Is Tablet: " + Utils.isTableta(context) + "\n" +
                    "Model: " + deviceModel + "\n" +
                    "HW: " + deviceHW + "\n" +
                    "Device: " + deviceDevice + "\n" +
                    "Manufacturer: " + deviceManufacturer + "\n" +
                    "SDK_INT: " + deviceSDK_INT + "\n" +
                    "SDK_Release: " + deviceSDK_INT_RELEASE);

            String object_token = FirebaseInstanceId.getInstance().getId();
            String fcm_token = FirebaseInstanceId.getInstance().getToken();
            // getCreationTime is in milliseconds, and integer division by 1000 turns it into whole
            // seconds, so 5,250 ms becomes 5.
            long fcm_token_creationTime = FirebaseInstanceId.getInstance().getCreationTime() / 1000;
            String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Gives the release name followed by the API level in parentheses, so release 12 with
            // SDK_INT 31 gives "12(31)".
            String device_version = android.os.Build.VERSION.RELEASE + "(" + String.valueOf(Build.VERSION.SDK_INT) + ")";
            // device_model carries the form factor from Utils.isTableta, while the hardware model
            // goes into device_name after the manufacturer and a space.
            String device_model = (Utils.isTableta(context)) ? "TABLET" : "MOBILE";
            String device_name = deviceManufacturer + " " + deviceModel;

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("auth_token", AppApplication.getApplication(context).getMyUser().getAuth_token());
            params.put("object_token", object_token);
            params.put("fcm_token", fcm_token);
            params.put("device_token_lastmodified", String.valueOf(fcm_token_creationTime));
            params.put("udid", udid);
            params.put("device_type", "android");
            params.put("device_model", device_model);
            params.put("device_name", device_name);
            params.put("device_version", device_version);
            params.put("app_version", "5.6.1.2022.08.18(102)");
            params.put("app_identifier", "com.fenteno.androidapp");
            params.put("push_enabled",  String.valueOf(notificationEnabled));

            String url = Constants.getBaseUrl() + "/user/device.json";
            api.getRawDataByUrl(url, params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
                @Override
                public void onFinish(Object object) {
                    if (object != null) {
                        // The raw reply arrives as a String, and ConnectionManager.handleError
                        // parses it into an object whose status decides between success and
                        // another attempt.
                        int status = ConnectionManager.handleError((String) object).getStatus();
                        if (status == 200) {
                            Log.i(TAG, "sendDeviceData DONE");
                            // Clearing the counter gives the next round its full three attempts.
                            retries = 0;
                        } else {
                            Log.w(TAG, "sendDeviceData ERROR status--->" + status);
                            // The retry goes through this same instance, so the counter carries
                            // over and bounds the chain.
                            sendDeviceData();
                        }
                    } else {
                        Log.w(TAG, "sendDeviceData ERROR");
                        sendDeviceData();
                    }
                }
            });
        } else {
            retries = 0;
        }
    }
}
