/*
 * Handles the widget's sync broadcast. On WIDGET_UPDATE_ACTION it builds a fresh stack layout,
 * checks the stored login and requests page 1 of the releases listing. When the local database or
 * the server answers with data, the layout is pushed to every widget instance and each stack is
 * told to reload its items; failures show a toast. The context from onReceive is kept in a field
 * because the asynchronous callbacks use it after onReceive returns.
 */
package com.fenteno.androidapp.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Releases;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class WidgetIntentReceiver extends BroadcastReceiver {

    /**
     * Overwritten on each broadcast, so the callbacks always use the context of the most recent
     * onReceive.
     */
    private Context context;
    Target target;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // Any other action is ignored.
        if (intent.getAction().equals( WidgetUtils.WIDGET_UPDATE_ACTION )) {
            updateWidget(context);
        }
    }

    private void updateWidget(Context context) {
        // Built fresh for each broadcast and handed to loadData, whose callbacks push it to the
        // widgets.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_stackview);

        loadData(updateViews);
    }

    /**
     * Returns without a request or a toast when isUserLogged reports zero or less; it always asks
     * for "/releases.json" page 1, whatever IS_RELEASES holds.
     */
    private void loadData(final RemoteViews remoteViews) {

        ApiClient24Symbols client = null;
        User user = null;

        DatabaseHandler dbHandler = new DatabaseHandler(context);
        int status = dbHandler.isUserLogged();
        if(status > 0) {
            user = dbHandler.getUserDetails();
            client = new ApiClient24Symbols(context);
        }else return;

        if(client != null && user != null) {

            client.getListaReleasesByUrl(Constants.getBaseUrl() + "/releases.json?auth_token=" +
                    user.getAuth_token() + "&page=1",

                    new ApiClient24Symbols.ApiClient24SymbolsListener() {

                        // Only whether checkLista accepts the result decides the push; the books
                        // in it are not read here.
                        @Override
                        public void onDatabaseFinish(List<?> lista) {

                            if (Utils.checkLista(lista)) {

                                // The layout is applied first and the stack notified second, so
                                // the factory's rows are re-read after the layout is in place.
                                WidgetProvider.pushWidgetUpdateAndNotify(context.getApplicationContext(), remoteViews );

                            } else {
                                ToastManager.showConnectionErrorSuperToast(context);
                            }
                        }

                        @Override
                        public void onServerFinish(List<?> lista) {

                            if (Utils.checkLista(lista)) {

                                // A Boolean first element means nothing is pushed.
                                if (!(lista.get(0) instanceof Boolean)) {

                                    WidgetProvider.pushWidgetUpdateAndNotify(context.getApplicationContext(), remoteViews );
                                }

                            } else {
                                ToastManager.showConnectionErrorSuperToast(context);
                            }
                        }

                        @Override
                        public void onServerError(SymbolsError error) {

                            // An empty message gives the generic connection toast; otherwise the
                            // server's message is shown.
                            if (StringUtils.isEmpty(error.getMessage())) {
                                ToastManager.showConnectionErrorSuperToast(context);
                            } else {
                                ToastManager.showErrorMessageServerSuperToast(context, error);
                            }
                        }
                    });
        }
    }

    private void setDataReleases(List<?> lista, final RemoteViews remoteViews){
        Releases result = (Releases)lista.get(0);

        final List<Book> books = result.getBooks();
        remoteViews.setTextViewText(R.id.title, books.get(0).getTitle());
        remoteViews.setTextViewText(R.id.desc, books.get(0).getDescription() );

        int h = 180 * books.get(0).getCover().getHeight() / books.get(0).getCover().getWidth();



        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                remoteViews.setImageViewBitmap(R.id.cover, bitmap);

                Palette.generateAsync(bitmap, 8, new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {

                        int color = palette.getVibrantColor(0);
                        remoteViews.setInt(R.id.parent, "setBackgroundColor", color);

                        remoteViews.setOnClickPendingIntent(R.id.sync_button, WidgetProvider.buildButtonPendingIntent(context));

                        WidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
                    }
                });

                remoteViews.setOnClickPendingIntent(R.id.sync_button, WidgetProvider.buildButtonPendingIntent(context));

                WidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };

        if(AppApplication.getApplication(context).getMyUser().isUserAdult()){
            Picasso.with(context).load(books.get(0).getCover().getList()).resize(180, h).into(target);

        }else{

            if(books.get(0).isAdult_content()){

                Picasso.with(context).load(books.get(0).getCover().getList()).resize(180, h).transform(new BlurTransformPicasso(context)).into(target);

            }else{
                Picasso.with(context).load(books.get(0).getCover().getList()).resize(180, h).into(target);
            }
        }

        remoteViews.setOnClickPendingIntent(R.id.sync_button, WidgetProvider.buildButtonPendingIntent(context));
        WidgetProvider.pushWidgetUpdate(context.getApplicationContext(),remoteViews);

    }


}
