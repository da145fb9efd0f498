/*
 * Tests ApiClient24Symbols against the backend through a Relay, and also defines Relay and Got,
 * which other test classes use. Relay is a loopback HttpServer: it records each request's method,
 * path and merged query and body parameters, then forwards the request to the backend unless down
 * is set; it can also hold a matching path until stop and rewrite answer bodies. Got collects
 * listener callbacks and is done once the server answers or errs. The tests cover typed parsing of
 * the sign-in POST and a languages GET, error replies and the 401 logout broadcast, the sync
 * queue's backlog handling, and the response cache with cache_hash.
 */
package com.jalrator.apiclient.controller;

import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.utils.Constants;
import com.jalrator.apiclient.database.DataBaseHandler;
import com.jalrator.apiclient.model.Languages;
import com.jalrator.apiclient.model.Libraries;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * The API client, its persistent sync queue and its response cache, against
 * the replacement backend seen through a recording relay.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClient24SymbolsTest {

    /** A loopback relay before the backend: records requests; can answer 503 (down), hold some, or edit answers. */
    public static final class Relay {
        /**
         * params merges query and form body; on a repeated key the body value wins, because the
         * body is parsed second and HashMap.put overwrites.
         */
        public record Req(String method, String path, Map<String, String> params) {
        }

        /**
         * Handler threads add to the list while the test thread reads it, so a copy-on-write list
         * is used.
         */
        public final List<Req> requests = new CopyOnWriteArrayList<>();
        /**
         * Set on the test thread and read on handler threads, hence volatile.
         */
        public volatile boolean down;
        public volatile String holdPath;
        /**
         * A one-shot latch: after stop counts it down, every held request and any later match
         * passes straight through.
         */
        public final CountDownLatch hold = new CountDownLatch(1);
        public volatile UnaryOperator<String> edit;
        private final HttpServer http;
        private final String target;

        public Relay(String target) {
            this.target = target;
            try {
                // Port 0 lets the system choose a free port, which url() reads back.
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // A thread pool lets a request held on the latch wait without blocking the others;
            // HttpServer's default executor handles exchanges one at a time.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", this::handle);
            http.start();
        }

        /** Starts the backend, puts a relay in front of it and points the app at the relay. */
        public static Relay start() {
            Relay relay = new Relay(AppTestSupport.server().getUrl());
            Constants.setUrlHost(relay.url());
            return relay;
        }

        public String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        public void stop() {
            // Releases held handlers before the server stops, so their threads are not left
            // waiting.
            hold.countDown();
            http.stop(0);
        }

        public List<Req> to(String pathPart) {
            // Matches a substring, so "/event/" selects both /api/v4/event/view/4 and
            // /api/v4/event/read/4.
            return requests.stream().filter(r -> r.path().contains(pathPart)).collect(Collectors.toList());
        }

        private void handle(HttpExchange ex) throws IOException {
            // down is read on arrival, so a request that came in while down is still refused even
            // if down is cleared during a hold.
            boolean refuse = down;
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            parse(new String(body, StandardCharsets.UTF_8), params);
            // Recorded before any hold or refusal, so refused and held requests also appear in
            // requests.
            requests.add(new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), params));
            if (holdPath != null && ex.getRequestURI().getPath().contains(holdPath)) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (refuse) {
                ex.sendResponseHeaders(503, -1);
                ex.close();
                return;
            }
            // Appends the raw path and query to the backend address; NO_PROXY keeps system proxy
            // settings from rerouting the loopback call.
            HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(ex.getRequestMethod());
            // A body is forwarded only when there is one, with its Content-Type, so the backend
            // can parse form fields.
            if (body.length > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            byte[] answer;
            // For codes of 400 and above the body comes from the error stream, which can be null;
            // that case becomes an empty answer.
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                answer = in == null ? new byte[0] : in.readAllBytes();
            }
            // A local copy of the volatile field, so the null check and the call see the same
            // editor.
            UnaryOperator<String> e = edit;
            if (e != null) {
                answer = e.apply(new String(answer, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", c.getContentType());
            // In HttpServer, a length of -1 means no body, whereas 0 would mean chunked output.
            ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        }

        /**
         * A pair without '=' maps to "", and both sides are URL-decoded: "a=1&b&c=x+y" gives a→1,
         * b→"" and c→"x y".
         */
        private static void parse(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** What a list call answered: cache and server lists in order, or the error. */
    public static final class Got implements ApiClient24Symbols.ApiClient24SymbolsListener {
        /**
         * Each callback appends, so a call answered first from cache and then by the server leaves
         * one entry in each list.
         */
        public final List<List<?>> fromDb = new ArrayList<>();
        public final List<List<?>> fromServer = new ArrayList<>();
        public SymbolsError error;

        @Override
        public void onServerFinish(List<?> data) {
            fromServer.add(data);
        }

        @Override
        public void onDatabaseFinish(List<?> data) {
            fromDb.add(data);
        }

        @Override
        public void onServerError(SymbolsError e) {
            error = e;
        }

        /**
         * The cache answer does not count as done, because it comes before the server's.
         */
        public boolean done() {
            return !fromServer.isEmpty() || error != null;
        }

        /** The first model the server answered, once it has. */
        public Object first() {
            waitUntil(this::done);
            return fromServer.get(0).get(0);
        }
    }

    private Relay relay;
    private ApiClient24Symbols api;

    @Before
    public void setUp() {
        relay = Relay.start();
        api = new ApiClient24Symbols(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    /**
     * Starts the request and waits until the server answers or errs; fromDb holds anything the
     * cache answered first.
     */
    private Got call(java.util.function.Consumer<Got> request) {
        Got got = new Got();
        request.accept(got);
        waitUntil(got::done);
        return got;
    }

    /** Signs in through the client's own form POST and returns the typed user. */
    private User signIn(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user[email]", email);
        params.put("user[password]", password);
        Got got = call(g -> api.getListaLoginByUrl(Constants.getBaseUrl() + "/sign_in_up.json", params, g));
        return (User) got.fromServer.get(0).get(0);
    }

    private static long logouts() {
        // Counts the LOGOUT broadcasts the application has recorded during the test.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.fenteno.androidapp.intent.action.LOGOUT".equals(i.getAction())).count();
    }

    @Test
    public void getAndFormPostReachTheServerAndComeBackAsTypedModels() {
        User ana = signIn(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD);

        Relay.Req post = relay.to("/sign_in_up").get(0);
        assertEquals("POST", post.method());
        assertEquals("/api/v4/sign_in_up.json", post.path());
        assertEquals(AppTestSupport.ANA, post.params().get("user[email]"));
        // The password goes out exactly as given, under the bracketed Rails-style key.
        assertEquals("ana-secret1", post.params().get("user[password]"));
        // data root, a nested object, List<T> fields and the "private" key
        assertEquals(1, ana.getId());
        assertNotNull(ana.getAuth_token());
        assertEquals("/api/v4/user/1/profile", ana.getPaths().getProfile_path());
        Libraries privateShelf = null;
        for (Libraries l : ana.getFolders()) {
            if (l.getName().equals("Private notes")) {
                privateShelf = l;
            }
        }
        assertNotNull(privateShelf);
        // The JSON "private" key is read through getPrivate_, since private is a Java keyword.
        assertEquals("true", privateShelf.getPrivate_());

        Got langs = call(g -> api.getListaLanguagesByUrl(Constants.getBaseUrl() + "/languages.json?auth_token=" + ana.getAuth_token(), g));
        Relay.Req get = relay.to("/languages").get(0);
        assertEquals("GET", get.method());
        assertEquals(ana.getAuth_token(), get.params().get("auth_token"));
        // an items array comes back one model per element
        Languages first = (Languages) langs.fromServer.get(0).get(0);
        assertEquals("es", first.getLocale());
        assertEquals("Español", first.getName());
        assertEquals("en", ((Languages) langs.fromServer.get(0).get(1)).getLocale());
    }

    @Test
    public void anErrorReplyIsASymbolsErrorAndA401LogsOut() {
        User ana = signIn(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD);

        Got missing = call(g -> api.getListaEditionByUrl(Constants.getBaseUrl() + "/edition/9999/detail.json?auth_token=" + ana.getAuth_token(), g));
        assertEquals(404, missing.error.getStatus());
        assertEquals("Book 9999 not found", missing.error.getMessage());
        assertEquals("Not found", missing.error.getTitle());
        // A 404 does not broadcast a logout.
        assertEquals(0, logouts());

        Got expired = call(g -> api.getListaUserByUrl(Constants.getBaseUrl() + "/user/1.json?auth_token=not-a-token", g));
        assertEquals(401, expired.error.getStatus());
        // Only the 401 adds a logout broadcast.
        assertEquals(1, logouts());
    }

    /** Rows stay queued while the server can't be reached, and the whole backlog goes out in order. */
    @Test
    public void syncQueueResendsTheBacklogInOrderAndDeletesRowsOnlyAfterA200() {
        User u = signIn("we-sync@example.org", "we-sync-pw");
        String token = u.getAuth_token(), uid = String.valueOf(u.getId());
        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());
        List<Object> results = new CopyOnWriteArrayList<>();
        long now = System.currentTimeMillis();

        relay.down = true;
        api.sendSyncReaderPetition(new SyncReader(token, uid, Constants.getBaseUrl() + "/reader/1/session.json", "1", "102",
                "0.25", "0.3", "android", "UTC", String.valueOf(now - 2000)), "Session", results::add);
        waitUntil(() -> results.size() == 1);
        // A refused send reports false, and its row stays queued.
        assertEquals(false, results.get(0));
        assertEquals("a failed row stays queued", 1, db.getSyncPetitionsCount());

        relay.down = false;
        relay.requests.clear();
        // This send also flushes the backlog, so results grows by two, one for the old session row
        // and one for the new bookmark.
        api.sendSyncReaderPetition(new SyncReader(token, uid, Constants.getBaseUrl() + "/bookmark/1/create.json", "1", "103",
                "0.5", "0.6", null, null, String.valueOf(now - 1000)), "Bookmark", results::add);
        waitUntil(() -> results.size() == 3);
        assertEquals("/api/v4/reader/1/session.json", relay.requests.get(0).path());
        assertEquals("102", relay.requests.get(0).params().get("chapter_id"));
        // The timestamp goes out in whole seconds, cut down from milliseconds: 1700000000500
        // becomes "1700000000".
        assertEquals(String.valueOf((now - 2000) / 1000), relay.requests.get(0).params().get("timestamp"));
        assertEquals("/api/v4/bookmark/1/create.json", relay.requests.get(1).path());
        assertEquals(0, db.getSyncPetitionsCount());

        SyncReader highlight = new SyncReader(token, uid, Constants.getBaseUrl() + "/highlight/1/create.json", "1", "101",
                "0.1", "keeper's logbook", "tmp-7", "/p[1]", "a note", "android", String.valueOf(now));
        results.clear();
        // The in-order variant answers with a SyncReader that carries the id the server gave the
        // new highlight.
        api.sendSyncReaderPetitionInOrder(highlight, "Highlight", results::add);
        waitUntil(() -> results.size() == 1);
        String serverId = ((SyncReader) results.get(0)).getNewHighlightID();
        // The temporary id is what goes out as "id".
        assertEquals("tmp-7", relay.to("/highlight/").get(0).params().get("id"));

        Got hls = call(g -> api.getListaHighlightsByUrl(Constants.getBaseUrl() + "/edition/1/highlights.json?auth_token=" + token, g));
        String hlJson = ((com.jalrator.apiclient.model.Petition) hls.fromServer.get(0).get(0)).getJson();
        // Highlights come back as Petition rows holding raw JSON, and the stored one carries the
        // id the server assigned.
        assertTrue(hlJson, hlJson.contains("\"id\":\"" + serverId + "\""));
        assertEquals(0, db.getSyncPetitionsCount());
    }

    /** A list answers from the cache first, then from the server; an unchanged cache_hash answers [true]. */
    @Test
    public void responseCacheAnswersFirstAndAnUnchangedHashMeansNoChange() {
        User u = signIn("we-cache@example.org", "we-cache-pw");
        // The backend sends no cache_hash (API.md 2.5); the relay adds one computed from the data.
        relay.edit = body -> {
            int at = body.indexOf("\"data\":{");
            // Bodies without a data object pass through unchanged.
            if (at < 0) {
                return body;
            }
            at += "\"data\":{".length();
            return body.substring(0, at) + "\"cache_hash\":\"h" + body.substring(at).hashCode() + "\"," + body.substring(at);
        };
        String url = Constants.getBaseUrl() + "/releases/free.json?auth_token=" + u.getAuth_token() + "&page=1";
        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());

        Got first = call(g -> api.getListaLibraryBooksByUrl(url, g));
        // Nothing is cached before the first call.
        assertTrue(first.fromDb.isEmpty());
        LibraryBooks fresh = (LibraryBooks) first.fromServer.get(0).get(0);
        assertFalse(fresh.getBooks().isEmpty());
        // The cache is written asynchronously, so the test waits for it before the second call.
        waitUntil(() -> db.getPetition(url) != null);

        Got second = call(g -> api.getListaLibraryBooksByUrl(url, g));
        LibraryBooks cached = (LibraryBooks) second.fromDb.get(0).get(0);
        assertEquals(fresh.getBooks().get(0).getTitle(), cached.getBooks().get(0).getTitle());
        assertEquals(1, second.fromServer.get(0).size());
        // An unchanged hash makes the server answer a single TRUE instead of the models.
        assertEquals(Boolean.TRUE, second.fromServer.get(0).get(0));
    }
}
