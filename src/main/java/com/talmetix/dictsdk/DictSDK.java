/*
 * Connects a host app to the separate dictionary application through broadcasts. init checks
 * whether that package is installed and records the answer in DictGlobal.AppExist, which show
 * reads, so init must run before any request. show broadcasts the query and registers a one-shot
 * receiver for the reply; that receiver creates or refreshes the single DictView kept in a static
 * field. A later dismiss, or a reply with no extras, removes the view, and only the newest
 * receiver is kept waiting.
 */
package com.talmetix.dictsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

public class DictSDK {
    private static String TAG = DictSDK.class.getSimpleName();
    /**
     * At most one widget exists across all builders; it is created by the first usable reply and
     * forgotten through removeWidget.
     */
    private static DictView DictWidget = null;
    /**
     * The receiver waiting for the current reply and the context it was registered on; the context
     * is kept because the next request may arrive with a different builder context.
     */
    private static BroadcastReceiver pendingReceiver = null;
    private static Context pendingContext = null;

    public static boolean init(final Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that is
            // what sets AppExist to false.
            context.getPackageManager().getPackageInfo(DictGlobal.dictPackage, PackageManager.GET_ACTIVITIES);
            DictGlobal.AppExist = true;
        } catch (PackageManager.NameNotFoundException e) {
            DictGlobal.AppExist = false;
        }
        if (DictGlobal.AppExist) {
            LOG("Dictionary application installed");
        } else {
            //or show error to make it installed
            LOG("Dictionary application not installed. Install Dictionary application first");
        }
        // The version is only assigned here, so getVersion returns null until init has run.
        DictGlobal.version = "1.4";
        return DictGlobal.AppExist;
    }

    public static boolean init(final Context context, boolean ifDebug) {
        // The flag is global, so it also switches logging in SharedPreferencesUtils.
        DictGlobal.debug = ifDebug;
        return init(context);
    }

    /**
     * The query is lowercased before sending, so "Hello" goes out as "hello"; the reply is handled
     * later on the receiver, not in this call, and without the dictionary app this only logs.
     */
    static void show(final DictViewBuilder dictViewBuilder) {
        if (DictGlobal.AppExist) {
            //Make search request to dictionary
            dictViewBuilder.context.sendBroadcast(new Intent(DictGlobal.searchAction)
                    .setPackage(DictGlobal.dictPackage)
                    .putExtra("query", dictViewBuilder.searchText.toLowerCase())
                    .putExtra("search_lang", dictViewBuilder.searchLang));
            LOG("Sended request to Dictionary application with query=" + dictViewBuilder.searchText.toLowerCase() + " lang=" + dictViewBuilder.searchLang);
            //register receiver to listen an response, replacing any receiver still waiting
            if (pendingReceiver != null) {
                // Unregistering a receiver that is no longer registered throws
                // IllegalArgumentException; it is ignored so the new request still goes ahead.
                try {
                    pendingContext.unregisterReceiver(pendingReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
            pendingContext = dictViewBuilder.context;
            dictViewBuilder.context.registerReceiver(pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LOG("Recieved response from Dictionary application with result=" + (intent.getExtras() != null ? intent.getExtras().getString("response") : null));
                    if (intent.getExtras() != null) { // if everything is ok
                        // Any "response" value other than "error" counts as a found word.
                        if (!intent.getExtras().getString("response").equals("error")) {
                            //if found the data, show it in the widget view
                            if (DictWidget != null) {
                                DictWidget.updateWidget(dictViewBuilder, intent, null);
                            } else {
                                DictWidget = new DictView(dictViewBuilder, intent, null);
                            }
                            LOG("Widget view creating");
                        } else { //if not found, show the blank widget with error
                            LOG(intent.getExtras().getString("exception"));
                            // An error reply without an "exception" extra leaves the screen as it
                            // is and only unregisters the receiver.
                            if (intent.getExtras().getString("exception") != null) {
                                //show view with blank fields and an error message
                                if (DictWidget != null) {
                                    DictWidget.updateWidget(dictViewBuilder, intent, intent.getExtras().getString("exception"));
                                } else {
                                    DictWidget = new DictView(dictViewBuilder, intent, intent.getExtras().getString("exception"));
                                }
                                LOG("Blank widget view creating in language " + intent.getExtras().getString("search_lang"));
                            }
                        }
                    } else { //if something goes wrong, remove all views
                        // A reply with no extras at all tears the widget down.
                        if (DictWidget != null) DictWidget.forceRemove();
                    }
                    // Unregistering here makes each receiver handle exactly one reply.
                    context.unregisterReceiver(this);
                    // The static fields are cleared only while they still point at this receiver,
                    // so a receiver registered by a newer request stays tracked.
                    if (pendingReceiver == this) {
                        pendingReceiver = null;
                        pendingContext = null;
                    }
                }
            }, new IntentFilter(DictGlobal.resultAction));
        } else { // if no dictionary, show error
            LOG("No dictionary application installed");
        }
    }

    /**
     * Called by DictView.forceRemove after the container is emptied, so the next reply builds a
     * new DictView instead of updating a detached one.
     */
    static void removeWidget() {
        if (DictWidget != null) {
            DictWidget = null;
        }
    }

    private static void LOG(String text) {
        if (DictGlobal.debug) Log.e(TAG, text);
    }

    /**
     * Re-sends the current widget's query through the builder it last used, so the refreshed
     * language lists arrive as a new reply.
     */
    static void needUpdate() {
        // if user update, add or remove some available languages,
        // update widget view
        LOG("Update widget init");
        if (DictWidget != null) {
            DictSDK.show(DictSDK.DictWidget.mBuilder);
        }
    }

    /**
     * Empties the container and clears the shared widget through forceRemove; does nothing when no
     * widget exists.
     */
    public static void dismiss(DictViewBuilder dictViewBuilder) {
        if (DictWidget != null) {
            DictWidget.forceRemove();
        }
    }

    public static String getVersion() {
        return DictGlobal.version;
    }

    /**
     * Returns the value cached by the last init, which is false before init has run.
     */
    public static Boolean dictAppInstalled() {
        return DictGlobal.AppExist;
    }

}
