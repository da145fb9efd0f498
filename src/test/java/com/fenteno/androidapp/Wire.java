package com.fenteno.androidapp;

import com.fenteno.androidapp.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * A loopback pass-through in front of the replacement backend that notes every request the app
 * sends (method, path, query and form fields), so the reading and purchase tests can tell what was
 * sent and in which order. Answers come unchanged from the backend.
 */
public final class Wire {

    /** One request as the backend received it; path without the /api/v4 prefix. */
    public static final class Call {
        public final String method, path;
        public final Map<String, String> params;
        /** The backend's answer body, once it has come. */
        public volatile String reply;

        Call(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        public String p(String key) {
            return params.get(key);
        }
    }

    private static Wire instance;
    private final HttpServer http;
    private final List<Call> calls = new ArrayList<>();
    private volatile String backend;

    private Wire() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "wire");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = new LinkedHashMap<>();
            parse(query, params);
            if (body.length > 0 && (type == null || type.contains("form"))) {
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
            Call call = new Call(ex.getRequestMethod(), path.replaceFirst("^/api/v4", ""), params);
            synchronized (calls) {
                calls.add(call);
            }
            URL target = new URL(backend + path + (query == null ? "" : "?" + query));
            HttpURLConnection c = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(ex.getRequestMethod());
            if (type != null) {
                c.setRequestProperty("Content-Type", type);
            }
            if (body.length > 0) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] reply = in == null ? new byte[0] : in.readAllBytes();
            call.reply = new String(reply, StandardCharsets.UTF_8);
            String replyType = c.getContentType();
            if (replyType != null) {
                ex.getResponseHeaders().set("Content-Type", replyType);
            }
            ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                ex.getResponseBody().write(reply);
            }
            ex.close();
        });
        http.start();
    }

    /** Puts the pass-through in front of the backend for this test and forgets earlier requests. */
    public static synchronized Wire attach() {
        try {
            if (instance == null) {
                instance = new Wire();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance.backend = AppTestSupport.server().getUrl();
        Constants.setUrlHost("http://127.0.0.1:" + instance.http.getAddress().getPort());
        instance.clear();
        return instance;
    }

    public void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** Requests whose path contains the given text, in the order they arrived. */
    public List<Call> calls(String pathPart) {
        synchronized (calls) {
            return calls.stream().filter(c -> c.path.contains(pathPart)).collect(Collectors.toList());
        }
    }

    /** Paths of all requests whose path contains the given text, in order. */
    public List<String> paths(String pathPart) {
        return calls(pathPart).stream().map(c -> c.path).collect(Collectors.toList());
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
