// Stand-in for the remote CampusBooks book-price service (api.campusbooks.com) and the Amazon
// top-seller RSS feeds (www.amazon.com), which can't be had here. Every answer is computed from
// the small data set in stubs/server/data/ (read relative to the working directory). The app
// reaches it through the JVM HTTP proxy settings (useAsProxy); the cover images it links to are
// served directly on http://127.0.0.1:PORT/images/ISBN10.png.
package com.daltevia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Answers the CampusBooks search, bookinfo, prices, buybackprices and bookprices calls and the
 * Amazon bestseller and new-release feeds from TSV tables loaded once in the constructor. handle
 * routes each request by its URI host and path to api, rss or image, and anything unmatched gets a
 * 404. Prices are not market quotes: each one is the book's MSRP times a fixed factor for the
 * seller, buyer or store, rounded to cents, so the same book always gets the same prices.
 */
public final class BookPriceServer {
    private static final String API_HOST = "api.campusbooks.com";
    private static final String AMAZON_HOST = "www.amazon.com";
    private static final int PAGE_SIZE = 3;
    private static final double DEFAULT_RADIUS_MILES = 25;   // school (lat/lon without miles) and zip searches
    private static final int COVER_WIDTH = 75, COVER_HEIGHT = 100;
    private static final Pattern RSS_PATH =
            Pattern.compile("/rss/(bestsellers|new-releases)/books/(?:(\\d+)/)?ref=pd_(ts|nr)_rss_link");
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/(\\d{9}[\\dX])\\.png");

    private record Book(String isbn10, String isbn13, String title, String author, String binding, double msrp,
            String pages, String publisher, String published, String edition, String description) {}
    private record Seller(String id, String name, String conditionId, String condition, double factor,
            double shipping, String availabilityId, String availability, String link, String comments) {}
    private record Buyer(String id, String name, double newFactor, double usedFactor, String link, String notes) {}
    private record Place(String id, boolean library, String name, String phone, String addr1, String addr2,
            String city, String state, String zip, String lat, String lon, double factor, String conditionId,
            String condition, String link) {}
    private record Feed(String name, List<String> isbns) {}
    private record Reply(int status, String type, byte[] body) {}

