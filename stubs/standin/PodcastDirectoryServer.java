/*
 * Stand-in for the podcast directory and the maker's server, which can't be reached here: it replaces the iTunes
 * search and lookup API (itunes.apple.com), the iTunes top-podcast lists (rss.itunes.apple.com), the maker's top
 * picks and version file (maker.example), and the podcast feeds, episode audio, artwork and chapter pages those
 * point to. An HTTP server on 127.0.0.1 that computes every answer from the small catalogue it holds. Requests for
 * the named hosts arrive with the host as the first path segment (the host part routes them so); feeds, audio and
 * pages are addressed to the server itself.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves a fixed catalogue of five shows over HTTP on a loopback port chosen at start, which port,
 * base and feedUrl read, so they need start first. handle routes each request by its first path
 * segment: directory hosts get JSON built from the shared synchronized shows list, feed paths get
 * RSS pages whose enclosures point at silent WAV files numbered from the oldest episode, and
 * images and pages are generated from each show. publishEpisode, publishVersion and the volatile
 * lastBuildDate flag change the answers while the server runs; unmatched paths get 404 and any
 * exception gets a 500 with its text.
 */
public class PodcastDirectoryServer {
    public static final String[] HOSTS = {"itunes.apple.com", "rss.itunes.apple.com", "maker.example"};

    /** An episode of a show; its audio is a WAV file of the given length. */
    public static class Episode {
        public final String title, description;
        public final long pubDate;
        public final int seconds;
        /** Chapter start seconds and titles, parallel; empty for none. */
        public final int[] chapterStarts;
        public final String[] chapterTitles;

        public Episode(String title, String description, long pubDate, int seconds, int[] chapterStarts, String... chapterTitles) {
            this.title = title;
            this.description = description;
            this.pubDate = pubDate;
            this.seconds = seconds;
            this.chapterStarts = chapterStarts;
            this.chapterTitles = chapterTitles;
        }
    }

    /** A show in the catalogue. genreIds and genres are parallel, most specific first. */
    public static class Show {
        public final int id;
        public final String slug, title, author, description, summary, keywords, countries, picks;
        public final int[] genreIds;
        public final String[] genres;
        public final boolean explicit, twoFormats;
        public final int listeners, pageSize;
        public final List<Episode> episodes = new ArrayList<>();
        /** False leaves lastBuildDate out of the channel. */
        public volatile boolean lastBuildDate = true;

        public Show(int id, String slug, String title, String author, String summary, String description, String keywords,
                    int[] genreIds, String[] genres, String countries, String picks, boolean explicit, int listeners,
                    int pageSize, boolean twoFormats) {
            this.id = id;
            this.slug = slug;
            this.title = title;
            this.author = author;
            this.summary = summary;
            this.description = description;
            this.keywords = keywords;
            this.genreIds = genreIds;
            this.genres = genres;
            this.countries = countries;
            this.picks = picks;
            this.explicit = explicit;
            this.listeners = listeners;
            this.pageSize = pageSize;
            this.twoFormats = twoFormats;
        }

        long latest() {
            long latest = 0;
            for (Episode e : episodes) {
                latest = Math.max(latest, e.pubDate);
            }
            return latest;
        }
    }

    private static final long DAY = 24L * 3600 * 1000;
    private static final long BASE_DATE = 1709280000000L; // 2024-03-01 08:00 UTC

    public final List<Show> shows = Collections.synchronizedList(new ArrayList<Show>());
    private HttpServer server;
    private ExecutorService executor;
    private volatile Integer latestVersion;

