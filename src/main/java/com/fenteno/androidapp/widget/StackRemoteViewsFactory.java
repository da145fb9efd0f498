/*
 * Feeds a home-screen stack widget with book rows fetched for the logged-in user. onCreate starts
 * an asynchronous request, and its callback swaps in the returned book list and asks every widget
 * instance to refresh. The platform then calls getCount and getViewAt, which rebuild rows from
 * that list. Whether the request targets the releases or the free listing depends on the static
 * IS_RELEASES flag, which the configuration screen sets before it rebuilds widgets. Each row shows
 * a title, a description and a synchronously loaded cover, takes its background color from the
 * cover, and carries a fill-in intent with the book id.
 */
package com.fenteno.androidapp.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.palette.graphics.Palette;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.LibraryBooks;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Used when IS_RELEASES is false; with ".json" and the query added, the URL becomes base +
     * "/releases/free.json?auth_token=<token>&page=1".
     */
    private static final String           FREE_PATH    = "/releases/free";
    private static final String           RELEASES_PATH = "/releases";

    /**
     * Starts empty, so getCount returns 0 until a loadData callback assigns a new list; the
     * callbacks replace the list rather than add to it.
     */
    private List<Book> books = new ArrayList<>();
    private Context mContext;
    private int               mAppWidgetId;
    /**
     * Process-wide switch shared by all widget instances and written by WidgetConfigActivity; it
     * is read only when loadData builds the URL, so a change takes effect the next time onCreate
     * runs.
     */
    public static boolean IS_RELEASES = true;
    private Handler handler;

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        handler =  new Handler(Looper.getMainLooper());
    }

    /**
     * Loading starts here and nowhere else, so rows stay empty until the database or server
     * callback arrives.
     */
    public void onCreate() {
        loadData();
    }

    /**
     * Data is pushed by the loadData callbacks instead of pulled here, so the reload triggered by
     * pushWidgetNotifyDataChanged just re-reads the books field those callbacks already replaced.
     */
    public void onDataSetChanged() {
        // NOOP
    }

    public void onDestroy() {
        books.clear();
    }

    public int getCount() {
        return books.size();
    }

    /**
     * Positions at or past the list size still get a row, with only the cover click wired and the
     * layout's default text and image.
     */
    public RemoteViews getViewAt(int position){

        final RemoteViews row = new RemoteViews(mContext.getPackageName(),R.layout.widget_layout_item);

        // Tapping the cover sends the WIDGET_UPDATE_ACTION broadcast that WidgetIntentReceiver
        // handles; it does not open the book.
        row.setOnClickPendingIntent(R.id.cover, WidgetProvider.buildButtonPendingIntent(mContext));

        // The field is read once, so the size check and get use the same list even if a callback
        // assigns a new one in between.
        final List<Book> current = books;
        if (current.size() > 0 && position < current.size() ) {

            Book book = current.get(position);
            row.setTextViewText(R.id.title, book.getTitle());
            row.setTextViewText(R.id.desc, book.getDescription() );

            // Blocks this call until the cover is loaded or fails.
            setImageUIL(book, row);

            // The fill-in intent is merged into the MainActivity template set by
            // WidgetProvider.openAppOnClick, so the launched activity receives this book's id
            // under "DEEP_LINKING".
            Bundle extras = new Bundle();
            extras.putInt("DEEP_LINKING", book.getId());
            Intent fillInIntent = new Intent();
            fillInIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            fillInIntent.putExtras(extras);
            row.setOnClickFillInIntent(R.id.stackwidget_item, fillInIntent);
        }
        return row;
    }

    /**
     * Returning null keeps the platform's default loading view.
     */
    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The position doubles as the item id.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns without touching books when isUserLogged reports zero or less, which leaves the
     * widget with no rows; only page 1 is requested, so at most the first page of books is shown.
     */
    private void loadData() {

        final DatabaseHandler dbHandler = new DatabaseHandler(mContext);

            ApiClient24Symbols client = null;
            User user = null;

            int status = dbHandler.isUserLogged();
            if (status > 0) {
                user = dbHandler.getUserDetails();
                client = new ApiClient24Symbols(mContext);
            } else return;

            if (client != null && user != null) {

                // With IS_RELEASES true the request goes to base +
                // "/releases.json?auth_token=<token>&page=1".
                String maintPath = IS_RELEASES ? RELEASES_PATH : FREE_PATH;

                client.getListaLibraryBooksByUrl(Constants.getBaseUrl() + maintPath + ".json?auth_token=" + user.getAuth_token() + "&page=1",
                        new ApiClient24Symbols.ApiClient24SymbolsListener() {

                    // Cached result: the first element is cast to LibraryBooks, its books replace
                    // the list, and every widget's stack is told to reload; an empty result shows
                    // the connection-error toast.
                    @Override
                    public void onDatabaseFinish(List<?> lista) {

                        if (Utils.checkLista(lista)) {
                            LibraryBooks releases = (LibraryBooks) lista.get(0);
                            StackRemoteViewsFactory.this.books = releases.getBooks();
                            WidgetProvider.pushWidgetNotifyDataChanged(mContext.getApplicationContext());

                        } else {
                            ToastManager.showConnectionErrorSuperToast(mContext);
                        }
                    }

                    // Server result: a Boolean first element is ignored and the previous list is
                    // kept; otherwise the list is handled the same way as the cached result.
                    @Override
                    public void onServerFinish(List<?> lista) {

                        if (Utils.checkLista(lista)) {
                            if (!(lista.get(0) instanceof Boolean)) {
                                LibraryBooks releases = (LibraryBooks) lista.get(0);
                                StackRemoteViewsFactory.this.books = releases.getBooks();
                                WidgetProvider.pushWidgetNotifyDataChanged(mContext.getApplicationContext());
                            }

                        } else {
                            ToastManager.showConnectionErrorSuperToast(mContext);
                        }
                    }

                    // An error without a message gets the generic connection toast; otherwise the
                    // server's message is shown.
                    @Override
                    public void onServerError(SymbolsError error) {

                        if (StringUtils.isEmpty(error.getMessage())) {
                            ToastManager.showConnectionErrorSuperToast(mContext);
                        } else {
                            ToastManager.showErrorMessageServerSuperToast(mContext, error);
                        }
                    }
                });
            }
    }

    private void setImagePicasso(Book book, RemoteViews row){

        Bitmap bitmap;
        int h = 180 * book.getCover().getHeight() / book.getCover().getWidth();

        try {

            if(AppApplication.getApplication(mContext).getMyUser().isUserAdult()){

                bitmap = Picasso.with(mContext).load(book.getCover().getList()).resize(180, h).get();
                row.setImageViewBitmap(R.id.cover,bitmap);

                int color = Palette.generate(bitmap, 8).getVibrantColor(0);
                row.setInt(R.id.parent, "setBackgroundColor", color);

            }else{

                if(book.isAdult_content()){
                    bitmap = Picasso.with(mContext).load(book.getCover().getList()).resize(180, h).transform(new BlurTransformPicasso(mContext)).get();
                    row.setImageViewBitmap(R.id.cover,bitmap);

                    int color = Palette.generate(bitmap, 8).getVibrantColor(0);
                    row.setInt(R.id.parent, "setBackgroundColor", color);
                }else{

                    bitmap = Picasso.with(mContext).load(book.getCover().getList()).resize(180, h).get();
                    row.setImageViewBitmap(R.id.cover,bitmap);

                    int color = Palette.generate(bitmap, 8).getVibrantColor(0);
                    row.setInt(R.id.parent, "setBackgroundColor", color);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    Target target;

    /**
     * loadImageSync returns only after the load finishes, so the bitmap is set before getViewAt
     * hands back the row.
     */
    private void setImageUIL(final Book book, final RemoteViews row){

        // Requests bg_intro_phones_4 for an empty or failed URI, and caching in memory and on disk
        // so later getViewAt calls for the same cover skip the network; RGB_565 uses 2 bytes per
        // pixel instead of 4.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.drawable.ic_popup_sync)
                .showImageForEmptyUri(R.drawable.bg_intro_phones_4)
                .showImageOnFail(R.drawable.bg_intro_phones_4)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(book.getCover().getList(),options);

        row.setImageViewBitmap(R.id.cover, bitmap);

        // A null bitmap leaves the layout's background. Palette extracts up to 8 colors, and
        // getVibrantColor returns 0, a fully transparent color, when no vibrant swatch is found.
        if(bitmap != null) {
            int color = Palette.generate(bitmap, 8).getVibrantColor(0);
            row.setInt(R.id.parent, "setBackgroundColor", color);
        }

    }
}
