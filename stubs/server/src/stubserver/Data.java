/*
 * Part of the replacement backend (stand-in for the app's API server, which can't be had).
 * The seed data (users, books with editions and chapters, contributors, publishers, categories,
 * shelves, home carousels), the state that requests change, and the entitlement rules.
 * Everything lives in memory; a new server starts from the seed again.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the server's records in mutable in-memory maps and lists keyed by id, fills them once from
 * the constructor, and works out everything else on demand. The access checks build on each other:
 * premium compares the subscription's expiration with now() in epoch seconds, entitled applies the
 * book's Access on top of that, blocked always leaves chapter index 0 open, and percentAvailable
 * adds up the words of the chapters that are not blocked. Chapter ids are bookId * 100 + position
 * + 1 (book 3's second chapter is 302), and chapter(int) finds the book again by dividing by 100.
 * Likes, reads and shelf followers are counted again over all users on each call and are not
 * stored.
 */
final class Data {

    static final int PAGE_SIZE = 8;
    /** Exchange-only titles a subscription may redeem. */
    static final int EXCHANGE_LIMIT = 2;
    static final long SUBSCRIPTION_DAYS = 30;
    static final long TOKEN_TTL = 30L * 86400;
    static final String API_VERSION = "2.2.0";
    static final List<String> FONTS = List.of("Lato", "PTSerif", "NotoSerif", "Quattrocento");

    /** A book's terms: free for everyone, included in a subscription, or redeemable with a subscription's exchange slots. */
    enum Access { FREE, SUBSCRIPTION, EXCHANGE }

    static final class User {
        int id;
        String email, salt, passwordHash, name, surname = "", username, gender = "", birthday = "", description = "", web = "";
        String booksLanguage = "es", facebookToken, googleToken;
        byte[] avatar;
        int avatarVersion;
        boolean newUser, gdprAccepted, gdprRejected, messageSeen;
        int resetRequests;
        double fontSize = 16.0;
        String fontFamily = "Lato";
        Subscription subscription;
        final Set<Integer> favorites = new LinkedHashSet<>(), readings = new LinkedHashSet<>(),
                following = new LinkedHashSet<>(), redeemed = new LinkedHashSet<>(), followedShelves = new LinkedHashSet<>();
        final Map<Integer, Session> sessions = new HashMap<>();
        final Map<String, String> device = new HashMap<>();
    }

    static final class Subscription {
        String id, product, purchase;
        long started, expiration;
    }

    static final class Session {
        int chapterIndex;
        double start, end;
        long timestamp;
    }

    static final class Token {
        final int userId;
        final long issued;
        boolean revoked;

        Token(int userId, long issued) {
            this.userId = userId;
            this.issued = issued;
        }
    }

    static final class Book {
        int id, publisherId, baseReads, colour;
        String title, language, isbn, blurb;
        int[] authors, categories;
        long published;
        Access access;
        boolean adult;
        final List<Chapter> chapters = new ArrayList<>();

        int totalPages() {
            return chapters.stream().mapToInt(c -> c.pages).sum();
        }
    }

    static final class Chapter {
        int id, index, words, pages, previousPages;
        String title, code, html;
    }

    record Person(int id, String name, String description) {
    }

    record Category(int id, int parent, String en, String es) {
        String name(String locale) {
            return "es".equals(locale) ? es : en;
        }
    }

    static final class Shelf {
        int id, ownerId, avatarVersion;
        String name, description = "";
        boolean isPrivate;
        byte[] avatar;
        final List<Integer> books = new ArrayList<>();
    }

    static final class Comment {
        int id, userId, bookId;
        String body;
        long timestamp;
    }

    static final class Highlight {
        int id, userId, bookId, chapterId;
        double percent;
        String text, note, xpath, clientId;
        long timestamp;
    }

    static final class Bookmark {
        int userId, bookId, chapterId;
        double start, end;
        long timestamp;
    }

