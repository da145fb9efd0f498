/*
 * Part of the replacement backend (stand-in for the app's API server, which can't be had).
 * JSON helpers: the envelope of API.md section 2 and the shapes of the models of API.md section 7
 * (JSON key = the app's model field name), computed for the user who asks.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Data.Book;
import stubserver.Data.Chapter;
import stubserver.Data.Shelf;
import stubserver.Data.User;

final class Json {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String API = "/api/v4";

    final Data d;
    /** scheme://host:port the client used, for absolute URLs. */
    final String host;
    /** The signed-in user asking (null before sign-in). */
    final User me;

    Json(Data d, String host, User me) {
        this.d = d;
        this.host = host;
        this.me = me;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String ok(Object data) {
        return GSON.toJson(obj("status", 200, "data", data));
    }

    /** Error body: status and the five keys the app reads in order (message, title, button, image). */
    static Map<String, Object> error(int status, String message, String title, String button, String image) {
        return obj("status", status, "message", message, "title", title, "button", button, "image", image);
    }

    /** One page (1-based) of a list, with the pagination the app pages by (total_pages >= 1). */
    static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), (Math.max(page, 1) - 1) * Data.PAGE_SIZE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Data.PAGE_SIZE)));
    }

    static Map<String, Object> pagination(int size, int page) {
        int total = Math.max(1, (size + Data.PAGE_SIZE - 1) / Data.PAGE_SIZE);
        int current = Math.min(Math.max(page, 1), total);
        return obj("current_page", current, "total_pages", total, "next_page", Math.min(current + 1, total));
    }

    static String date(long epochSeconds) {
        return DateTimeFormatter.ofPattern("dd-MM-yyyy").format(Instant.ofEpochSecond(epochSeconds).atOffset(ZoneOffset.UTC));
    }

    // ---------------------------------------------------------------- books

    String cover(Book b, String kind) {
        return host + "/img/cover/" + b.id + "_" + kind + ".png";
    }

    Map<String, Object> book(Book b) {
        return book(b, me);
    }

    /** A full Book (API.md 7.2 and 7.4); progress figures are those of progressOf. */
    Map<String, Object> book(Book b, User progressOf) {
        List<Object> authorsInfo = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int a : b.authors) {
            names.add(d.contributors.get(a).name());
            authorsInfo.add(obj("id", a, "name", d.contributors.get(a).name()));
        }
        List<Integer> cats = new ArrayList<>();
        for (int c : b.categories) {
            for (Data.Category k = d.categories.get(c); k != null; k = d.categories.get(k.parent())) {
                cats.add(0, k.id());
            }
        }
        String p = API + "/edition/" + b.id;
        Data.Person pub = d.publishers.get(b.publisherId);
        return obj("id", b.id, "title", b.title, "authors", String.join(", ", names), "authors_info", authorsInfo,
                "description", b.blurb, "summary_max_length", 40, "isbn", b.isbn, "language", b.language,
                "cover", obj("list", cover(b, "list"), "detail", cover(b, "detail"), "width", StubServer.COVER_W, "height", StubServer.COVER_H),
                "publisher", obj("id", pub.id(), "name", pub.name()), "categories", cats,
                "likes", d.likes(b), "reads", d.reads(b), "comments", d.commentCount(b),
                "number_pages", String.valueOf(b.totalPages()), "real_publishing_date", b.published,
                "percent_read", progressOf == null ? 0.0 : d.percentRead(progressOf, b),
                "percent_available", progressOf == null ? 0.0 : d.percentAvailable(progressOf, b),
                "free", b.access == Data.Access.FREE, "adult_content", b.adult, "social_action_enabled", true,
                "audioBook", false, "share_link", host + "/book/" + b.id + "?ref=share", // the app appends "&utm_..."
                "paths", obj("create_favorite", p + "/favorite/create", "delete_favorite", p + "/favorite/destroy",
                        "comments", p + "/comments", "create_comment", p + "/comments/create",
                        "update_comment", p + "/comments/update", "destroy_comment", p + "/comments/destroy",
                        "bookmarks", p + "/bookmarks", "highlights", p + "/highlights",
                        "can_read", API + "/can_read/" + b.id, "read", p, "download", p + "/download"));
    }

    List<Object> books(Collection<Book> list, User progressOf) {
        List<Object> out = new ArrayList<>();
        for (Book b : list) {
            out.add(book(b, progressOf));
        }
        return out;
    }

    /** LibraryBooks / Reading / Favorites / Releases / Search shape: one page of books plus pagination. */
    Map<String, Object> bookPage(List<Book> all, int page, User progressOf) {
        return obj("books", books(page(all, page), progressOf), "pagination", pagination(all.size(), page));
    }

    // ---------------------------------------------------------------- editions and chapters

    /** Edition (API.md 7.1/7.4). resBase: where chapter resources and CSS live (http for online, basePATH for downloads). */
    Map<String, Object> edition(Book b, boolean withContent, String resBase, String token) {
        Data.Session s = me.sessions.get(b.id);
        List<Object> chapters = new ArrayList<>();
        for (Chapter c : b.chapters) {
            chapters.add(chapter(b, c, withContent, resBase));
        }
        return obj("book", book(b), "font_size", me.fontSize, "font_family", me.fontFamily,
                "css", List.of(resBase + "/css/style.css"),
                "premium_until", d.entitled(me, b) ? d.premiumUntil(me) : 0L, "purchase_error_popup", false,
                "resources_path", host + API + "/edition/" + b.id + "/resources.tar?auth_token=" + token,
                "reader_session", obj("chapterIndex", s == null ? 0 : s.chapterIndex,
                        "startOffset", s == null ? 0.0 : s.start, "endOffset", s == null ? 0.0 : s.end),
                "formInfo", obj("showUser", "false", "formCode", "", "chapterForm", "", "baseUrl", ""),
                "chapters", chapters);
    }

    /** Chapter: content only when asked for and the chapter is open to the user. */
    Map<String, Object> chapter(Book b, Chapter c, boolean withContent, String resBase) {
        boolean blocked = d.blocked(me, b, c);
        List<Double> marks = new ArrayList<>();
        for (Data.Bookmark m : d.bookmarks) {
            if (m.userId == me.id && m.chapterId == c.id) {
                marks.add(m.start);
            }
        }
        List<Object> hls = new ArrayList<>();
        for (Data.Highlight h : d.highlights.values()) {
            if (h.userId == me.id && h.chapterId == c.id) {
                hls.add(highlight(b, c, h));
            }
        }
        Map<String, Object> m = obj("id", c.id, "title", c.title, "code", c.code, "blocked", String.valueOf(blocked),
                "play_order", c.index + 1, "numberOfWords", c.words, "chapter_pages", c.pages,
                "previous_chapters_pages", c.previousPages, "bookmarks", marks, "highlights", hls);
        if (withContent) {
            m.put("content", blocked ? "" : c.html.replace("{RES}", resBase));
        }
        return m;
    }

    static int page(Chapter c, double percent) {
        return c.previousPages + Math.min(c.pages - 1, (int) (percent * c.pages)) + 1;
    }

    Map<String, Object> highlight(Book b, Chapter c, Data.Highlight h) {
        return obj("id", String.valueOf(h.id), "title", c.title, "text", h.text, "note", h.note, "xpath", h.xpath,
                "percent", h.percent, "page", page(c, h.percent), "chapter_index", c.index, "timestamp", h.timestamp);
    }

    Map<String, Object> bookmark(Chapter c, Data.Bookmark m) {
        return obj("title", c.title, "percent", m.start, "page", page(c, m.start), "chapter_index", c.index, "timestamp", m.timestamp);
    }

    // ---------------------------------------------------------------- users, shelves, profiles

    String avatar(User u) {
        return host + "/img/user/" + u.id + ".png?v=" + u.avatarVersion;
    }

    /** A User; the signed-in user's own copy carries e-mail, token, lists and shelves. */
    Map<String, Object> user(User u, String token) {
        boolean self = me != null && me.id == u.id;
        LocalDate birth = Data.parseBirthday(u.birthday);
        String up = API + "/user/" + u.id;
        Shelf staff = d.shelves.get(d.staffShelfId);
        List<Object> folders = new ArrayList<>();
        for (Shelf s : d.shelvesOf(u.id, self)) {
            folders.add(shelf(s));
        }
        Map<String, Object> m = obj("id", u.id, "name", u.name, "surname", u.surname, "username", u.username,
                "email", self ? u.email : "", "avatar", avatar(u), "books_language", u.booksLanguage,
                "profile_path", up + "/profile", "premium_until", d.premiumUntil(u), "promotion_active", 0L,
                "timestamp", Data.now(), "api_version", Data.API_VERSION, "web", u.web, "gender", u.gender,
                "birthday", u.birthday, "year_birthday", birth == null ? 0 : birth.getYear(),
                "month_birthday", birth == null ? 0 : birth.getMonthValue() - 1, "day_birthday", birth == null ? 0 : birth.getDayOfMonth(),
                "invitation_token", "inv" + Integer.toHexString(u.id * 7919), "can_be_premium", !d.premium(u),
                "show_categories", true, "show_search", true, "newUser", u.newUser, "description", u.description,
                "paths", obj("profile_path", up + "/profile", "follow_path", up + "/follow", "unfollow_path", up + "/unfollow"),
                "following", me != null && me.following.contains(u.id), "folders", folders,
                "libraries", folders.size());
        if (staff != null) {
            m.put("recommended_shelf", shelf(staff));
        }
        if (self) {
            m.put("auth_token", token);
            m.put("favorites", new ArrayList<>(u.favorites));
            m.put("readings", new ArrayList<>(u.readings));
        }
        return m;
    }

    /** Libraries: "private" must be a string. */
    Map<String, Object> shelf(Shelf s) {
        return obj("id", s.id, "name", s.name, "description", s.description,
                "avatar", host + "/img/library/" + s.id + ".png?v=" + s.avatarVersion,
                "books_path", API + "/library/" + s.id + "/books", "books_count", s.books.size(),
                "followers", d.shelfFollowers(s), "private", String.valueOf(s.isPrivate),
                "following", me != null && me.followedShelves.contains(s.id));
    }

    /** Profile; others see only public shelves. Also the reply of shelf create/update/destroy. */
    Map<String, Object> profile(User u) {
        boolean self = me != null && me.id == u.id;
        List<Object> libs = new ArrayList<>();
        for (Shelf s : d.shelvesOf(u.id, self)) {
            libs.add(shelf(s));
        }
        int followers = (int) d.users.values().stream().filter(x -> x.following.contains(u.id)).count();
        return obj("owner_id", u.id, "libraries", libs, "followers_count", followers, "following_count", u.following.size(),
                "books_count", shelfBooks(u, self).size(), "favorites_count", u.favorites.size(), "libraries_count", libs.size());
    }

    /** A user's books: every book on the shelves the viewer may see, once each. */
    List<Book> shelfBooks(User u, boolean withPrivate) {
        List<Book> out = new ArrayList<>();
        for (Shelf s : d.shelvesOf(u.id, withPrivate)) {
            for (int id : s.books) {
                Book b = d.books.get(id);
                if (b != null && !out.contains(b)) {
                    out.add(b);
                }
            }
        }
        return out;
    }

    Map<String, Object> contributor(Data.Person p) {
        return obj("id", p.id(), "name", p.name(), "description", p.description(), "photo", host + "/img/contributor/" + p.id() + ".png",
                "photo_height", StubServer.PHOTO, "photo_widht", StubServer.PHOTO);
    }

    Map<String, Object> comment(Data.Comment c) {
        User u = d.users.get(c.userId);
        return obj("id", c.id, "body", c.body, "timestamp", c.timestamp, "user_id", u.id, "name", u.name + " " + u.surname,
                "username", u.username, "avatar", avatar(u),
                "user", obj("id", u.id, "name", u.name, "surname", u.surname, "username", u.username, "avatar", avatar(u)));
    }

    /** Subscription (P3); without one, an empty, non-premium answer. */
    Map<String, Object> subscription(User u) {
        Data.Subscription s = d.premium(u) ? u.subscription : null;
        List<Object> redeemed = books(u.redeemed.stream().map(d.books::get).toList(), u);
        return obj("id", s == null ? "" : s.id, "business_model", s == null ? "" : "AYCRL", "type", s == null ? "" : "android",
                "expiration_date", s == null ? 0L : s.expiration, "promotion_active", 0L, "purchase_confirmation", s != null,
                "formatted_expiration_date", s == null ? "" : date(s.expiration),
                "editions_limit", s == null ? 0 : Data.EXCHANGE_LIMIT, "editions_redeemed", s == null ? List.of() : redeemed,
                "cancelable", s != null);
    }

    /** CanRedeem for a book: whether it can be redeemed now, the limit, and what was redeemed. */
    Map<String, Object> canRedeem(Book b) {
        return obj("can_redeem", d.canRedeem(me, b), "editions_limit", d.premium(me) ? Data.EXCHANGE_LIMIT : 0,
                "editions_redeemed", books(me.redeemed.stream().map(d.books::get).toList(), me));
    }
}
