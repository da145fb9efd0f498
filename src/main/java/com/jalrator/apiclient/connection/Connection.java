package com.jalrator.apiclient.connection;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP layer of the API client, on HttpURLConnection. Both calls block, so callers run them off
 * the main thread (AsyncTask or task queues). They return the response body as text, also for
 * HTTP error statuses, because callers read the JSON "status" of the body
 * (ConnectionManager.handleError) to tell 200 from 201/401/402/403/404/... An error answer whose
 * body is not a JSON object with a "status" comes back as {"status":<HTTP code>}, so a bare 401
 * still logs the user out. Null means nothing arrived: no connection, a timeout or an empty body.
 */
public class Connection {

    public static final String TAG = "Connection";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final String CHARSET = "UTF-8";

    /**
     * GET of url. The context is not needed by the request itself.
     */
    public static String getStringFromUrl(Context context, String url) {
        return request(url, METHOD_GET, null);
    }

    /**
     * Sends params to url. With "POST" (what every caller passes) they go as an
     * application/x-www-form-urlencoded body, keys as given (Rails style such as user[email]);
     * with "GET" they are appended to the query. Entries with a null key or value are left out.
     * A null or empty map sends a POST without parameters.
     */
    public static String getStringFromUrlWithParams(Context context, String url, Map<String, String> params, String method) {
        String query = encodeParams(params);
        if (METHOD_GET.equalsIgnoreCase(method)) {
            if (query.length() > 0) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            return request(url, METHOD_GET, null);
        }
        return request(url, METHOD_POST, query);
    }

    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), CHARSET));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue(), CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encoding not supported: " + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * body null sends no body (GET); otherwise it is POSTed form-encoded, even when empty.
     */
    private static String request(String urlString, String method, String body) {
        if (urlString == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", CHARSET);

            if (body != null) {
                byte[] bytes = body.getBytes(CHARSET);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    out.close();
                }
            }

            int code = conn.getResponseCode();
            InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            String data = in != null ? readStream(in, charsetOf(conn.getContentType())) : null;
            Log.d(TAG, method + " " + urlString + " -> HTTP " + code);

            if (code < 200 || code >= 300) {
                data = withStatus(data, code);
            }
            if (data == null || data.length() == 0) {
                return null;
            }
            return data;
        } catch (IOException e) {
            Log.e(TAG, "Error requesting " + urlString + ": " + e.toString());
        } catch (RuntimeException e) {
            // Malformed URLs or hosts (IllegalArgumentException) count as nothing arrived.
            Log.e(TAG, "Error requesting " + urlString + ": " + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Keeps an error body that already carries the JSON "status"; otherwise answers
     * {"status":code} so callers see the HTTP status.
     */
    private static String withStatus(String data, int code) {
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                if (json.has("status")) {
                    return data;
                }
            } catch (JSONException ignore) {
            }
        }
        try {
            return new JSONObject().put("status", code).toString();
        } catch (JSONException e) {
            return data;
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    String cs = p.substring("charset=".length()).replace("\"", "").trim();
                    if (cs.length() > 0) {
                        return cs;
                    }
                }
            }
        }
        return CHARSET;
    }

    private static String readStream(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            try {
                return buffer.toString(charset);
            } catch (UnsupportedEncodingException e) {
                return buffer.toString(CHARSET);
            }
        } finally {
            in.close();
        }
    }
}