    /** A request the service refuses: answered as status="fail" with this text. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        Fail(String message) { super(message); }
    }

    private final List<Book> catalogue = new ArrayList<>();
    private final Map<String, Book> byIsbn = new HashMap<>();          // ISBN-10 and ISBN-13
    private final List<Seller> sellers = new ArrayList<>();
    private final List<Buyer> buyers = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private final Map<String, double[]> zips = new HashMap<>();
    private final Map<String, Feed> feeds = new HashMap<>();          // "bestsellers/5" -> feed
    private final HttpServer server;
    private final ExecutorService executor;

    private BookPriceServer(Path dir) throws IOException {
        for (String[] f : table(dir, "books.tsv", 11)) {
            Book b = new Book(f[0], f[1], f[2], f[3], f[4], Double.parseDouble(f[5]), f[6], f[7], f[8], f[9], f[10]);
            catalogue.add(b);
            byIsbn.put(b.isbn10, b);
            byIsbn.put(b.isbn13, b);
        }
        for (String[] f : table(dir, "merchants.tsv", 10))
            sellers.add(new Seller(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]),
                    f[6], f[7], f[8], f[9]));
        for (String[] f : table(dir, "buyback.tsv", 6))
            buyers.add(new Buyer(f[0], f[1], factor(f[2]), factor(f[3]), f[4], f[5]));
        for (String[] f : table(dir, "places.tsv", 15))
            places.add(new Place(f[0], f[1].equals("LIBRARY"), f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9],
                    f[10], Double.parseDouble(f[11]), f[12], f[13], f[14]));
        for (String[] f : table(dir, "zips.tsv", 4))
            zips.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
        for (String[] f : table(dir, "feeds.tsv", 4)) {
            List<String> isbns = List.of(f[3].split(","));
            for (String isbn : isbns)
                if (!byIsbn.containsKey(isbn)) throw new IOException("feeds.tsv: " + isbn + " is not in books.tsv");
            feeds.put(f[0] + "/" + f[1], new Feed(f[2], isbns));
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BookPriceServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);   // everything is dispatched on the request URI's host and path
    }

    /** Binds 127.0.0.1 on a free port, loads the data and starts serving. */
    public static BookPriceServer start() throws IOException {
        BookPriceServer s = new BookPriceServer(Paths.get("stubs/server/data"));
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Routes the JVM's java.net.URL traffic through this server (it acts as the HTTP proxy). */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** Stops serving and clears the proxy settings if they still point here. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if ("127.0.0.1".equals(System.getProperty("http.proxyHost"))
                && String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            // The host is read from the absolute URI a client sends to its HTTP proxy, so requests
            // for the two remote hosts are answered here and never leave the machine; a direct
            // request carries no host and can only fetch a cover.
            if (host.equals(API_HOST)) reply = api(path, query(uri.getRawQuery()));
            else if (host.equals(AMAZON_HOST)) reply = rss(path);
            else if (host.isEmpty() || host.equals("127.0.0.1") || host.equals("localhost")) reply = image(path);
            else reply = null;
            if (reply == null) reply = new Reply(404, "text/plain; charset=UTF-8", bytes("Not found\n"));
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain; charset=UTF-8", bytes("Server error: " + e + "\n"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    private Reply api(String path, Map<String, String> q) {
        String version = path.startsWith("/8/") ? "8" : "5";
        String page;
        try {
            if (!List.of("/5/rest/search", "/5/rest/bookinfo", "/5/rest/prices", "/5/rest/buybackprices",
                    "/8/rest/bookprices").contains(path)) return null;
            // Only the key's presence is checked, and any non-empty value passes, whereas the live
            // service accepts only keys it has issued.
            if (q.getOrDefault("key", "").isEmpty()) throw new Fail("Invalid or missing API key");
            page = switch (path) {
                case "/5/rest/search" -> search(q);
                case "/5/rest/bookinfo" -> "<page>" + bookXml(book(q)) + "</page>";
                case "/5/rest/prices" -> "<page><offers>" + onlineOffers(book(q)) + "</offers></page>";
                case "/5/rest/buybackprices" -> buyback(book(q));
                default -> bookPrices(q);
            };
        } catch (Fail f) {
            return xml("<response status=\"fail\" version=\"" + version + "\"><errors><error>" + esc(f.getMessage())
                    + "</error></errors></response>");
        }
        return xml("<response status=\"ok\" version=\"" + version + "\">" + page + "</response>");
    }

    // ---- CampusBooks endpoints ----

    private String search(Map<String, String> q) throws Fail {
        List<String> title = words(q.get("title")), author = words(q.get("author")), keywords = words(q.get("keywords"));
        if (title.isEmpty() && author.isEmpty() && keywords.isEmpty())
            throw new Fail("Please enter a title, an author or keywords to search for");
        int page;
        try {
            page = Integer.parseInt(q.getOrDefault("page", "1").trim());
        } catch (NumberFormatException e) {
            throw new Fail("Invalid page number: " + q.get("page"));
        }
        if (page < 1) throw new Fail("Invalid page number: " + page);
        List<Book> hits = new ArrayList<>();
        for (Book b : catalogue)
            if (contains(b.title, title) && contains(b.author, author)
                    && contains(b.title + " " + b.author + " " + b.description, keywords)) hits.add(b);
        int pages = (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        StringBuilder sb = new StringBuilder("<page><count>" + hits.size() + "</count><pages>" + pages
                + "</pages><results>");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++)
            sb.append(bookXml(hits.get(i)));
        return sb.append("</results></page>").toString();
    }

    private String onlineOffers(Book b) {
        Map<Integer, StringBuilder> byCondition = new TreeMap<>();
        Map<Integer, String> conditionNames = new HashMap<>();
        for (Seller s : sellers) {
            double price = cents(b.msrp * s.factor);
            String offer = "<offer>" + isbns(b) + el("merchant_id", s.id) + el("merchant_name", s.name)
                    + el("price", money(price)) + el("shipping_ground", money(s.shipping))
                    + el("total_price", money(price + s.shipping)) + el("link", link(s.link, b))
                    + el("condition_id", s.conditionId) + el("condition_text", s.condition)
                    + el("availability_id", s.availabilityId) + el("availability_text", s.availability)
                    + el("comments", s.comments) + "</offer>";
            int c = Integer.parseInt(s.conditionId);
            byCondition.computeIfAbsent(c, k -> new StringBuilder()).append(offer);
            conditionNames.putIfAbsent(c, s.condition);
        }
        StringBuilder sb = new StringBuilder();
        byCondition.forEach((c, offers) -> sb.append("<condition id=\"").append(c).append("\" name=\"")
                .append(esc(conditionNames.get(c))).append("\">").append(offers).append("</condition>"));
        return sb.toString();
    }