    record Event(int userId, String kind, int targetId, String detail, long timestamp) {
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Book> books = new LinkedHashMap<>();
    final Map<Integer, Person> contributors = new LinkedHashMap<>();
    final Map<Integer, Person> publishers = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Shelf> shelves = new LinkedHashMap<>();
    final Map<Integer, Highlight> highlights = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Bookmark> bookmarks = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, Token> tokens = new HashMap<>();
    /** Sync rows already applied (user, URL, timestamp) and their result, so the app's re-sent queue rows change nothing twice. */
    final Map<String, Integer> appliedSyncRows = new HashMap<>();
    /** Home carousels: id -> English and Spanish title. */
    final Map<Integer, String[]> carousels = new LinkedHashMap<>();
    /** The editors' public shelf shown as every user's recommended shelf and as the "staff picks" carousel. */
    int staffShelfId;
    private int nextId = 1000;
    private final SecureRandom random = new SecureRandom();

    Data() {
        seed();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    int newId() {
        return nextId++;
    }

    // ---------------------------------------------------------------- accounts and tokens

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + "\n" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean checkPassword(User u, String password) {
        return password != null && MessageDigest.isEqual(
                u.passwordHash.getBytes(StandardCharsets.US_ASCII), hash(u.salt, password).getBytes(StandardCharsets.US_ASCII));
    }

    void setPassword(User u, String password) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        u.salt = HexFormat.of().formatHex(b);
        u.passwordHash = hash(u.salt, password);
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) { return u; }
        }
        return null;
    }

    User addUser(int id, String email, String password, String name, String surname) {
        User u = new User();
        u.id = id;
        u.email = email;
        setPassword(u, password);
        u.name = name;
        u.surname = surname;
        u.username = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_.]", "");
        users.put(id, u);
        return u;
    }

    /** URL-safe (hex) token, as the app pastes tokens into URLs unencoded. */
    String issueToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String t = HexFormat.of().formatHex(b);
        tokens.put(t, new Token(u.id, now()));
        return t;
    }

    /** The user of a live token, or null (unknown, revoked or expired). */
    User userOfToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.revoked || t.issued + TOKEN_TTL < now()) { return null; }
        return users.get(t.userId);
    }

    // ---------------------------------------------------------------- entitlements

    boolean premium(User u) {
        return u.subscription != null && u.subscription.expiration > now();
    }

    long premiumUntil(User u) {
        return premium(u) ? u.subscription.expiration : 0;
    }

    /** May the user read the whole book? Free books yes; others only with a live subscription, exchange titles once redeemed. */
    boolean entitled(User u, Book b) {
        switch (b.access) {
            case FREE:
                return true;
            case SUBSCRIPTION:
                return premium(u);
            default:
                return premium(u) && u.redeemed.contains(b.id);
        }
    }

    /** A chapter is blocked unless the user is entitled; the first one is always open as a preview. */
    boolean blocked(User u, Book b, Chapter c) {
        return c.index > 0 && !entitled(u, b);
    }

    /** Exchange titles a subscriber has not redeemed yet can be previewed and redeemed while slots are left. */
    boolean canRedeem(User u, Book b) {
        return b.access == Access.EXCHANGE && premium(u) && !u.redeemed.contains(b.id) && u.redeemed.size() < EXCHANGE_LIMIT;
    }

    /** Known to be under 18 from the stored birthday (unknown birthdays are not assumed to be minors). */
    boolean minor(User u) {
        LocalDate d = parseBirthday(u.birthday);
        return d != null && Period.between(d, LocalDate.now(ZoneOffset.UTC)).getYears() < 18;
    }

    static LocalDate parseBirthday(String s) {
        if (s == null || s.isEmpty()) { return null; }
        try {
            String[] p = s.split("-");
            return LocalDate.of(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- reading state

    Chapter chapter(int chapterId) {
        Book b = books.get(chapterId / 100);
        if (b != null) {
            for (Chapter c : b.chapters) {
                if (c.id == chapterId) { return c; }
            }
        }
        return null;
    }

    /** Fraction of the book read, from the user's reading session. */
    double percentRead(User u, Book b) {
        Session s = u.sessions.get(b.id);
        if (s == null || b.chapters.isEmpty()) { return 0.0; }
        Chapter c = b.chapters.get(Math.min(s.chapterIndex, b.chapters.size() - 1));
        return Math.min(1.0, (c.previousPages + s.start * c.pages) / b.totalPages());
    }

    /** Fraction of the book's words open to the user. */
    double percentAvailable(User u, Book b) {
        int all = 0, open = 0;
        for (Chapter c : b.chapters) {
            all += c.words;
            open += blocked(u, b, c) ? 0 : c.words;
        }
        return all == 0 ? 0.0 : (double) open / all;
    }

    int likes(Book b) {
        return (int) users.values().stream().filter(u -> u.favorites.contains(b.id)).count();
    }

    int reads(Book b) {
        return b.baseReads + (int) users.values().stream().filter(u -> u.readings.contains(b.id) || u.sessions.containsKey(b.id)).count();
    }

    int commentCount(Book b) {
        return (int) comments.stream().filter(c -> c.bookId == b.id).count();
    }

    /** Books in a category or any of its sub-categories. */
    boolean inCategory(Book b, int categoryId) {
        for (int c : b.categories) {
            for (Category k = categories.get(c); k != null; k = categories.get(k.parent())) {
                if (k.id() == categoryId) { return true; }
            }
        }
        return false;
    }

    List<Shelf> shelvesOf(int userId, boolean withPrivate) {
        List<Shelf> out = new ArrayList<>();
        for (Shelf s : shelves.values()) {
            if (s.ownerId == userId && (withPrivate || !s.isPrivate)) {
                out.add(s);
            }
        }
        return out;
    }

    int shelfFollowers(Shelf s) {
        return (int) users.values().stream().filter(u -> u.followedShelves.contains(s.id)).count();
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        contributors.put(1, new Person(1, "Marta Olmedo", "Novelista madrileña; escribe sobre ciudades y el paso del tiempo."));
        contributors.put(2, new Person(2, "Henry Vale", "Writer of coastal mysteries and quiet detectives."));
        contributors.put(3, new Person(3, "Iris Okafor", "Physicist and science writer."));
        contributors.put(4, new Person(4, "Tomás Ferrer", "Historiador del comercio marítimo."));
        contributors.put(5, new Person(5, "Lena Brandt", "Author and illustrator of picture books."));
        contributors.put(6, new Person(6, "Samuel Reyes", "Science fiction about small crews and long journeys."));
        contributors.put(7, new Person(7, "Claire Dubois", "Novelist and translator."));
        contributors.put(8, new Person(8, "Noah Whitfield", "Essayist."));

        publishers.put(1, new Person(1, "Northwind Press", "Independent publisher of fiction and essays."));
        publishers.put(2, new Person(2, "Editorial Alba", "Narrativa e historia en español."));
        publishers.put(3, new Person(3, "Little Lantern Books", "Picture books for young readers."));

        for (Category c : List.of(
                new Category(1, 0, "Fiction", "Ficción"), new Category(11, 1, "Mystery", "Misterio"),
                new Category(12, 1, "Science fiction", "Ciencia ficción"), new Category(13, 1, "Romance", "Romántica"),
                new Category(2, 0, "Non-fiction", "No ficción"), new Category(21, 2, "History", "Historia"),
                new Category(22, 2, "Science", "Ciencia"), new Category(3, 0, "Children", "Infantil"),
                new Category(31, 3, "Picture books", "Álbumes ilustrados"))) {
            categories.put(c.id, c);
        }

        book(1, "The Lighthouse Keeper's Log", "en", new int[]{2}, 1, new int[]{11}, Access.FREE, false, "2021-03-10", 40,
                "A keeper's logbook turns up a name that should not be there.", "The Fog Bell", "A Light on the Rocks", "The Last Entry");
        book(2, "La ciudad de los relojes", "es", new int[]{1}, 2, new int[]{12}, Access.SUBSCRIPTION, false, "2022-09-01", 25,
                "Una ciudad donde cada reloj marca una hora distinta.", "El primer tic", "Engranajes", "Medianoche");
        book(3, "Salt and Stars", "en", new int[]{6}, 1, new int[]{12}, Access.SUBSCRIPTION, false, "2023-01-15", 12,
                "Four people, one small ship, and a very long way home.", "Launch", "Drift");
        book(4, "Crónicas del puerto viejo", "es", new int[]{4}, 2, new int[]{21}, Access.FREE, false, "2019-06-20", 31,
                "Historia de un puerto y de quienes vivieron de él.", "Los muelles", "Mercaderes", "La gran tormenta");
        book(5, "The Quiet Atom", "en", new int[]{3}, 1, new int[]{22}, Access.EXCHANGE, false, "2023-05-02", 8,
                "A gentle tour of the very small.", "Small Things", "Fields", "Measuring");
        book(6, "Midnight Letters", "en", new int[]{7}, 1, new int[]{13}, Access.SUBSCRIPTION, true, "2022-02-14", 19,
                "Letters written after midnight, for adult readers.", "First Letter", "Second Letter");
        book(7, "Pip the Paper Fox", "en", new int[]{5}, 3, new int[]{31}, Access.FREE, false, "2020-11-05", 27,
                "A fox folded from paper learns about the wind.", "Pip Wakes Up", "The Windy Day");
        book(8, "Mapas del invierno", "es", new int[]{1, 7}, 2, new int[]{13}, Access.SUBSCRIPTION, false, "2024-01-08", 5,
                "Tres meses de cartas entre dos ciudades frías.", "Enero", "Febrero", "Marzo");
        book(9, "Empires of Grain", "en", new int[]{4, 8}, 1, new int[]{21}, Access.EXCHANGE, false, "2021-08-30", 14,
                "How wheat, rice and maize shaped the old empires.", "Seeds", "Rivers", "Markets");
        book(10, "El gato que contaba estrellas", "es", new int[]{5}, 3, new int[]{31}, Access.FREE, false, "2018-04-12", 22,
                "Un gato, un tejado y todas las estrellas de la noche.", "La noche", "El tejado");
        book(11, "The Glass Orchard", "en", new int[]{2}, 1, new int[]{11}, Access.SUBSCRIPTION, false, "2024-03-03", 9,
                "Someone is breaking the panes of the town's glasshouse.", "The Orchard", "Broken Panes", "Harvest");
        book(12, "Notes on Walking", "en", new int[]{8}, 1, new int[]{2}, Access.SUBSCRIPTION, false, "2020-07-07", 11,
                "Short essays written on foot.", "Setting Out", "Paths", "Home Again");

        User ana = addUser(1, "ana@example.org", "ana-secret1", "Ana", "Ruiz");
        ana.gender = "female";
        ana.birthday = "1990-5-7";
        ana.description = "Reader of mysteries.";
        ana.facebookToken = "fb-test-token-ana";
        User ben = addUser(2, "ben@example.org", "ben-secret2", "Ben", "Carter");
        ben.gender = "male";
        ben.birthday = "2012-3-14";
        ben.booksLanguage = "en";
        User carla = addUser(3, "carla@example.org", "carla-secret3", "Carla", "Mendes");
        carla.googleToken = "google-test-token-carla";
        User editors = addUser(4, "editors@example.org", "editors-secret4", "Reading Room", "Editors");
        editors.description = "The editors' picks.";

        ana.favorites.addAll(List.of(1, 4));
        carla.favorites.add(2);
        ana.following.add(3);
        carla.following.add(1);
        ben.following.add(1);
        ana.readings.add(1);
        Session s = new Session();
        s.chapterIndex = 1;
        s.start = 0.4;
        s.end = 0.5;
        s.timestamp = now() - 3600;
        ana.sessions.put(1, s);

        shelf(10, 1, "Summer reading", false, 1, 3);
        shelf(11, 1, "Private notes", true, 7);
        shelf(12, 3, "Classics", false, 2, 4, 6);
        staffShelfId = shelf(13, 4, "Staff picks", false, 1, 2, 5, 8, 11).id;
        carla.followedShelves.add(10);

        Comment c = new Comment();
        c.id = newId();
        c.userId = 3;
        c.bookId = 1;
        c.body = "Couldn't put it down.";
        c.timestamp = now() - 86400;
        comments.add(c);

        carousels.put(1, new String[]{"New releases", "Novedades"});
        carousels.put(2, new String[]{"Free to read", "Gratis"});
        carousels.put(3, new String[]{"Staff picks", "Recomendados"});
        carousels.put(4, new String[]{"Most liked", "Los más queridos"});
    }

    private Shelf shelf(int id, int owner, String name, boolean isPrivate, Integer... bookIds) {
        Shelf s = new Shelf();
        s.id = id;
        s.ownerId = owner;
        s.name = name;
        s.isPrivate = isPrivate;
        s.books.addAll(Arrays.asList(bookIds));
        shelves.put(id, s);
        return s;
    }

    private void book(int id, String title, String lang, int[] authors, int publisher, int[] cats, Access access,
                      boolean adult, String published, int baseReads, String blurb, String... chapterTitles) {
        Book b = new Book();
        b.id = id;
        b.title = title;
        b.language = lang;
        b.authors = authors;
        b.publisherId = publisher;
        b.categories = cats;
        b.access = access;
        b.adult = adult;
        b.published = LocalDate.parse(published).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        b.baseReads = baseReads;
        b.blurb = blurb;
        b.colour = Archive.colour(id);
        b.isbn = isbn(id);
        int previous = 0;
        for (int i = 0; i < chapterTitles.length; i++) {
            Chapter c = new Chapter();
            c.id = id * 100 + i + 1;
            c.index = i;
            c.title = chapterTitles[i];
            c.code = "ch" + (i + 1);
            c.html = chapterHtml(b, c);
            c.words = c.html.replaceAll("<[^>]*>", " ").trim().split("\\s+").length;
            c.pages = Math.max(1, (c.words + 249) / 250);
            c.previousPages = previous;
            previous += c.pages;
            b.chapters.add(c);
        }
        books.put(id, b);
    }

    /** A 13-digit ISBN with a valid check digit. */
    private static String isbn(int id) {
        String s = String.format("978000000%03d", id);
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (s.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return s + (10 - sum % 10) % 10;
    }

    private static final String[] EN = {
        "The morning came in grey and slow, and nobody in the house spoke of what had happened the night before.",
        "She kept the notebook in her coat, and every so often she took it out to read the last line again.",
        "Outside, the wind pushed against the windows as if it wanted to be let in.",
        "He had learned long ago that most answers arrive late, and usually by the back door.",
        "There was a map on the table, folded so many times that the roads had worn away at the creases.",
        "They walked without hurry, counting the lamps along the road until the count no longer mattered.",
        "Somewhere below, water moved against stone with the patience of something that had all the time in the world.",
        "It was not the first time the town had been wrong, but it was the first time anyone had written it down.",
    };
    private static final String[] ES = {
        "La mañana llegó gris y lenta, y nadie en la casa habló de lo ocurrido la noche anterior.",
        "Guardaba el cuaderno en el abrigo y de vez en cuando lo sacaba para leer otra vez la última línea.",
        "Fuera, el viento empujaba las ventanas como si quisiera entrar.",
        "Había aprendido hacía tiempo que las respuestas llegan tarde, y casi siempre por la puerta de atrás.",
        "Sobre la mesa había un mapa doblado tantas veces que los caminos se habían borrado en los pliegues.",
        "Caminaban sin prisa, contando las farolas del camino hasta que la cuenta dejó de importar.",
        "Allá abajo, el agua se movía contra la piedra con la paciencia de quien tiene todo el tiempo del mundo.",
        "No era la primera vez que el pueblo se equivocaba, pero sí la primera que alguien lo dejaba por escrito.",
    };

    /** Chapter text: paragraphs picked from a small sentence pool by book and chapter; the first chapter shows the book's picture. */
    private static String chapterHtml(Book b, Chapter c) {
        String[] pool = "es".equals(b.language) ? ES : EN;
        StringBuilder sb = new StringBuilder("<h1>").append(c.title).append("</h1>\n");
        if (c.index == 0) {
            sb.append("<p><img src=\"{RES}/images/cover.png\" alt=\"\"/></p>\n<p><em>").append(b.blurb).append("</em></p>\n");
        }
        int paragraphs = 6 + (b.id + c.index * 3) % 7;
        for (int p = 0; p < paragraphs; p++) {
            sb.append("<p>");
            for (int s = 0; s < 5; s++) {
                sb.append(pool[(b.id * 7 + c.index * 3 + p * 5 + s) % pool.length]).append(' ');
            }
            sb.setLength(sb.length() - 1);
            sb.append("</p>\n");
        }
        return sb.toString();
    }

    /** Stylesheet shipped in the resources archive and served online. */
    static String css(Book b) {
        return "body { font-family: serif; line-height: 1.5; margin: 0 1em; }\n"
                + "h1 { font-size: 1.4em; color: #" + String.format("%06x", b.colour) + "; }\n"
                + "img { max-width: 40%; }\n";
    }
}