    public PodcastDirectoryServer() {
        Show history = new Show(1001, "history-hour", "History Hour", "Ada Archive",
                "Stories from the past, one hour at a time.",
                "<p>Stories from the past, one hour at a time. Each week <b>Ada Archive</b> tells of an old city, a battle or an invention.</p>",
                "history ancient cities", new int[]{1462, 26, 1324}, new String[]{"History", "Podcasts", "Society & Culture"},
                "US,GB,DE", "en", false, 5200, 0, false);
        history.episodes.add(new Episode("Rome in a Day", "<p>How Rome was <i>not</i> built in a day.</p>",
                BASE_DATE + 20 * DAY, 95, new int[]{0, 30, 60}, "Intro", "The Forum", "Aqueducts"));
        history.episodes.add(new Episode("The Printing Press", "<p>Gutenberg and the movable type.</p>",
                BASE_DATE + 13 * DAY, 40, new int[]{0, 20}, "Mainz", "The Bible"));
        history.episodes.add(new Episode("Silk Roads", "<p>Trade routes across Asia.</p>",
                BASE_DATE + 6 * DAY, 70, new int[0]));
        shows.add(history);

        Show ancient = new Show(1002, "ancient-digest", "Ancient History Digest", "Basil Scroll",
                "Short digests of ancient history.",
                "<p>Short digests of ancient history: Egypt, Greece and Persia in ten minutes.</p>",
                "history egypt greece", new int[]{1462, 26, 1324}, new String[]{"History", "Podcasts", "Society & Culture"},
                "US,DE", "de", false, 1800, 0, false);
        ancient.episodes.add(new Episode("Pyramids", "<p>Who built them and how.</p>", BASE_DATE + 18 * DAY, 50, new int[0]));
        ancient.episodes.add(new Episode("Athens", "<p>The first democracy.</p>", BASE_DATE + 4 * DAY, 30, new int[0]));
        shows.add(ancient);

        Show tech = new Show(1003, "tech-talk", "Tech Talk Weekly", "Bit Büro",
                "Gadgets and software news.",
                "<p>Gadgets and software news every week, in two audio formats.</p>",
                "technology gadgets software", new int[]{1448, 26, 1318}, new String[]{"Tech News", "Podcasts", "Technology"},
                "US,GB", "en,de", false, 9100, 2, true);
        for (int i = 5; i >= 1; i--) {
            tech.episodes.add(new Episode("Tech Talk " + i, "<p>Episode " + i + " of Tech Talk Weekly.</p>",
                    BASE_DATE + i * 3 * DAY, 20 + 10 * ((i * 7) % 5), new int[0]));
        }
        shows.add(tech);

        Show comedy = new Show(1004, "comedy-corner", "Comedy Corner", "Joke Company",
                "Stand-up sets with strong language.",
                "<p>Stand-up sets with strong language.</p>",
                "comedy standup jokes", new int[]{1303, 26}, new String[]{"Comedy", "Podcasts"},
                "US", "", true, 7000, 0, false);
        comedy.episodes.add(new Episode("Open Mic", "<p>New voices.</p>", BASE_DATE + 9 * DAY, 25, new int[0]));
        shows.add(comedy);

        Show garden = new Show(1005, "garden-stories", "Garden Stories", "Fern Field",
                "Gardening through the year.",
                "<p>Gardening through the year, from seeds to harvest.</p>",
                "garden hobbies plants", new int[]{1460, 26, 1323}, new String[]{"Hobbies", "Podcasts", "Games & Hobbies"},
                "DE,GB", "de", false, 2400, 0, false);
        garden.episodes.add(new Episode("Spring Seeds", "<p>What to sow in March.</p>", BASE_DATE + 15 * DAY, 35, new int[0]));
        shows.add(garden);
    }

    // ---------------------------------------------------------------------------------------- control

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "podcast-directory-standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public String feedUrl(String slug) {
        return base() + "/feeds/" + slug + ".xml";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The versionCode the maker's version file announces; null answers 404. */
    public void publishVersion(Integer versionCode) {
        latestVersion = versionCode;
    }

    /** Adds a new episode at the top of a show's feed, published now. */
    public Episode publishEpisode(String slug, String title, int seconds) {
        Episode episode = new Episode(title, "<p>" + title + ", new.</p>", System.currentTimeMillis(), seconds, new int[0]);
        show(slug).episodes.add(0, episode);
        return episode;
    }

    public Show show(String slug) {
        synchronized (shows) {
            for (Show show : shows) {
                if (show.slug.equals(slug)) {
                    return show;
                }
            }
        }
        return null;
    }

