package com.fenteno.androidapp.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Read-only provider for the resources of downloaded books. The server writes the images, CSS and
 * fonts of an offline chapter as content://com.fenteno.androidapp/&lt;resdir&gt;/&lt;path in the tar&gt;
 * (Constants.CONTENT_PROVIDER_RESOURCES_BASE), and DownloadResourcesManager unpacks the tar into
 * getFilesDir()/&lt;resdir&gt;/. This provider maps such a URI back to that file and opens it for
 * reading. Only files inside a resources directory are served; anything else is refused.
 */
public class ResourcesProvider extends ContentProvider {

    private static final String TAG = "ResourcesProvider";

    public static final String AUTHORITY = "com.fenteno.androidapp";

    /**
     * Ending of every resources directory name (InternalStorage.RESOURCES_EXTENSION).
     */
    private static final String RESOURCES_EXTENSION = "_book_resources_24symbols";

    private static final String DEFAULT_TYPE = "application/octet-stream";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mode != null && !mode.equals("r")) {
            throw new SecurityException("Read-only provider, mode refused: " + mode);
        }
        File file = getFile(uri);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("No resource for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null || name.lastIndexOf('.') < 0) {
            return DEFAULT_TYPE;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        // The WebView needs these exact types (a stylesheet of another type is ignored)
        switch (ext) {
            case "css":
                return "text/css";
            case "htm":
            case "html":
                return "text/html";
            case "xhtml":
                return "application/xhtml+xml";
            case "svg":
                return "image/svg+xml";
            case "otf":
                return "font/otf";
            case "ttf":
                return "font/ttf";
            case "woff":
                return "font/woff";
            default:
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                return type != null ? type : DEFAULT_TYPE;
        }
    }

    /**
     * Resolves the URI path against the files directory. Returns null when a segment is empty,
     * "." or "..", when the first segment is not a resources directory, or when the canonical file
     * is not inside the files directory (e.g. through a link).
     */
    private File getFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (getContext() == null || segments.size() < 2 || !segments.get(0).endsWith(RESOURCES_EXTENSION)) {
            Log.w(TAG, "Refused: " + uri);
            return null;
        }
        File base = getContext().getFilesDir();
        File file = base;
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0 || segment.indexOf('\0') >= 0) {
                Log.w(TAG, "Refused: " + uri);
                return null;
            }
            file = new File(file, segment);
        }
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                Log.w(TAG, "Refused, outside files dir: " + uri);
                return null;
            }
        } catch (IOException e) {
            Log.w(TAG, "Refused: " + uri + " " + e.getMessage());
            return null;
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
