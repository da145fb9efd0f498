/*
 * Checks the app's content provider under its authority. It serves a file inside a resources
 * folder of the files directory, with its MIME type. It refuses with FileNotFoundException a data
 * file beside that folder, paths climbing out by a plain or encoded "..", a symbolic link pointing
 * outside and a missing file. It refuses writing with SecurityException.
 */
package com.fenteno.androidapp.database;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Downloaded resources are served by content URI; nothing outside a resources folder is. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesProviderTest {

    private static final String BASE = "content://com.fenteno.androidapp/";

    @Test
    public void servesFilesOfAResourcesFolderAndRefusesAnyOther() throws Exception {
        File files = app().getFilesDir();
        File css = new File(files, "7_1_book_resources_24symbols/css/style.css");
        css.getParentFile().mkdirs();
        Files.write(css.toPath(), "p { color: red; }".getBytes(StandardCharsets.UTF_8));
        // This file sits in the same files directory as the folder, but outside it, so it must not
        // be served.
        Files.write(new File(files, "7_1_24symbols.txt").toPath(), "{\"book\":{}}".getBytes(StandardCharsets.UTF_8));
        File outside = new File(files.getParentFile(), "outside.css");
        Files.write(outside.toPath(), "outside".getBytes(StandardCharsets.UTF_8));
        // The link sits inside the served folder but leads out of the files directory; it is
        // refused because of where it points.
        Files.createSymbolicLink(new File(files, "7_1_book_resources_24symbols/css/link.css").toPath(), outside.toPath());
        ContentResolver resolver = app().getContentResolver();

        Uri uri = Uri.parse(BASE + "7_1_book_resources_24symbols/css/style.css");
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("p { color: red; }", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/css", resolver.getType(uri));

        for (String refused : new String[]{"7_1_24symbols.txt", "7_1_book_resources_24symbols/../7_1_24symbols.txt",
                "7_1_book_resources_24symbols/..%2F7_1_24symbols.txt", "7_1_book_resources_24symbols/css/link.css",
                "7_1_book_resources_24symbols/css/missing.css"}) {
            // The refused path is the assertion message, so a failure names the case that was
            // served.
            assertThrows(refused, FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(BASE + refused)));
        }
        assertThrows(SecurityException.class, () -> resolver.openOutputStream(uri));
    }
}