    private String buyback(Book b) {
        StringBuilder sb = new StringBuilder("<page><merchants>");
        for (Buyer m : buyers) {
            sb.append("<merchant>").append(el("merchant_id", m.id)).append(el("name", m.name)).append("<prices>");
            if (!Double.isNaN(m.newFactor))
                sb.append("<price condition=\"new\">").append(money(cents(b.msrp * m.newFactor))).append("</price>");
            if (!Double.isNaN(m.usedFactor))
                sb.append("<price condition=\"used\">").append(money(cents(b.msrp * m.usedFactor))).append("</price>");
            sb.append("</prices>").append(el("link", link(m.link, b))).append(el("notes", m.notes)).append("</merchant>");
        }
        return sb.append("</merchants></page>").toString();
    }

    /** Online offers plus the stores and libraries within range of a position, a school or a zip. */
    private String bookPrices(Map<String, String> q) throws Fail {
        Book b = book(q);
        double lat, lon, radius = DEFAULT_RADIUS_MILES;
        if (q.containsKey("lat") && q.containsKey("lon")) {
            lat = number(q.get("lat"), "latitude");
            lon = number(q.get("lon"), "longitude");
            String miles = q.getOrDefault("miles", "");
            if (!miles.isEmpty()) radius = number(miles, "miles");
        } else if (q.containsKey("zip")) {
            String zip = q.get("zip").trim();
            if (zip.isEmpty()) throw new Fail("Please enter a zip code");
            double[] point = zips.get(zip);
            if (point == null) throw new Fail("Unknown zip code: " + zip);
            lat = point[0];
            lon = point[1];
        } else {
            throw new Fail("A zip code or a latitude and longitude is required");
        }
        record Near(Place place, double miles) {}
        List<Near> near = new ArrayList<>();
        for (Place p : places) {
            double d = miles(lat, lon, Double.parseDouble(p.lat), Double.parseDouble(p.lon));
            if (d <= radius) near.add(new Near(p, d));
        }
        near.sort(Comparator.comparingDouble(Near::miles));
        StringBuilder sb = new StringBuilder("<page><offers>").append(onlineOffers(b)).append("</offers><stores>");
        for (Near n : near) {
            Place p = n.place;
            double price = p.library ? 0 : cents(b.msrp * p.factor);
            sb.append("<offer>").append(isbns(b)).append(el("merchant_id", p.id)).append(el("merchant_name", p.name))
                    .append(el("store_name", p.name)).append(el("store_phone", p.phone))
                    .append(el("store_addr1", p.addr1)).append(el("store_addr2", p.addr2))
                    .append(el("store_city", p.city)).append(el("store_state", p.state)).append(el("store_zip", p.zip))
                    .append(el("store_lat", p.lat)).append(el("store_lon", p.lon))
                    .append(el("store_miles", String.format(Locale.ROOT, "%.1f", n.miles)))
                    .append(el("price", money(price))).append(el("shipping_ground", "0.00"))
                    .append(el("total_price", money(price))).append(el("link", p.link))
                    .append(el("condition_id", p.conditionId)).append(el("condition_text", p.condition))
                    .append(el("availability_id", "1"))
                    .append(el("availability_text", p.library ? "On the shelf" : "In stock"))
                    .append(el("comments", p.library ? "Free to borrow with a library card" : "Call ahead to hold a copy"))
                    .append(p.library ? "<LIBRARY>1</LIBRARY>" : "<LOCAL>1</LOCAL>").append("</offer>");
        }
        return sb.append("</stores></page>").toString();
    }

    // ---- Amazon feeds and covers ----

