package com.fenteno.androidapp;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.fenteno.androidapp.activities.LoginActivity;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.error.SymbolsError;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the detail and social tests share: asking the backend what it stored (plain HTTP on
 * loopback with the signed-in user's token), a book list got as the app's lists get it, and what
 * the user sees.
 */
public final class Probe {

    private Probe() {}

    /**
     * Signs in through LoginActivity as AppTestSupport.signIn does, but only once the screen is
     * usable: LoginActivity wires its buttons after the onboarding texts have answered.
     */
    public static void signInAs(String email, String password) {
        AppTestSupport.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.btnLogin);
        waitUntil(button::hasOnClickListeners);
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        button.performClick();
        waitUntil(() -> app().getMyUser() != null && email.equals(app().getMyUser().getEmail())
                && app().getMyUser().getAuth_token() != null);
    }

    public static void signInAna() {
        signInAs(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD);
    }

    /** A new account (no birthday, no shelves, nobody followed). */
    public static void signInNew(String name) {
        signInAs(name + System.nanoTime() + "@example.org", name + "-secret");
    }

    static String token() {
        return "auth_token=" + app().getMyUser().getAuth_token();
    }

    /** The backend's answer to GET {base}{path} for the signed-in user. */
    public static String get(String path) {
        return http("GET", Constants.getBaseUrl() + path + (path.contains("?") ? "&" : "?") + token(), null);
    }

    /** The backend's answer to POST {base}{path} with a form body, for the signed-in user. */
    public static String post(String path, String form) {
        return http("POST", Constants.getBaseUrl() + path, token() + "&" + form);
    }

    public static String http(String method, String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A page of books through the app's own API client, as the app's lists get them. */
    public static List<Book> books(String path) {
        AtomicReference<List<Book>> out = new AtomicReference<>();
        new ApiClient24Symbols(app()).getListaLibraryBooksByUrl(Constants.getBaseUrl() + path + "&" + token(),
                new ApiClient24Symbols.ApiClient24SymbolsListener() {
                    @Override public void onServerFinish(List<?> data) {
                        out.set(new ArrayList<>(((LibraryBooks) data.get(0)).getBooks()));
                    }
                    @Override public void onDatabaseFinish(List<?> data) { }
                    @Override public void onServerError(SymbolsError error) { }
                });
        waitUntil(() -> out.get() != null);
        return out.get();
    }

    /** The signed-in user's "Library" from the menu, once the shelves list is filled or found empty. */
    public static MainActivity openLibrary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layoutBiblio).performClick();
        waitUntil(() -> {
            ListView shelves = main.findViewById(R.id.listLib);
            return shelves != null && (shelves.getChildCount() > 1 || main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        });
        return main;
    }

    /** The next activity the app started of the given class, skipping earlier ones (e.g. the sign-in's). */
    public static Intent started(Class<?> type) {
        for (Intent i; (i = Shadows.shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** Builds and shows the next started activity of the given class. */
    public static <T extends Activity> T startNext(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** The item view at a position of a list, laid out. */
    public static View item(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 360, 1400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : AppTestSupport.texts(d.getWindow().getDecorView());
    }

    public static String screen(Activity a) {
        return AppTestSupport.texts(a.getWindow().getDecorView());
    }

    /** Whether the activity shows the note with that string (notes are upper-cased). */
    public static boolean notes(Activity a, int string) {
        return screen(a).contains(a.getString(string).toUpperCase());
    }

    /** The first visible view under root whose text is exactly text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
