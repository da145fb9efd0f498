/*
 * Builds and refreshes the stack widget. For each instance it sets a sync button, a placeholder
 * cover, a remote adapter backed by StackWidgetService, and a MainActivity click template that
 * each row's fill-in intent completes. Static helpers let other classes rebuild widgets, build the
 * sync broadcast, replace the layout on all instances and ask every stack to reload its items.
 */
package com.fenteno.androidapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.UserManager;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * The system callback delegates to the static overload, so WidgetConfigActivity can rebuild
     * widgets without an AppWidgetManager.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[ ] appWidgetIds) {
        onUpdate(context, appWidgetIds);
    }

    public static void onUpdate(final Context context, final int[ ] appWidgetIds) {
        // An empty id array does nothing.
        for (int index = 0; index < appWidgetIds.length; index++) {

            final int appWidgetId = appWidgetIds[index];

            final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_stackview);

            updateViews.setOnClickPendingIntent(R.id.sync_button, buildButtonPendingIntent(context));

            // Placeholder shown until the stack's own rows load their covers.
            updateViews.setImageViewResource(R.id.cover, R.drawable.bg_intro_phones_4);

            final Intent intentAdapter = new Intent(context, StackWidgetService.class);
            intentAdapter.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
            // Unique data per widget so each one gets its own adapter
            intentAdapter.setData( Uri.parse( intentAdapter.toUri( Intent.URI_INTENT_SCHEME ) ) );
            updateViews.setRemoteAdapter(R.id.stackWidgetView, intentAdapter);

            openAppOnClick(context, updateViews);

            AppWidgetManager.getInstance( context ).updateAppWidget( appWidgetId, updateViews );
        }
    }

    public static void openAppOnClick(final Context context, final RemoteViews updateViews) {

        // The template carries no extras; each row's fill-in intent adds DEEP_LINKING when that
        // item is tapped.
        final PendingIntent intentTemplate = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0 );

        updateViews.setPendingIntentTemplate( R.id.stackWidgetView, intentTemplate );
    }

    public static PendingIntent buildButtonPendingIntent(final Context context) {

        final Intent intentMain = new Intent();
        intentMain.setAction(WidgetUtils.WIDGET_UPDATE_ACTION);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent,
        // so all sync buttons and covers share it.
        return PendingIntent.getBroadcast(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildButtonPendingIntentSignIn(final Context context) {

        // A logged-out user gets a button that opens MainActivity to sign in; a logged-in user
        // gets the sync broadcast.
        if(!UserManager.isUserLoggedIn(context)){
            final Intent intentMain = new Intent(context,MainActivity.class);
            return PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return buildButtonPendingIntent(context);
    }

    /**
     * The layout is replaced before the stacks are notified, so the reloaded rows land in the new
     * layout.
     */
    public static void pushWidgetUpdateAndNotify(final Context context, final RemoteViews updateViews) {
        pushWidgetUpdate(context, updateViews);
        pushWidgetNotifyDataChanged(context);
    }

    /**
     * Updating by ComponentName applies the views to every instance of this provider.
     */
    public static void pushWidgetUpdate(final Context context, final RemoteViews updateViews) {

        final ComponentName componentName = new ComponentName( context, WidgetProvider.class );

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );

        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, WidgetProvider.class ) );

        for (int appWidgetId : appWidgetIds) {

            appWidgetManager.updateAppWidget( componentName, updateViews );
        }
    }

    public static void pushWidgetNotifyDataChanged(final Context context) {

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );

        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

        // Makes each instance's factory run onDataSetChanged, after which getCount and getViewAt
        // are called again.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stackWidgetView);
    }
}
