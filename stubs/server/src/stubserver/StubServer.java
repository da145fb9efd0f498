/*
 * StubServer: the replacement backend for the app's API server, which can't be had.
 *
 * A small working stand-in written on the JDK's com.sun.net.httpserver (no framework) that answers
 * the requests of /work/shared/API.md section 3 under /api/v4 on its own in-memory data (Data.java),
 * in the envelope of API.md section 2 ({"status":..,"data":..} or the five error keys), plus the
 * non-JSON answers of section 5 (resources tar, chapter resources, PNG images, HTML pages).
 * Sign-in checks passwords, tokens are checked (unknown -> 401), state changes are kept in memory,
 * and entitlements follow the books' terms and the user's subscription, which starts unpaid.
 *
 * Start: java -cp gson-2.10.1.jar:<classes> stubserver.StubServer [port]   (port 0 = any free port)
 * In tests: StubServer s = StubServer.start(0); Constants.setUrlHost(s.getUrl()); ... s.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.Data.Book;
import stubserver.Data.Chapter;
import stubserver.Data.Shelf;
import stubserver.Data.User;

public final class StubServer {

    static final int COVER_W = 140, COVER_H = 220, PHOTO = 120;
    private static final Map<String, String> LANGUAGES = new LinkedHashMap<>();

    static {
        LANGUAGES.put("es", "Español");
        LANGUAGES.put("en", "English");
        LANGUAGES.put("fr", "Français");
        LANGUAGES.put("de", "Deutsch");
        LANGUAGES.put("it", "Italiano");
        LANGUAGES.put("pt", "Português");
    }

    /** A failed request: answered with the error envelope (and, for 201/404 downloads, a CanRedeem under "data"). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String title, button;
        final Object data;

        Fail(int status, String message, String title, String button) {
            this(status, message, title, button, null);
        }

        Fail(int status, String message, String title, String button, Object data) {
            super(message);
            this.status = status;
            this.title = title;
            this.button = button;
            this.data = data;
        }
    }

    /** A finished answer: HTTP code, content type and bytes. */
    static final class Reply {
        final int http;
        final String type;
        final byte[] body;

        Reply(int http, String type, byte[] body) {
            this.http = http;
            this.type = type;
            this.body = body;
        }

        static Reply json(int http, Object root) {
            return new Reply(http, "application/json; charset=utf-8", Json.GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int http, String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
            return new Reply(http, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: path below /api/v4 without ".json", parameters from the query and a form body. */
    final class Req {
        final String path, host;
        final boolean api;
        final Map<String, String> q = new HashMap<>();
        User user;
        String token;

        Req(String path, String host, boolean api) {
            this.path = path;
            this.host = host;
            this.api = api;
        }

        String s(String k) {
            String v = q.get(k);
            return v == null || v.equals("null") ? "" : v;
        }

        boolean has(String k) {
            return q.containsKey(k) && !"null".equals(q.get(k));
        }

        int page() {
            try {
                return Math.max(1, Integer.parseInt(s("page")));
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        Json j() {
            return new Json(data, host, user);
        }

        /** The signed-in user of auth_token; an unknown, revoked or expired token is a 401. */
        User auth() {
            token = s("auth_token");
            user = data.userOfToken(token);
            if (user == null) { throw new Fail(401, "Your session has expired. Please sign in again.", "Session expired", "OK"); }
            return user;
        }

        /** Sync rows carry user_id; when present it must be the token's user. */
        User authSync() {
            User u = auth();
            if (has("user_id") && !s("user_id").equals(String.valueOf(u.id))) {
                throw new Fail(403, "user_id does not match the session", "Sync", "OK");
            }
            return u;
        }
    }

    interface Handler {
        Object handle(Req r, Matcher m);
    }

    /** httpStatus: errors go out with the error status as the HTTP code too (Retrofit calls, binary downloads). */
    private record Route(Pattern pattern, boolean httpStatus, Handler handler) {
    }

    private final Data data = new Data();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> pngCache = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private boolean verbose;

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        routes();
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.verbose = true;
        System.out.println("StubServer listening on " + s.getUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        String raw = ex.getRequestURI().getPath();
        try {
            boolean api = raw.startsWith(Json.API + "/") || raw.equals(Json.API);
            String path = api ? raw.substring(Json.API.length()) : raw;
            path = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            Req r = new Req(path, "http://" + (hostHeader == null ? "127.0.0.1:" + getPort() : hostHeader), api);
            parse(ex.getRequestURI().getRawQuery(), r.q);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || !(type.contains("json") || type.contains("multipart")))) {
                parse(new String(body, StandardCharsets.UTF_8), r.q);
            }
            synchronized (data) {
                reply = dispatch(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, Json.error(500, "Server error: " + e, "Error", "OK", ""));
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.http + " " + reply.body.length + "b");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.http, head ? -1 : reply.body.length);
        if (!head) {
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    /** Query or form pairs; Rails-style keys (user[email]) are kept whole. Bad escapes are kept as sent. */
    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) { continue; }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private Reply dispatch(Req r) {
        for (Route route : routes) {
            if (route.pattern.pattern().startsWith("/api") != r.api) { continue; }
            String p = r.api ? "/api" + r.path : r.path;
            Matcher m = route.pattern.matcher(p);
            if (!m.matches()) { continue; }
            try {
                Object out = route.handler.handle(r, m);
                return out instanceof Reply ? (Reply) out : Reply.json(200, Json.obj("status", 200, "data", out));
            } catch (Fail f) {
                Map<String, Object> body = Json.error(f.status, f.getMessage(), f.title, f.button,
                        r.host + "/img/ui/" + (f.status == 402 ? "premium" : "notice") + ".png");
                if (f.data != null) {
                    body.put("data", f.data);
                }
                return Reply.json(route.httpStatus || !r.api ? f.status : 200, body);
            }
        }
        Map<String, Object> body = Json.error(404, "Not found: " + r.path, "Error", "OK", r.host + "/img/ui/notice.png");
        return Reply.json(r.api ? 200 : 404, body);
    }

    /** Registers a route; "/api" patterns match paths below /api/v4 (".json" already removed). */
    private void on(String regex, Handler h) {
        routes.add(new Route(Pattern.compile(regex), false, h));
    }

    private void onHttp(String regex, Handler h) {
        routes.add(new Route(Pattern.compile(regex), true, h));
    }

    private static int id(Matcher m, int g) {
        return Integer.parseInt(m.group(g));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Fail notFound(String what) {
        return new Fail(404, what + " not found", "Not found", "OK");
    }

    private static Fail invalid(String message) {
        return new Fail(422, message, "Check the data", "OK");
    }

    private Book book(int id) {
        Book b = data.books.get(id);
        if (b == null) { throw notFound("Book " + id); }
        return b;
    }

    private User user(int id) {
        User u = data.users.get(id);
        if (u == null) { throw notFound("User " + id); }
        return u;
    }

    /** A shelf the requester may see (private shelves only by their owner). */
    private Shelf shelf(Req r, int id) {
        Shelf s = data.shelves.get(id);
        if (s == null || (s.isPrivate && s.ownerId != r.user.id)) { throw notFound("Library " + id); }
        return s;
    }

    private Shelf ownShelf(Req r, int id) {
        Shelf s = shelf(r, id);
        if (s.ownerId != r.user.id) { throw new Fail(403, "Only the owner can change this library", "Library", "OK"); }
        return s;
    }

    /** 402: the book needs a subscription, or (for subscribers) an exchange slot that is no longer there. */
    private Fail premiumNeeded(User u, Book b) {
        if (data.premium(u) && b.access == Data.Access.EXCHANGE) {
            return new Fail(402, "You have redeemed all the books your subscription allows.", "Exchange", "OK");
        }
        return new Fail(402, "This book is part of the premium catalogue. Subscribe to read it in full.", "Premium", "Subscribe");
    }

    /** Adult titles are refused (406) to users whose birthday says they are under 18. */
    private void checkAge(User u, Book b) {
        if (b.adult && data.minor(u)) { throw new Fail(406, "This book is for adult readers only.", "Adult content", "OK"); }
    }

    private String onlineRes(Req r, Book b) {
        return r.host + Json.API + "/edition/" + b.id + "/res";
    }

    /** A sync row (user, URL, timestamp) seen before, so a re-sent queue row is answered without changing anything again. */
    private String syncKey(Req r) {
        return r.user.id + " " + r.path + " " + r.s("timestamp") + " " + r.s("id") + " " + r.s("start_offset");
    }

    private static List<Book> byDate(List<Book> list) {
        list.sort(Comparator.comparingLong((Book b) -> b.published).reversed());
        return list;
    }

    private List<Book> catalogue() {
        return byDate(new ArrayList<>(data.books.values()));
    }

    private List<Book> booksOf(java.util.Collection<Integer> ids) {
        return ids.stream().map(data.books::get).filter(b -> b != null).collect(Collectors.toList());
    }

    private static double number(Req r, String k) {
        try {
            return Double.parseDouble(r.s(k));
        } catch (NumberFormatException e) {
            throw invalid(k + " must be a number");
        }
    }

    private static int integer(Req r, String k) {
        try {
            return Integer.parseInt(r.s(k).trim());
        } catch (NumberFormatException e) {
            throw invalid(k + " must be a whole number");
        }
    }

    private static long timestamp(Req r) {
        try {
            return Long.parseLong(r.s("timestamp"));
        } catch (NumberFormatException e) {
            return Data.now();
        }
    }

    /** A Base64 PNG or JPEG picture (line-wrapped Base64 accepted). */
    private static byte[] picture(String b64) {
        byte[] b;
        try {
            b = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw invalid("The picture is not valid Base64");
        }
        boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        if (!png && !jpeg) { throw invalid("The picture must be a PNG or JPEG image"); }
        return b;
    }

    private Reply png(String key, int w, int h, int colour, byte[] uploaded) {
        byte[] b = uploaded != null ? uploaded : pngCache.computeIfAbsent(key + w + "x" + h, k -> Archive.png(w, h, colour));
        return new Reply(200, uploaded != null && (b[0] & 0xff) == 0xff ? "image/jpeg" : "image/png", b);
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        authRoutes();
        catalogueRoutes();
        readingRoutes();
        socialRoutes();
        purchaseRoutes();
        pageRoutes();
    }

    private void authRoutes() {
        on("/api/sign_in_up", (r, m) -> {
            String email = r.s("user[email]").trim(), pw = r.s("user[password]");
            if (email.isEmpty() || pw.isEmpty()) { throw invalid("E-mail and password are required"); }
            User u = data.userByEmail(email);
            if (u != null) {
                if (!data.checkPassword(u, pw)) { throw new Fail(403, "Wrong e-mail or password", "Sign in", "OK"); }
                u.newUser = false;
            } else {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { throw invalid("That is not a valid e-mail address"); }
                if (pw.length() < 6) { throw invalid("The password needs at least 6 characters"); }
                u = data.addUser(data.newId(), email, pw, email.substring(0, email.indexOf('@')), "");
                u.newUser = true;
                if (LANGUAGES.containsKey(r.s("user[locale]"))) {
                    u.booksLanguage = r.s("user[locale]");
                }
            }
            r.user = u;
            return r.j().user(u, data.issueToken(u));
        });
        on("/api/sign_in/(facebook|google)", (r, m) -> {
            boolean fb = m.group(1).equals("facebook");
            String token = r.s("user[token]"), login = r.s("user[login]");
            User found = null;
            for (User u : data.users.values()) {
                if (!token.isEmpty() && token.equals(fb ? u.facebookToken : u.googleToken)) {
                    found = u;
                }
            }
            if (found == null || (!login.isEmpty() && !login.equalsIgnoreCase(found.email))) {
                throw new Fail(403, "This " + (fb ? "Facebook" : "Google") + " account is not linked to any user", "Sign in", "OK");
            }
            found.newUser = false;
            r.user = found;
            return r.j().user(found, data.issueToken(found));
        });
        on("/api/reset_password_instructions", (r, m) -> {
            User u = data.userByEmail(r.s("user[recover_pass]").trim());
            if (u == null) { throw notFound("An account with that e-mail"); }
            u.resetRequests++;
            return Json.obj("message", "We have sent the instructions to " + u.email, "requests", u.resetRequests);
        });
        on("/api/reconnect", (r, m) -> {
            Data.Token t = data.tokens.get(r.s("auth_token"));
            if (t == null || !data.users.containsKey(t.userId)) { throw new Fail(401, "Please sign in again.", "Session", "OK"); }
            t.revoked = true;
            r.user = data.users.get(t.userId);
            return r.j().user(r.user, data.issueToken(r.user));
        });
        on("/api/user/device", (r, m) -> {
            User u = r.auth();
            if (r.s("udid").isEmpty()) { throw invalid("udid is required"); }
            r.q.forEach((k, v) -> {
                if (!k.equals("auth_token")) {
                    u.device.put(k, v);
                }
            });
            return Json.obj("udid", u.device.get("udid"), "push_enabled", "true".equals(u.device.get("push_enabled")));
        });
        on("/api/user/update", (r, m) -> {
            User u = r.auth();
            if (r.has("user[email]") && !r.s("user[email]").equalsIgnoreCase(u.email)) {
                String e = r.s("user[email]").trim();
                if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || data.userByEmail(e) != null) {
                    throw invalid("That e-mail can't be used");
                }
                u.email = e;
            }
            if (r.has("user[username]") && !r.s("user[username]").equals(u.username)) {
                String n = r.s("user[username]").trim();
                if (n.isEmpty() || data.users.values().stream().anyMatch(x -> x != u && n.equalsIgnoreCase(x.username))) {
                    throw invalid("That user name is taken");
                }
                u.username = n;
            }
            // ProfileDialog sends its birthday fields as they stand: "0-1-0" when the user has none.
            if (r.has("user[birthday]") && !r.s("user[birthday]").isEmpty() && !r.s("user[birthday]").startsWith("0-")) {
                if (Data.parseBirthday(r.s("user[birthday]")) == null) {
                    throw invalid("The birthday must be a date (YYYY-M-D)");
                }
                u.birthday = r.s("user[birthday]");
            }
            if (r.has("user[sex]")) {
                u.gender = r.s("user[sex]");
            }
            if (r.has("user[name]")) {
                u.name = r.s("user[name]");
            }
            if (r.has("user[surname]")) {
                u.surname = r.s("user[surname]");
            }
            if (r.has("user[description]")) {
                u.description = r.s("user[description]");
            }
            if (r.has("user[web]")) {
                u.web = r.s("user[web]");
            }
            if (!r.s("user[avatar]").isEmpty()) {
                u.avatar = picture(r.s("user[avatar]"));
                u.avatarVersion++;
            }
            return r.j().user(u, r.token);
        });
        on("/api/user/password", (r, m) -> {
            User u = r.auth();
            if (!data.checkPassword(u, r.s("user[current_password]"))) {
                throw new Fail(403, "The current password is wrong", "Password", "OK");
            }
            String pw = r.s("user[password]");
            if (pw.length() < 6) { throw invalid("The password needs at least 6 characters"); }
            if (!pw.equals(r.s("user[password_confirmation]"))) { throw invalid("The passwords don't match"); }
            data.setPassword(u, pw);
            return Json.obj("message", "Password changed");
        });
        on("/api/user/birthday", (r, m) -> {
            User u = r.auth();
            if (!data.checkPassword(u, r.s("user[password]"))) { throw new Fail(403, "The password is wrong", "Birthday", "OK"); }
            if (Data.parseBirthday(r.s("user[birthday]")) == null) { throw invalid("The birthday must be a date (YYYY-M-D)"); }
            u.birthday = r.s("user[birthday]");
            return Json.obj("birthday", u.birthday);
        });
        on("/api/user/books/locale", (r, m) -> {
            User u = r.auth();
            String l = r.has("user[books_language]") ? r.s("user[books_language]") : r.s("user[locale]");
            if (!LANGUAGES.containsKey(l)) { throw invalid("Unknown language: " + l); }
            u.booksLanguage = l;
            return r.j().user(u, r.token);
        });
        on("/api/languages", (r, m) -> {
            r.auth();
            List<Object> items = new ArrayList<>();
            LANGUAGES.forEach((k, v) -> items.add(Json.obj("locale", k, "name", v)));
            return Json.obj("items", items);
        });
        onHttp("/api/onboarding", (r, m) -> Reply.json(200, Json.obj("status", 200, "data", onboarding(r))));
        on("/api/show_popups", (r, m) -> {
            User u = r.auth();
            return Reply.json(200, Json.obj("status", 200, "show_popups", !u.gdprAccepted,
                    "popups_url", r.host + Json.API + "/gdpr?auth_token=" + r.token));
        });
        on("/api/gdpr(?:/(do_not_show_popups|dont_accept_policies))?", (r, m) -> {
            User u = data.userOfToken(r.s("auth_token"));
            if (u == null) { return Reply.html(401, "Session expired", "<p>Please sign in again.</p>"); }
            String t = "?auth_token=" + r.s("auth_token");
            if (m.group(1) == null) {
                return Reply.html(200, "Your privacy", "<p>We keep your account data, your reading progress, highlights, "
                        + "bookmarks, shelves and comments to run the service. We don't sell them.</p>"
                        + "<p><a id=\"accept\" href=\"" + Json.API + "/gdpr/do_not_show_popups" + t + "\">Accept</a></p>"
                        + "<p><a id=\"reject\" href=\"" + Json.API + "/gdpr/dont_accept_policies" + t + "\">Don't accept</a></p>");
            }
            u.gdprAccepted = m.group(1).equals("do_not_show_popups");
            u.gdprRejected = !u.gdprAccepted;
            if (u.gdprRejected) {
                data.tokens.get(r.s("auth_token")).revoked = true;
            }
            return Reply.html(200, u.gdprAccepted ? "Thank you" : "Policies not accepted",
                    u.gdprAccepted ? "<p>Your choice has been saved.</p>" : "<p>You have been signed out.</p>");
        });
        onHttp("/api/subscriber_message/check", (r, m) -> {
            User u = r.auth();
            String url = data.premium(u) && !u.messageSeen ? r.host + Json.API + "/subscriber_message/page?auth_token=" + r.token : "";
            return Reply.json(200, Json.obj("status", 200, "urlMessage", url, "url_message", url));
        });
        on("/api/subscriber_message/page", (r, m) -> {
            User u = data.userOfToken(r.s("auth_token"));
            if (u == null || !data.premium(u)) {
                return Reply.html(u == null ? 401 : 404, "No message", "<p>There is no message for you.</p>");
            }
            return Reply.html(200, "Welcome, " + esc(u.name), "<p>Your subscription runs until " + Json.date(u.subscription.expiration)
                    + ". You may redeem " + (Data.EXCHANGE_LIMIT - u.redeemed.size()) + " exchange titles.</p><p><a href=\""
                    + Json.API + "/subscriber_message/end/subscriber_message.json?auth_token=" + r.s("auth_token") + "\">Close</a></p>");
        });
        on("/api/subscriber_message/end/subscriber_message", (r, m) -> {
            User u = r.auth();
            u.messageSeen = true;
            return Json.obj("seen", true);
        });
        on("/api/server", (r, m) -> Json.obj("server", r.host, "name", "Local stand-in server", "api_version", Data.API_VERSION));
    }

    private Map<String, Object> onboarding(Req r) {
        boolean es = "es".equals(r.s("lang"));
        String img = r.host + "/img/ui/";
        List<Object> before = new ArrayList<>(), welcome = new ArrayList<>();
        String[][] b = es
                ? new String[][]{{"Lee sin límites", "Miles de libros en tu bolsillo."}, {"Lee donde quieras", "Descarga libros y léelos sin conexión."}}
                : new String[][]{{"Read without limits", "Thousands of books in your pocket."}, {"Read anywhere", "Download books and read them offline."}};
        String[][] w = es
                ? new String[][]{{"¡Bienvenido!", "Tu suscripción está activa."}, {"Empieza a leer", "Elige un libro del catálogo."}}
                : new String[][]{{"Welcome!", "Your subscription is active."}, {"Start reading", "Pick a book from the catalogue."}};
        for (int i = 0; i < 2; i++) {
            before.add(Json.obj("title", b[i][0], "center_image", img + "before" + i + ".png", "background_image", img + "background.png",
                    "text", "<p>" + b[i][1] + "</p>", "subtext", ""));
            welcome.add(Json.obj("title", w[i][0], "center_image", img + "welcome" + i + ".png", "background_image", img + "background.png",
                    "text", "<p>" + w[i][1] + "</p>", "subtext", ""));
        }
        String disclaimer = es ? "Al continuar aceptas las condiciones de uso." : "By continuing you accept the terms of use.";
        return Json.obj(
                "splash", Json.obj("disclaimer", disclaimer, "logo", img + "logo.png", "background_image", img + "background.png",
                        "login_button", es ? "Entrar" : "Sign in", "or", es ? "o" : "or",
                        "facebook_button", es ? "Entrar con Facebook" : "Continue with Facebook",
                        "google_button", es ? "Entrar con Google" : "Continue with Google"),
                "login", Json.obj("disclaimer", disclaimer, "text", es ? "Entra o crea tu cuenta" : "Sign in or create your account",
                        "logo", img + "logo.png", "email", "E-mail", "password", es ? "Contraseña" : "Password",
                        "login_button", es ? "Entrar" : "Sign in", "or", es ? "o" : "or",
                        "facebook_button", es ? "Entrar con Facebook" : "Continue with Facebook",
                        "google_button", es ? "Entrar con Google" : "Continue with Google"),
                "premium", Json.obj("disclaimer", es ? "Cancela cuando quieras." : "Cancel at any time.", "logo", img + "logo.png",
                        "background_image", img + "background.png", "button_text_premium", es ? "Hazte premium" : "Go premium",
                        "button_text_no_premium", es ? "Ahora no" : "Not now"),
                "before", before, "welcome", welcome);
    }

    // ---------------------------------------------------------------- home, catalogue, search

    private List<Book> carousel(int id, User u) {
        switch (id) {
            case 1:
                return catalogue();
            case 2:
                return catalogue().stream().filter(b -> b.access == Data.Access.FREE).collect(Collectors.toList());
            case 3:
                return booksOf(data.shelves.get(data.staffShelfId).books);
            case 4:
                List<Book> l = catalogue();
                l.sort(Comparator.comparingInt((Book b) -> data.likes(b) * 1000 + data.reads(b)).reversed());
                return l;
            default:
                throw notFound("Section " + id);
        }
    }

    private void catalogueRoutes() {
        on("/api/home", (r, m) -> {
            User u = r.auth();
            List<Object> out = new ArrayList<>();
            data.carousels.forEach((id, titles) -> {
                if (!carousel(id, u).isEmpty()) {
                    String all = Json.API + "/home/section/" + id + "/all";
                    out.add(Json.obj("title", "es".equals(u.booksLanguage) ? titles[1] : titles[0],
                            "data_url", r.host + Json.API + "/home/section/" + id + ".json?limit=10", "all_url", all, "allUrl", all));
                }
            });
            return out;
        });
        on("/api/home/section/(\\d+)", (r, m) -> {
            User u = r.auth();
            int limit = r.has("limit") ? Math.max(1, integer(r, "limit")) : 10;
            List<Book> l = carousel(id(m, 1), u);
            return Json.obj("books", r.j().books(l.subList(0, Math.min(limit, l.size())), u));
        });
        on("/api/home/section/(\\d+)/all", (r, m) -> r.j().bookPage(carousel(id(m, 1), r.auth()), r.page(), r.user));
        on("/api/readings/last", (r, m) -> {
            User u = r.auth();
            List<Book> l = booksOf(u.readings);
            l.sort(Comparator.comparingLong((Book b) -> u.sessions.containsKey(b.id) ? u.sessions.get(b.id).timestamp : 0).reversed());
            return Json.obj("editions", r.j().books(l.subList(0, Math.min(5, l.size())), u), "total", l.size());
        });
        on("/api/releases", (r, m) -> r.j().bookPage(catalogue(), r.page(), r.auth()));
        on("/api/releases/free", (r, m) -> r.j().bookPage(carousel(2, r.auth()), r.page(), r.user));
        on("/api/categories", (r, m) -> {
            User u = r.auth();
            String l = r.has("locale") ? r.s("locale") : u.booksLanguage;
            return Json.obj("items", Json.obj("categories", categories(r, 0, l)));
        });
        on("/api/category/(\\d+)/books", (r, m) -> {
            User u = r.auth();
            Data.Category c = data.categories.get(id(m, 1));
            if (c == null) { throw notFound("Category"); }
            String l = r.has("locale") ? r.s("locale") : u.booksLanguage;
            List<Object> childs = new ArrayList<>(), parents = new ArrayList<>();
            for (Data.Category k : data.categories.values()) {
                if (k.parent() == c.id()) {
                    childs.add(tag(k, l));
                }
            }
            for (Data.Category k = data.categories.get(c.parent()); k != null; k = data.categories.get(k.parent())) {
                parents.add(0, tag(k, l));
            }
            List<Book> books = catalogue().stream().filter(b -> data.inCategory(b, c.id())).collect(Collectors.toList());
            Map<String, Object> out = r.j().bookPage(books, r.page(), u);
            out.put("tags", Json.obj("childs", childs, "parents", parents));
            out.put("following", false);
            return out;
        });
        on("/api/search/(editions|contributors)", (r, m) -> {
            r.auth();
            String q = r.s("search").trim().toLowerCase();
            if (m.group(1).equals("contributors")) {
                List<Data.Person> found = data.contributors.values().stream()
                        .filter(p -> !q.isEmpty() && p.name().toLowerCase().contains(q)).collect(Collectors.toList());
                List<Object> out = new ArrayList<>();
                for (Data.Person p : Json.page(found, r.page())) {
                    out.add(r.j().contributor(p));
                }
                return Json.obj("contributors", out, "pagination", Json.pagination(found.size(), r.page()));
            }
            List<Book> found = catalogue().stream().filter(b -> !q.isEmpty() && (b.title + "\n" + b.blurb + "\n" + b.isbn + "\n"
                    + data.publishers.get(b.publisherId).name() + "\n" + java.util.Arrays.stream(b.authors)
                    .mapToObj(a -> data.contributors.get(a).name()).collect(Collectors.joining("\n"))).toLowerCase().contains(q))
                    .collect(Collectors.toList());
            return r.j().bookPage(found, r.page(), r.user);
        });
        on("/api/contributor/(\\d+)/profile", (r, m) -> {
            r.auth();
            Data.Person p = data.contributors.get(id(m, 1));
            if (p == null) { throw notFound("Author"); }
            return Json.obj("contributor", r.j().contributor(p));
        });
        on("/api/contributor/(\\d+)/books", (r, m) -> {
            r.auth();
            int a = id(m, 1);
            if (!data.contributors.containsKey(a)) { throw notFound("Author"); }
            return r.j().bookPage(catalogue().stream().filter(b -> java.util.Arrays.stream(b.authors).anyMatch(x -> x == a))
                    .collect(Collectors.toList()), r.page(), r.user);
        });
        on("/api/publisher/(\\d+)/profile", (r, m) -> {
            r.auth();
            Data.Person p = publisher(id(m, 1));
            return Json.obj("publisher", Json.obj("id", p.id(), "name", p.name(), "description", p.description(),
                    "photo", r.host + "/img/publisher/" + p.id() + ".png"));
        });
        on("/api/publisher/(\\d+)/categories", (r, m) -> {
            User u = r.auth();
            Data.Person p = publisher(id(m, 1));
            String l = r.has("locale") ? r.s("locale") : u.booksLanguage;
            List<Object> out = new ArrayList<>();
            for (Data.Category c : data.categories.values()) {
                if (data.books.values().stream().anyMatch(b -> b.publisherId == p.id() && java.util.Arrays.stream(b.categories).anyMatch(x -> x == c.id()))) {
                    out.add(Json.obj("id", c.id(), "name", c.name(l)));
                }
            }
            return Json.obj("categories", out);
        });
        on("/api/publisher/(\\d+)/category/(\\d+)/books", (r, m) -> {
            r.auth();
            Data.Person p = publisher(id(m, 1));
            int c = id(m, 2);
            List<Book> l = catalogue().stream().filter(b -> b.publisherId == p.id() && data.inCategory(b, c)).collect(Collectors.toList());
            Map<String, Object> page = r.j().bookPage(l, r.page(), r.user);
            return Json.obj("pagination", page.get("pagination"), "items", Json.obj("books", page.get("books")));
        });
    }

    private Data.Person publisher(int id) {
        Data.Person p = data.publishers.get(id);
        if (p == null) { throw notFound("Publisher"); }
        return p;
    }

    private Map<String, Object> tag(Data.Category c, String locale) {
        return Json.obj("name", c.name(locale), "tag_path", Json.API + "/category/" + c.id() + "/books.json");
    }

    /** Categories under parent (0 = top level), each with its sub-categories under items.categories. */
    private List<Object> categories(Req r, int parent, String locale) {
        List<Object> out = new ArrayList<>();
        for (Data.Category c : data.categories.values()) {
            if (c.parent() == parent) {
                out.add(Json.obj("id", c.id(), "name", c.name(locale), "image", r.host + "/img/category/" + c.id() + ".png",
                        "category_path", Json.API + "/category/" + c.id() + "/books.json",
                        "items", Json.obj("categories", categories(r, c.id(), locale))));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- editions, reading, sync

    private void readingRoutes() {
        on("/api/edition/(\\d+)/detail", (r, m) -> {
            r.auth();
            Book b = book(id(m, 1));
            return r.j().edition(b, false, onlineRes(r, b), r.token);
        });
        on("/api/edition/(\\d+)", (r, m) -> {
            User u = r.auth();
            Book b = book(id(m, 1));
            checkAge(u, b);
            return r.j().edition(b, true, onlineRes(r, b), r.token);
        });
        on("/api/edition/(\\d+)/sync", (r, m) -> {
            User u = r.auth();
            Book b = book(id(m, 1));
            checkAge(u, b);
            return r.j().edition(b, false, onlineRes(r, b), r.token);
        });
        on("/api/chapter/(\\d+)(/download)?", (r, m) -> {
            User u = r.auth();
            Chapter c = data.chapter(id(m, 1));
            if (c == null) { throw notFound("Chapter"); }
            Book b = data.books.get(c.id / 100);
            checkAge(u, b);
            boolean download = m.group(2) != null;
            if (download && data.blocked(u, b, c)) { throw premiumNeeded(u, b); }
            String base = download && r.has("basePATH") ? r.s("basePATH") : onlineRes(r, b);
            return r.j().chapter(b, c, true, base);
        });
        on("/api/can_read/(\\d+)", (r, m) -> {
            User u = r.auth();
            Book b = book(id(m, 1));
            checkAge(u, b);
            if (!data.entitled(u, b) && !data.canRedeem(u, b)) { throw premiumNeeded(u, b); }
            u.readings.add(b.id);
            return Json.obj("readings", new ArrayList<>(u.readings));
        });
        on("/api/edition/(\\d+)/download", (r, m) -> {
            User u = r.auth();
            Book b = book(id(m, 1));
            checkAge(u, b);
            if (!data.entitled(u, b)) {
                if (b.access == Data.Access.EXCHANGE && data.premium(u)) {
                    boolean can = data.canRedeem(u, b);
                    throw new Fail(can ? 201 : 404, can ? "Redeem this book to download it." : "You have redeemed all the books your subscription allows.",
                            "Exchange", can ? "Redeem" : "OK", r.j().canRedeem(b));
                }
                throw premiumNeeded(u, b);
            }
            String base = r.has("basePATH") ? r.s("basePATH") : onlineRes(r, b);
            return r.j().edition(b, false, base, r.token);
        });
        onHttp("/api/edition/(\\d+)/resources\\.tar", (r, m) -> {
            User u = r.auth();
            Book b = book(id(m, 1));
            if (!data.entitled(u, b)) { throw premiumNeeded(u, b); }
            return new Reply(200, "application/x-tar", Archive.tar(resources(b), b.published));
        });
        onHttp("/api/edition/(\\d+)/res/(.+)", (r, m) -> {
            byte[] f = resources(book(id(m, 1))).get(m.group(2));
            if (f == null) { throw notFound(m.group(2)); }
            return new Reply(200, m.group(2).endsWith(".css") ? "text/css; charset=utf-8" : "image/png", f);
        });
        on("/api/edition/(\\d+)/percent_read", (r, m) -> {
            User u = r.auth();
            Book b = book(id(m, 1));
            return Json.obj("percent_read", data.percentRead(u, b), "percent_available", data.percentAvailable(u, b));
        });
        on("/api/edition/(\\d+)/end_reading", (r, m) -> {
            User u = r.auth();
            u.readings.remove(book(id(m, 1)).id);
            return new ArrayList<>(u.readings);
        });
        on("/api/edition/(\\d+)/(bookmarks|highlights)", (r, m) -> {
            User u = r.auth();
            Book b = book(id(m, 1));
            Json j = r.j();
            List<Object> out = new ArrayList<>();
            for (Chapter c : b.chapters) {
                if (m.group(2).equals("bookmarks")) {
                    data.bookmarks.stream().filter(x -> x.userId == u.id && x.chapterId == c.id)
                            .sorted(Comparator.comparingDouble(x -> x.start)).forEach(x -> out.add(j.bookmark(c, x)));
                } else {
                    data.highlights.values().stream().filter(h -> h.userId == u.id && h.chapterId == c.id)
                            .sorted(Comparator.comparingDouble(h -> h.percent)).forEach(h -> out.add(j.highlight(b, c, h)));
                }
            }
            return Json.obj(m.group(2), out);
        });
        on("/api/reader/(\\d+)/session", (r, m) -> {
            User u = r.authSync();
            Book b = book(id(m, 1));
            Chapter c = chapterOf(b, r);
            long ts = timestamp(r);
            Data.Session s = u.sessions.get(b.id);
            if (s == null || ts >= s.timestamp) {
                s = new Data.Session();
                s.chapterIndex = c.index;
                s.start = number(r, "start_offset");
                s.end = r.has("end_offset") ? number(r, "end_offset") : s.start;
                s.timestamp = ts;
                u.sessions.put(b.id, s);
                u.readings.add(b.id);
            }
            return Json.obj("chapterIndex", s.chapterIndex, "startOffset", s.start, "endOffset", s.end);
        });
        on("/api/bookmark/(\\d+)/(create|destroy)", (r, m) -> {
            User u = r.authSync();
            Book b = book(id(m, 1));
            Chapter c = chapterOf(b, r);
            double start = number(r, "start_offset"), end = r.has("end_offset") ? Math.max(start, number(r, "end_offset")) : start;
            if (data.appliedSyncRows.putIfAbsent(syncKey(r), 0) == null) {
                // destroy drops the bookmarks on the page sent (start..end); create replaces one at the same place
                double to = m.group(2).equals("create") ? start : end;
                data.bookmarks.removeIf(x -> x.userId == u.id && x.chapterId == c.id && x.start > start - 1e-9 && x.start < to + 1e-9);
                if (m.group(2).equals("create")) {
                    Data.Bookmark x = new Data.Bookmark();
                    x.userId = u.id;
                    x.bookId = b.id;
                    x.chapterId = c.id;
                    x.start = start;
                    x.end = end;
                    x.timestamp = timestamp(r);
                    data.bookmarks.add(x);
                }
            }
            return Json.obj("bookmarks", data.bookmarks.stream().filter(x -> x.userId == u.id && x.bookId == b.id).count());
        });
        on("/api/highlight/(\\d+)/(create|update|destroy)", (r, m) -> highlight(r, id(m, 1), m.group(2)));
        on("/api/reader/font_settings", (r, m) -> {
            User u = r.auth();
            if (r.has("font_size")) {
                double size = number(r, "font_size");
                if (size < 10 || size > 60) { throw invalid("font_size must be between 10 and 60"); }
                u.fontSize = size;
            }
            if (r.has("font_family")) {
                if (!Data.FONTS.contains(r.s("font_family"))) { throw invalid("font_family must be one of " + Data.FONTS); }
                u.fontFamily = r.s("font_family");
            }
            return Json.obj("font_size", u.fontSize, "font_family", u.fontFamily);
        });
        on("/api/(?:event/(view|read|close|more|night_mode|link|download/remove)|reader/form/(event))/(\\d+)", (r, m) -> {
            User u = r.authSync();
            String kind = m.group(1) != null ? m.group(1) : "form";
            int target = id(m, 3);
            if (!kind.equals("form") && !kind.equals("link")) {
                book(target);
            }
            String detail = r.q.entrySet().stream().filter(e -> !List.of("auth_token", "user_id", "timestamp").contains(e.getKey()))
                    .map(e -> e.getKey() + "=" + e.getValue()).sorted().collect(Collectors.joining("&"));
            if (data.appliedSyncRows.putIfAbsent(syncKey(r) + kind + target, 0) == null) {
                data.events.add(new Data.Event(u.id, kind, target, detail, timestamp(r)));
            }
            long count = data.events.stream().filter(e -> e.userId() == u.id && e.kind().equals(kind) && e.targetId() == target).count();
            return Json.obj("event", kind, "id", target, "count", count);
        });
    }

    /** The chapter named by chapter_id, which must belong to the book. */
    private Chapter chapterOf(Book b, Req r) {
        Chapter c = data.chapter(integer(r, "chapter_id"));
        if (c == null || c.id / 100 != b.id) { throw notFound("Chapter " + r.s("chapter_id") + " of book " + b.id); }
        return c;
    }

    /** Highlight create (path id = book), update and destroy (path id = highlight); data is the highlight id. */
    private Object highlight(Req r, int id, String action) {
        User u = r.authSync();
        String key = syncKey(r);
        Integer done = data.appliedSyncRows.get(key);
        if (done != null) { return done; }
        Data.Highlight h;
        if (action.equals("create")) {
            Book b = book(id);
            Chapter c = chapterOf(b, r);
            h = new Data.Highlight();
            h.id = data.newId();
            h.userId = u.id;
            h.bookId = b.id;
            h.chapterId = c.id;
            h.clientId = r.s("id");
            h.percent = number(r, "percent");
            h.text = r.s("text");
            h.note = r.s("note");
            h.xpath = r.s("content");
            h.timestamp = timestamp(r);
            data.highlights.put(h.id, h);
        } else {
            h = data.highlights.get(id);
            if (h != null && h.userId != u.id) { throw new Fail(403, "Not your highlight", "Highlight", "OK"); }
            if (action.equals("destroy")) {
                data.highlights.remove(id); // already gone is fine: the result is the same
            } else {
                if (h == null) { throw notFound("Highlight " + id); }
                h.percent = r.has("percent") ? number(r, "percent") : h.percent;
                h.text = r.has("text") ? r.s("text") : h.text;
                h.note = r.s("note");
                h.xpath = r.s("content").isEmpty() ? h.xpath : r.s("content");
                h.timestamp = timestamp(r);
            }
        }
        int result = h == null ? id : h.id;
        data.appliedSyncRows.put(key, result);
        return result;
    }

    private Map<String, byte[]> resources(Book b) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("css/style.css", Data.css(b).getBytes(StandardCharsets.UTF_8));
        files.put("images/cover.png", pngCache.computeIfAbsent("res" + b.id, k -> Archive.png(COVER_W, COVER_H, b.colour)));
        return files;
    }

    // ---------------------------------------------------------------- shelves, favourites, comments, social

    private void socialRoutes() {
        on("/api/user/(\\d+)", (r, m) -> {
            r.auth();
            return r.j().user(user(id(m, 1)), r.token);
        });
        on("/api/user/(\\d+)/profile", (r, m) -> {
            r.auth();
            return r.j().profile(user(id(m, 1)));
        });
        on("/api/user/(\\d+)/books", (r, m) -> {
            User me = r.auth();
            User u = user(id(m, 1));
            return r.j().bookPage(r.j().shelfBooks(u, u == me), r.page(), me);
        });
        on("/api/user/(\\d+)/library/(reading|purchases|favorite)/books", (r, m) -> {
            r.auth();
            User u = user(id(m, 1));
            String kind = m.group(2);
            List<Book> l = booksOf(kind.equals("reading") ? u.readings : kind.equals("purchases") ? u.redeemed : u.favorites);
            return r.j().bookPage(l, r.page(), u);
        });
        on("/api/user/(\\d+)/(followers|following)", (r, m) -> {
            r.auth();
            User u = user(id(m, 1));
            List<User> l = m.group(2).equals("following") ? u.following.stream().map(data.users::get).collect(Collectors.toList())
                    : data.users.values().stream().filter(x -> x.following.contains(u.id)).collect(Collectors.toList());
            List<Object> out = new ArrayList<>();
            for (User x : Json.page(l, r.page())) {
                out.add(r.j().user(x, r.token));
            }
            return Json.obj("users", out, "pagination", Json.pagination(l.size(), r.page()));
        });
        on("/api/user/(\\d+)/(follow|unfollow)", (r, m) -> {
            User me = r.auth();
            User u = user(id(m, 1));
            if (u == me) { throw invalid("You can't follow yourself"); }
            if (m.group(2).equals("follow")) {
                me.following.add(u.id);
            } else {
                me.following.remove(u.id);
            }
            return Json.obj("following", me.following.contains(u.id),
                    "followers_count", data.users.values().stream().filter(x -> x.following.contains(u.id)).count());
        });
        on("/api/library/create", (r, m) -> {
            User me = r.auth();
            String name = r.s("folder[name]").trim();
            if (name.isEmpty()) { throw invalid("The library needs a name"); }
            Book b = r.s("edition_id").isEmpty() ? null : book(integer(r, "edition_id"));
            Shelf s = new Shelf();
            s.id = data.newId();
            s.ownerId = me.id;
            s.name = name;
            s.description = r.s("folder[description]");
            s.isPrivate = isTrue(r.s("folder[private]"));
            if (b != null) {
                s.books.add(b.id);
            }
            data.shelves.put(s.id, s);
            return r.j().profile(me);
        });
        on("/api/library/(\\d+)/books", (r, m) -> {
            User me = r.auth();
            Shelf s = shelf(r, id(m, 1));
            Map<String, Object> out = r.j().bookPage(booksOf(s.books), r.page(), me);
            out.put("following", me.followedShelves.contains(s.id));
            out.put("tags", Json.obj("childs", List.of(), "parents", List.of()));
            return out;
        });
        on("/api/library/(\\d+)/(update|destroy)", (r, m) -> {
            User me = r.auth();
            Shelf s = ownShelf(r, id(m, 1));
            if (m.group(2).equals("destroy")) {
                data.shelves.remove(s.id);
                data.users.values().forEach(u -> u.followedShelves.remove(s.id));
                return r.j().profile(me);
            }
            if (r.has("folder[name]")) {
                if (r.s("folder[name]").trim().isEmpty()) { throw invalid("The library needs a name"); }
                s.name = r.s("folder[name]").trim();
            }
            if (r.has("folder[description]")) {
                s.description = r.s("folder[description]");
            }
            if (r.has("folder[private]")) {
                s.isPrivate = isTrue(r.s("folder[private]"));
                if (s.isPrivate) {
                    data.users.values().forEach(u -> {
                        if (u != me) {
                            u.followedShelves.remove(s.id);
                        }
                    });
                }
            }
            if (!r.s("folder[avatar]").isEmpty()) {
                s.avatar = picture(r.s("folder[avatar]"));
                s.avatarVersion++;
            }
            return r.j().profile(me);
        });
        on("/api/library/(\\d+)/(add|remove)", (r, m) -> {
            r.auth();
            Shelf s = ownShelf(r, id(m, 1));
            Book b = book(integer(r, "edition_id"));
            s.books.remove((Integer) b.id);
            if (m.group(2).equals("add")) {
                s.books.add(b.id);
            }
            return r.j().shelf(s);
        });
        on("/api/library/(\\d+)/(follow|unfollow)", (r, m) -> {
            User me = r.auth();
            Shelf s = shelf(r, id(m, 1));
            if (s.ownerId == me.id) { throw invalid("You can't follow your own library"); }
            if (m.group(2).equals("follow")) {
                me.followedShelves.add(s.id);
            } else {
                me.followedShelves.remove(s.id);
            }
            return r.j().shelf(s);
        });
        on("/api/edition/(\\d+)/favorite/(create|destroy)", (r, m) -> {
            User me = r.auth();
            Book b = book(id(m, 1));
            if (m.group(2).equals("create")) {
                me.favorites.add(b.id);
            } else {
                me.favorites.remove(b.id);
            }
            return new ArrayList<>(me.favorites);
        });
        on("/api/edition/(\\d+)/comments", (r, m) -> {
            r.auth();
            Book b = book(id(m, 1));
            List<Object> out = new ArrayList<>();
            data.comments.stream().filter(c -> c.bookId == b.id).sorted(Comparator.comparingLong((Data.Comment c) -> c.timestamp).reversed()
                    .thenComparing(Comparator.comparingInt((Data.Comment c) -> c.id).reversed())).forEach(c -> out.add(r.j().comment(c)));
            return Json.obj("comments", out, "total", out.size());
        });
        on("/api/edition/(\\d+)/comments/create", (r, m) -> {
            User me = r.auth();
            Book b = book(id(m, 1));
            String body = r.s("body").trim();
            if (body.isEmpty() || body.length() > 2000) { throw invalid("A comment needs between 1 and 2000 characters"); }
            Data.Comment c = new Data.Comment();
            c.id = data.newId();
            c.userId = me.id;
            c.bookId = b.id;
            c.body = body;
            c.timestamp = Data.now();
            data.comments.add(c);
            return r.j().comment(c);
        });
    }

    private static boolean isTrue(String v) {
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    // ---------------------------------------------------------------- redeeming and subscriptions

    private void purchaseRoutes() {
        on("/api/can_redeem/(\\d+)", (r, m) -> {
            r.auth();
            return r.j().canRedeem(book(id(m, 1)));
        });
        on("/api/edition/(\\d+)/purchase", (r, m) -> {
            User u = r.auth();
            Book b = book(id(m, 1));
            if (!data.entitled(u, b)) {
                if (!data.premium(u) || b.access != Data.Access.EXCHANGE) { throw premiumNeeded(u, b); }
                if (!data.canRedeem(u, b)) {
                    throw new Fail(403, "You have redeemed all the books your subscription allows.", "Exchange", "OK");
                }
                u.redeemed.add(b.id);
            }
            return Json.obj("id", b.id, "redeemed", new ArrayList<>(u.redeemed));
        });
        on("/api/user/subscription", (r, m) -> r.j().subscription(r.auth()));
        on("/api/user/subscription/([^/]+)/cancel", (r, m) -> {
            User u = r.auth();
            if (!data.premium(u) || !u.subscription.id.equals(m.group(1))) { throw notFound("Subscription " + m.group(1)); }
            u.subscription.expiration = Data.now();
            return r.j().user(u, r.token);
        });
        on("/api/user/subscribe/android", (r, m) -> {
            User u = r.authSync();
            if (r.s("purchase").isEmpty() || r.s("product").isEmpty()) { throw invalid("purchase and product are required"); }
            // One purchase makes one subscription: a re-sent queue row (or a reused purchase) changes nothing.
            if (!data.premium(u) && data.appliedSyncRows.putIfAbsent("purchase " + r.s("purchase"), u.id) == null) {
                Data.Subscription s = new Data.Subscription();
                s.id = "sub" + data.newId();
                s.product = r.s("product");
                s.purchase = r.s("purchase");
                s.started = Data.now();
                s.expiration = s.started + Data.SUBSCRIPTION_DAYS * 86400;
                u.subscription = s;
                u.redeemed.clear();
                u.messageSeen = false;
            }
            return r.j().user(u, r.token);
        });
    }

    // ---------------------------------------------------------------- HTML pages and images

    private void pageRoutes() {
        on("/api/(privacy_policy|license_agreement)", (r, m) -> {
            boolean es = "es".equals(r.s("locale"));
            boolean privacy = m.group(1).equals("privacy_policy");
            String title = privacy ? (es ? "Política de privacidad" : "Privacy policy") : (es ? "Condiciones de uso" : "Licence agreement");
            String text = privacy
                    ? (es ? "<p>Guardamos los datos de tu cuenta y tu actividad de lectura para prestar el servicio.</p>"
                    : "<p>We keep your account data and reading activity to provide the service.</p>")
                    : (es ? "<p>Los libros se licencian para uso personal mientras dure tu acceso.</p>"
                    : "<p>Books are licensed for personal use for as long as your access lasts.</p>");
            return Reply.html(200, title, text);
        });
        on("/subscriptions", (r, m) -> Reply.html(200, "Subscriptions", "<p>Premium: every book in the subscription catalogue for "
                + Data.SUBSCRIPTION_DAYS + " days, plus " + Data.EXCHANGE_LIMIT + " exchange titles.</p>"
                + "<p>Subscriptions are bought in the app through Google Play.</p>"));
        on("/subscriptions/change_credit_card", (r, m) -> {
            User u = data.userOfToken(r.s("auth_token"));
            if (u == null) { return Reply.html(401, "Session expired", "<p>Please sign in again.</p>"); }
            return Reply.html(200, "Payment method", data.premium(u)
                    ? "<p>Your subscription is billed by Google Play until " + Json.date(u.subscription.expiration) + ". Change the card there.</p>"
                    : "<p>You have no subscription, so there is no card on file.</p>");
        });
        on("/book/(\\d+)", (r, m) -> {
            Book b = book(id(m, 1));
            return Reply.html(200, b.title, "<p>" + esc(b.blurb) + "</p><p><img src=\"/img/cover/" + b.id + "_detail.png\" alt=\"\"/></p>");
        });
        on("/img/cover/(\\d+)_(list|detail)\\.png", (r, m) -> {
            Book b = book(id(m, 1));
            int scale = m.group(2).equals("detail") ? 2 : 1;
            return png("cover" + b.id, COVER_W * scale, COVER_H * scale, b.colour, null);
        });
        on("/img/user/(\\d+)\\.png", (r, m) -> {
            User u = user(id(m, 1));
            return png("user" + u.id, 96, 96, Archive.colour(u.id + 50), u.avatar);
        });
        on("/img/library/(\\d+)\\.png", (r, m) -> {
            Shelf s = data.shelves.get(id(m, 1));
            if (s == null) { throw notFound("Library"); }
            return png("library" + s.id, 96, 96, Archive.colour(s.id + 20), s.avatar);
        });
        on("/img/(category|contributor|publisher)/(\\d+)\\.png", (r, m) -> {
            int id = id(m, 2);
            boolean known = m.group(1).equals("category") ? data.categories.containsKey(id)
                    : m.group(1).equals("contributor") ? data.contributors.containsKey(id) : data.publishers.containsKey(id);
            if (!known) { throw notFound(m.group(1)); }
            return png(m.group(1) + id, PHOTO, PHOTO, Archive.colour(id + m.group(1).length() * 31), null);
        });
        on("/img/ui/(\\w+)\\.png", (r, m) -> png("ui" + m.group(1), 64, 64, Archive.colour(m.group(1).hashCode() & 0xffff), null));
    }
}