    private Reply rss(String path) {
        Matcher m = RSS_PATH.matcher(path);
        if (!m.matches() || !m.group(3).equals(m.group(1).equals("bestsellers") ? "ts" : "nr")) return null;
        // The feed is the fixed ISBN order from feeds.tsv, so the ranking never changes between
        // requests, unlike Amazon's live lists; a path without a category number looks up key 0.
        Feed feed = feeds.get(m.group(1) + "/" + (m.group(2) == null ? "0" : m.group(2)));
        if (feed == null) return null;
        boolean best = m.group(1).equals("bestsellers");
        StringBuilder sb = new StringBuilder("<rss version=\"2.0\"><channel><title>")
                .append(esc("Amazon.com: " + (best ? "Bestsellers" : "Hot New Releases") + " in " + feed.name))
                .append("</title><link>http://www.amazon.com/gp/").append(best ? "bestsellers" : "new-releases")
                .append("/books").append(m.group(2) == null ? "" : "/" + m.group(2)).append("</link><description>")
                .append(esc("Updated hourly: the " + feed.name + " list")).append("</description>");
        for (int i = 0; i < feed.isbns.size(); i++) {
            Book b = byIsbn.get(feed.isbns.get(i));
            String slug = Normalizer.normalize(b.title, Normalizer.Form.NFD).replaceAll("\\p{M}|'", "")
                    .replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "");
            String url = "http://www.amazon.com/" + slug + "/dp/" + b.isbn10 + "/ref=pd_" + m.group(3) + "_b_"
                    + (i + 1) + "_" + b.isbn10;
            sb.append("<item><title>").append(esc("#" + (i + 1) + ": " + b.title)).append("</title><guid>")
                    .append(esc(url)).append("</guid><link>").append(esc(url)).append("</link></item>");
        }
        return xml(sb.append("</channel></rss>").toString());
    }

    private Reply image(String path) {
        Matcher m = IMAGE_PATH.matcher(path);
        if (!m.matches() || !byIsbn.containsKey(m.group(1))) return null;
        BufferedImage img = new BufferedImage(COVER_WIDTH, COVER_HEIGHT, BufferedImage.TYPE_INT_RGB);
        // Each cover is one flat 75 by 100 colour taken from the ISBN-10's hash, not a picture of
        // the book's cover.
        int rgb = Color.HSBtoRGB((m.group(1).hashCode() & 0xffff) / 65536f, 0.55f, 0.8f);
        for (int y = 0; y < COVER_HEIGHT; y++)
            for (int x = 0; x < COVER_WIDTH; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---- helpers ----

    private Book book(Map<String, String> q) throws Fail {
        String isbn = q.getOrDefault("isbn", "").replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        if (isbn.isEmpty()) throw new Fail("An ISBN is required");
        Book b = byIsbn.get(isbn);
        if (b == null) throw new Fail("Book not found: " + isbn);
        return b;
    }

    private String bookXml(Book b) {
        return "<book>" + isbns(b) + el("title", b.title) + el("author", b.author) + el("binding", b.binding)
                + el("msrp", money(b.msrp)) + el("pages", b.pages) + el("publisher", b.publisher)
                + el("published_date", b.published) + el("edition", b.edition) + el("description", b.description)
                + "<image width=\"" + COVER_WIDTH + "\" height=\"" + COVER_HEIGHT + "\">"
                + esc("http://127.0.0.1:" + getPort() + "/images/" + b.isbn10 + ".png") + "</image></book>";
    }

    private static String isbns(Book b) {
        return el("isbn10", b.isbn10) + el("isbn13", b.isbn13);
    }

    private static String link(String template, Book b) {
        return template.replace("{isbn10}", b.isbn10).replace("{isbn13}", b.isbn13);
    }

    private static double number(String s, String what) throws Fail {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail("Invalid " + what + ": " + s);
        }
    }

    /** Great-circle distance in miles. */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    /** Lower case without accents, so "godel" finds "Gödel". */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        if (s != null)
            for (String w : fold(s).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static boolean contains(String text, List<String> words) {
        String t = fold(text);
        for (String w : words) if (!t.contains(w)) return false;
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String part : raw.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                q.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static double factor(String s) {
        return s.equals("-") ? Double.NaN : Double.parseDouble(s);
    }

    private static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Reply xml(String body) {
        return new Reply(200, "text/xml; charset=UTF-8", bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body));
    }

    /** Non-comment, non-blank lines of a tab-separated data file, each checked for its field count. */
    private static List<String[]> table(Path dir, String name, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length != fields) throw new IOException(name + ": expected " + fields + " fields in: " + line);
            rows.add(f);
        }
        return rows;
    }
}
