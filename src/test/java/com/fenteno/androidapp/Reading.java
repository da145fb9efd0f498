/*
 * Gets a book the way the app does: it requests the edition detail through ApiClient24Symbols and
 * polls the main looper until the answer arrives. It also waits for a showing dialog and reads its
 * title view.
 */
package com.fenteno.androidapp;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;

import android.app.Dialog;
import android.widget.TextView;

import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.error.SymbolsError;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Books as the app gets them (the edition detail through its own API client), and the text of
 * the latest dialog. Seed books: 1 free, 2 premium only, 5 exchange, 6 adult.
 */
public final class Reading {

    public static final int FREE = 1, PREMIUM = 2, EXCHANGE = 5, ADULT = 6;

    private Reading() {}

    /**
     * The URL uses the current base URL and the signed-in user's token, so a user must be signed
     * in. Only a server answer whose first item is an Edition sets the result; an error or any
     * other answer leaves it null, and waitUntil fails after 15 seconds.
     */
    public static Book book(int id) {
        Book[] book = new Book[1];
        new ApiClient24Symbols(app()).getListaEditionByUrl(Constants.getBaseUrl() + "/edition/" + id + "/detail.json?auth_token="
                + app().getMyUser().getAuth_token(), new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> list) {
            }

            @Override
            public void onServerFinish(List<?> list) {
                if (list != null && !list.isEmpty() && list.get(0) instanceof Edition) {
                    book[0] = ((Edition) list.get(0)).getBook();
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
            }
        });
        waitUntil(() -> book[0] != null);
        return book[0];
    }

    /** The latest dialog, once one is showing. */
    public static Dialog dialog() {
        // isShowing is checked as well, so a dialog that was shown and closed earlier does not
        // count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    public static String title(Dialog d) {
        // Works only for dialogs whose layout has a TextView with id textTitle.
        return ((TextView) d.findViewById(R.id.textTitle)).getText().toString();
    }
}