    private Show show(int id) {
        synchronized (shows) {
            for (Show show : shows) {
                if (show.id == id) {
                    return show;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------- requests

    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String[] parts = path.substring(1).split("/");
            String host = parts[0];
            if (host.equals("itunes.apple.com")) {
                // /search, /<language>/search, /lookup
                String last = parts[parts.length - 1];
                if (last.equals("search")) {
                    send(exchange, 200, "text/javascript; charset=utf-8", searchResults(search(query), query).toString());
                } else if (last.equals("lookup")) {
                    List<Show> found = new ArrayList<>();
                    Show show = show(parseInt(query.get("id"), -1));
                    if (show != null) {
                        found.add(show);
                    }
                    send(exchange, 200, "text/javascript; charset=utf-8", searchResults(found, query).toString());
                } else {
                    notFound(exchange);
                }
            } else if (host.equals("rss.itunes.apple.com") && parts.length == 9 && parts[4].equals("podcasts")
                    && parts[8].endsWith(".json")) {
                // /api/v1/<country>/podcasts/top-podcasts/all/<count>/explicit.json
                send(exchange, 200, "application/json", topList(parts[3], parseInt(parts[7], 0)).toString());
            } else if (host.equals("maker.example") && path.matches("/maker.example/apps/tinyplayer/toppicks_[a-z]+\\.json")) {
                String language = path.substring(path.lastIndexOf('_') + 1, path.length() - 5);
                List<Show> picks = new ArrayList<>();
                synchronized (shows) {
                    for (Show show : shows) {
                        if (Arrays.asList(show.picks.split(",")).contains(language)) {
                            picks.add(show);
                        }
                    }
                }
                send(exchange, 200, "application/json", searchResults(picks, query).toString());
            } else if (host.equals("maker.example") && path.equals("/maker.example/apps/tinyplayer/version.txt") && latestVersion != null) {
                send(exchange, 200, "text/plain", latestVersion + "\n");
            } else if (host.equals("feeds") && parts.length == 2 && parts[1].endsWith(".xml")) {
                String name = parts[1].substring(0, parts[1].length() - 4);
                boolean highRate = name.endsWith("-16k");
                Show show = show(highRate ? name.substring(0, name.length() - 4) : name);
                if (show == null || (highRate && !show.twoFormats)) {
                    notFound(exchange);
                } else {
                    send(exchange, 200, "application/rss+xml; charset=utf-8", feed(show, highRate, parseInt(query.get("page"), 1)));
                }
            } else if (host.equals("audio") && parts.length == 3 && parts[2].endsWith(".wav")) {
                String name = parts[2].substring(0, parts[2].length() - 4);
                boolean highRate = name.endsWith("-16k");
                Show show = show(parts[1]);
                int index = parseInt(highRate ? name.substring(0, name.length() - 4) : name, 0) - 1;
                if (show == null || index < 0 || index >= show.episodes.size()) {
                    notFound(exchange);
                } else {
                    send(exchange, 200, "audio/wav", wav(show.episodes.get(show.episodes.size() - 1 - index).seconds, highRate ? 16000 : 8000));
                }
            } else if (host.equals("images") && parts.length == 2 && show(parts[1].replace(".png", "")) != null) {
                send(exchange, 200, "image/png", png(show(parts[1].replace(".png", "")).id));
            } else if (host.equals("pages") && parts.length >= 2 && show(parts[1].replace(".html", "")) != null) {
                Show show = show(parts[1].replace(".html", ""));
                String text = parts.length == 3 ? "Chapter " + parts[2].replace(".html", "") + " of " + show.title : show.description;
                send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + show.title + "</title></head><body><h1>"
                        + show.title + "</h1><p>" + text + "</p></body></html>");
            } else {
                notFound(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException e) {
            // the client only wanted the headers (a length check) and hung up
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found");
    }

    // ---------------------------------------------------------------------------------------- directory

    /** The iTunes search: every word of term in the attribute's field, genre, country and explicit filters. */
    private List<Show> search(Map<String, String> query) {
        // Matches come back in catalogue order, and the media and entity parameters are ignored,
        // so every hit is a podcast; the iTunes search ranks results by relevance and returns all
        // media kinds unless media narrows them.
        String term = query.containsKey("term") ? query.get("term").toLowerCase(Locale.US) : "";
        String attribute = query.containsKey("attribute") ? query.get("attribute") : "";
        String country = query.containsKey("country") ? query.get("country").toUpperCase(Locale.US) : "US";
        int genreId = parseInt(query.get("genreId"), -1);
        boolean explicitAllowed = !"No".equalsIgnoreCase(query.get("explicit"));
        int limit = Math.min(parseInt(query.get("limit"), 50), 200);
        List<Show> found = new ArrayList<>();
        synchronized (shows) {
            for (Show show : shows) {
                String field;
                switch (attribute) {
                    case "titleTerm":
                        field = show.title;
                        break;
                    case "authorTerm":
                        field = show.author;
                        break;
                    case "descriptionTerm":
                        field = show.description;
                        break;
                    case "keywordsTerm":
                        field = show.keywords;
                        break;
                    default:
                        // a genre search sends the term "podcast", which every show matches by its kind
                        field = "podcast " + show.title + " " + show.author + " " + show.description + " " + show.keywords;
                }
                boolean matches = Arrays.asList(show.countries.split(",")).contains(country)
                        && (explicitAllowed || !show.explicit)
                        && (genreId <= 0 || contains(show.genreIds, genreId));
                for (String word : term.split("[ +]+")) {
                    matches &= field.toLowerCase(Locale.US).contains(word);
                }
                if (matches && found.size() < limit) {
                    found.add(show);
                }
            }
        }
        return found;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private JSONObject searchResults(List<Show> found, Map<String, String> query) throws JSONException {
        JSONArray results = new JSONArray();
        for (Show show : found) {
            JSONObject result = new JSONObject();
            result.put("wrapperType", "track");
            result.put("kind", "podcast");
            result.put("collectionId", show.id);
            result.put("trackId", show.id);
            result.put("artistName", show.author);
            result.put("collectionName", show.title);
            result.put("trackName", show.title);
            result.put("feedUrl", feedUrl(show.slug));
            result.put("artworkUrl100", base() + "/images/" + show.slug + ".png");
            result.put("artworkUrl600", base() + "/images/" + show.slug + ".png");
            result.put("releaseDate", isoDateTime(show.latest()));
            result.put("trackCount", show.episodes.size());
            result.put("country", show.countries.split(",")[0]);
            result.put("primaryGenreName", show.genres[0]);
            result.put("collectionExplicitness", show.explicit ? "explicit" : "cleaned");
            JSONArray genreIds = new JSONArray();
            for (int id : show.genreIds) {
                genreIds.put(Integer.toString(id));
            }
            result.put("genreIds", genreIds);
            result.put("genres", new JSONArray(Arrays.asList(show.genres)));
            results.put(result);
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results);
    }

    /** The country's chart: its shows by listeners, at most count. */
    private JSONObject topList(String country, int count) throws JSONException {
        List<Show> chart = new ArrayList<>();
        synchronized (shows) {
            for (Show show : shows) {
                if (Arrays.asList(show.countries.split(",")).contains(country.toUpperCase(Locale.US))) {
                    chart.add(show);
                }
            }
        }
        Collections.sort(chart, new Comparator<Show>() {
            @Override
            public int compare(Show a, Show b) {
                return b.listeners - a.listeners;
            }
        });
        JSONArray results = new JSONArray();
        for (Show show : chart.subList(0, Math.min(count, chart.size()))) {
            JSONArray genres = new JSONArray();
            for (int i = 0; i < show.genres.length; i++) {
                genres.put(new JSONObject().put("genreId", Integer.toString(show.genreIds[i])).put("name", show.genres[i]));
            }
            results.put(new JSONObject()
                    .put("artistName", show.author)
                    .put("id", Integer.toString(show.id))
                    .put("releaseDate", isoDate(show.latest()))
                    .put("name", show.title)
                    .put("kind", "podcast")
                    .put("artworkUrl100", base() + "/images/" + show.slug + ".png")
                    .put("genres", genres));
        }
        JSONObject feed = new JSONObject().put("title", "Top Podcasts").put("country", country.toLowerCase(Locale.US))
                .put("results", results);
        return new JSONObject().put("feed", feed);
    }

    private static String isoDateTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    private static String isoDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    // ---------------------------------------------------------------------------------------- feeds and media

    /** The show's RSS feed, newest first; with a page size, one page of it and an atom "next" link. */
    private String feed(Show show, boolean highRate, int page) {
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        rfc.setTimeZone(TimeZone.getTimeZone("GMT"));
        String self = feedUrl(show.slug);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"")
                .append(" xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:psc=\"http://podlove.org/simple-chapters\">\n<channel>\n")
                .append("<title>").append(escape(show.title)).append("</title>\n")
                .append("<link>").append(base()).append("/pages/").append(show.slug).append(".html</link>\n");
        if (show.twoFormats) {
            xml.append(atomLink(highRate ? "alternate" : "self", show.title + " (8 kHz)", self));
            xml.append(atomLink(highRate ? "self" : "alternate", show.title + " (16 kHz)", self.replace(".xml", "-16k.xml")));
        }
        List<Episode> episodes = new ArrayList<>(show.episodes);
        int from = 0, to = episodes.size();
        if (show.pageSize > 0) {
            from = Math.min((page - 1) * show.pageSize, episodes.size());
            to = Math.min(from + show.pageSize, episodes.size());
            if (to < episodes.size()) {
                xml.append("<atom:link rel=\"next\" href=\"").append(highRate ? self.replace(".xml", "-16k.xml") : self)
                        .append("?page=").append(page + 1).append("\"/>\n");
            }
        }
        xml.append("<description>").append(escape(show.description)).append("</description>\n")
                .append("<itunes:summary>").append(escape(show.summary)).append("</itunes:summary>\n")
                .append("<itunes:author>").append(escape(show.author)).append("</itunes:author>\n")
                .append("<itunes:image href=\"").append(base()).append("/images/").append(show.slug).append(".png\"/>\n");
        if (show.lastBuildDate) {
            xml.append("<lastBuildDate>").append(rfc.format(show.latest())).append("</lastBuildDate>\n");
        }
        for (int i = from; i < to; i++) {
            Episode episode = episodes.get(i);
            int number = episodes.size() - i;
            String audio = base() + "/audio/" + show.slug + "/" + number + (highRate ? "-16k" : "") + ".wav";
            xml.append("<item>\n<title>").append(escape(episode.title)).append("</title>\n")
                    .append("<itunes:author>").append(escape(show.author)).append("</itunes:author>\n")
                    .append("<pubDate>").append(rfc.format(episode.pubDate)).append("</pubDate>\n")
                    .append("<itunes:duration>").append(episode.seconds).append("</itunes:duration>\n")
                    .append("<enclosure url=\"").append(audio).append("\" length=\"")
                    .append(44 + episode.seconds * (highRate ? 16000 : 8000)).append("\" type=\"audio/wav\"/>\n")
                    .append("<description>").append(escape(episode.description)).append("</description>\n");
            if (episode.chapterStarts.length > 0) {
                xml.append("<psc:chapters version=\"1.2\">\n");
                for (int c = 0; c < episode.chapterStarts.length; c++) {
                    int s = episode.chapterStarts[c];
                    xml.append(String.format(Locale.US, "<psc:chapter start=\"%02d:%02d:%02d.000\" title=\"%s\" href=\"%s/pages/%s/%d.html\"/>\n",
                            s / 3600, s / 60 % 60, s % 60, escape(episode.chapterTitles[c]), base(), show.slug, c + 1));
                }
                xml.append("</psc:chapters>\n");
            }
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static String atomLink(String rel, String title, String href) {
        return "<atom:link rel=\"" + rel + "\" type=\"application/rss+xml\" title=\"" + escape(title) + "\" href=\"" + href + "\"/>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A mono 8-bit PCM WAV file of silence. */
    static byte[] wav(int seconds, int rate) {
        int size = seconds * rate;
        byte[] wav = new byte[44 + size];
        Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        int[][] fields = {{4, 36 + size}, {16, 16}, {20, 1 | (1 << 16)}, {24, rate}, {28, rate}, {32, 1 | (8 << 16)}, {40, size}};
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, wav, 8, 8);
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        for (int[] field : fields) {
            for (int b = 0; b < 4; b++) {
                wav[field[0] + b] = (byte) (field[1] >>> (8 * b));
            }
        }
        return wav;
    }

    /** An 8x8 PNG in a colour taken from the show id. */
    static byte[] png(int seed) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(seed * 37);
                raw.write(seed * 91);
                raw.write(seed * 53);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(idat)) {
            deflate.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }
}
