/*
 * Stand-in for the DJ site, the ringtone site and the audio host, which can't be reached here
 * (http://www.72dj.com, https://www.13400.com and https://p21.72dj.com:37373). On 127.0.0.1 it
 * serves pages in the shapes the app's Jsoup parsers read, built from the request and the songs in
 * the resource /songs.tsv, and audio bytes generated from each song's id and length. The flag
 * -Djdk.net.hosts.file points the three host names at 127.0.0.1. The key store named by
 * javax.net.ssl.trustStore(Password) is the client's trust store and also the HTTPS ports' key.
 */
package com.bralerix.cardj.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInSites {
    private static final String AUDIO_BASE = "https://p21.72dj.com:37373/m4adj/";
    private static final int RING_PAGE_SIZE = 6;
    private static final byte[] ID3_HEADER = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0};
    /** Names go into the play page's script, which the app splits on "var", ";" and "=". */
    private static final Pattern BAD_NAME = Pattern.compile("var|[;=\"<>&]");
    private static final Pattern TOP = Pattern.compile("/top/(\\w+)\\.htm");
    private static final Pattern TAG = Pattern.compile("/tagst/(lq\\d+)\\.htm");
    private static final Pattern PLAY = Pattern.compile("/play/(\\d{1,9})\\.htm");
    private static final Pattern RING_PAGE = Pattern.compile("/mp3ling/index(\\d{1,9})\\.html");
    private static final Pattern RING = Pattern.compile("/ling/(\\d{1,9})\\.html");
    private static final Pattern AUDIO = Pattern.compile("/m4adj/(dj|ring)/(\\d{1,9})\\.m4a");

    private record Song(String site, int id, String name, List<String> lists, int bytes) {}

    private record Reply(int status, String type, byte[] body) {}

    private static List<Song> songs;
    private static boolean started;

    private StandInSites() {}

    /** Starts the servers once; a port that is already bound counts as already served. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            songs = load();
            HttpsConfigurator https = new HttpsConfigurator(sslContext());
            List<HttpServer> servers = new ArrayList<>();
            bind(servers, 80, null);
            bind(servers, 443, https);
            bind(servers, 37373, https);
            ExecutorService executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stand-in-sites");
                thread.setDaemon(true);
                return thread;
            });
            // A server's dispatcher thread is a daemon only if the thread starting it is one.
            Thread starter = new Thread(() -> servers.forEach(server -> {
                server.setExecutor(executor);
                server.start();
            }), "stand-in-sites-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void bind(List<HttpServer> servers, int port, HttpsConfigurator https)
            throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        try {
            HttpServer server = https == null ? HttpServer.create(address, 0)
                    : HttpsServer.create(address, 0);
            if (server instanceof HttpsServer secure) {
                secure.setHttpsConfigurator(https);
            }
            server.createContext("/", StandInSites::handle);
            servers.add(server);
        } catch (BindException e) {
            // Already served, e.g. by this class in another class loader of the same JVM.
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore must name the key store");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory keys =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static List<Song> load() throws IOException {
        List<Song> loaded = new ArrayList<>();
        try (InputStream in = StandInSites.class.getResourceAsStream("/songs.tsv")) {
            if (in == null) {
                throw new IOException("resource /songs.tsv is not on the classpath");
            }
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String[] cols = line.split("\t");
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                } else if (cols.length != 5 || !cols[0].matches("dj|ring")
                        || BAD_NAME.matcher(cols[2]).find()) {
                    throw new IOException("bad line in songs.tsv: " + line);
                }
                List<String> lists = cols[3].equals("-") ? List.of() : List.of(cols[3].split(","));
                loaded.add(new Song(cols[0], Integer.parseInt(cols[1]), cols[2], lists,
                        Integer.parseInt(cols[4])));
            }
        }
        return loaded;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply = route(exchange.getRequestURI());
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            if (exchange.getRequestMethod().equals("HEAD")) {
                String length = String.valueOf(reply.body().length);
                exchange.getResponseHeaders().set("Content-Length", length);
                exchange.sendResponseHeaders(reply.status(), -1);
            } else {
                exchange.sendResponseHeaders(reply.status(), reply.body().length);
                exchange.getResponseBody().write(reply.body());
            }
        }
    }

    private static Reply route(URI uri) {
        String path = uri.getPath();
        Matcher m;
        if ((m = TOP.matcher(path)).matches() && !m.group(1).startsWith("lq")) {
            List<Song> list = songs("dj", m.group(1));
            return list.isEmpty() ? notFound() : listPage("72DJ排行榜", "<div id=\"phblist\">", list,
                    s -> "<li><dl><dd>" + playLink(s) + "</dd></dl></li>");
        } else if ((m = TAG.matcher(path)).matches()) {
            return listPage("72DJ " + m.group(1), "<div class=\"wq_11\">", songs("dj", m.group(1)),
                    s -> "<li><span class=\"wq_8\">" + playLink(s) + "</span></li>");
        } else if (path.equals("/search.htm")) {
            String keyword = keyword(uri.getRawQuery()).toLowerCase(Locale.ROOT);
            List<Song> found = select(s -> s.site().equals("dj") && !keyword.isBlank()
                    && s.name().toLowerCase(Locale.ROOT).contains(keyword));
            return listPage("72DJ搜索 " + escape(keyword), "<div class=\"wq_11s\">", found,
                    s -> "<li class=\"wq_8\">" + playLink(s) + "</li>");
        } else if ((m = PLAY.matcher(path)).matches()) {
            Song song = find("dj", m.group(1));
            // The app reads the fourth script, split("var")[3] being the path assignment.
            return song == null ? notFound() : page(song.name(), "<script>window.dj={};</script>"
                    + "<script>window.dj.ready=1;</script><script></script>", "<script>var sid="
                    + song.id() + ";var title=\"" + song.name() + "\";var path=\"dj/" + song.id()
                    + "\";</script>" + player(song));
        } else if (path.equals("/haoting/")) {
            return ringPage("好听铃声", songs("ring", "haoting"));
        } else if ((m = RING_PAGE.matcher(path)).matches() && Integer.parseInt(m.group(1)) >= 2) {
            List<Song> rings = select(s -> s.site().equals("ring"));
            long first = (Integer.parseInt(m.group(1)) - 2L) * RING_PAGE_SIZE;
            List<Song> page = new ArrayList<>();
            for (int i = 0; i < Math.min(RING_PAGE_SIZE, rings.size()); i++) {
                page.add(rings.get(Math.floorMod(first + i, rings.size())));
            }
            return ringPage("铃声 第" + m.group(1) + "页", page);
        } else if ((m = RING.matcher(path)).matches()) {
            Song ring = find("ring", m.group(1));
            return ring == null ? notFound() : page(ring.name(), "", player(ring));
        } else if ((m = AUDIO.matcher(path)).matches()) {
            Song song = find(m.group(1), m.group(2));
            return song == null || song.bytes() == 0 ? notFound() : new Reply(200, "audio/mp4",
                    audio(song));
        }
        return notFound();
    }

    /** The search keyword comes percent-encoded in GBK, so it is decoded from the raw query. */
    private static String keyword(String rawQuery) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("keyword=")) {
                try {
                    return URLDecoder.decode(pair.substring(8), Charset.forName("GBK"));
                } catch (IllegalArgumentException e) {
                    return "";
                }
            }
        }
        return "";
    }

    private static List<Song> select(Predicate<Song> filter) {
        return songs.stream().filter(filter).collect(Collectors.toList());
    }

    private static List<Song> songs(String site, String list) {
        return select(s -> s.site().equals(site) && s.lists().contains(list));
    }

    private static Song find(String site, String id) {
        return select(s -> s.site().equals(site) && s.id() == Integer.parseInt(id)).stream()
                .findFirst().orElse(null);
    }

    private static String playLink(Song song) {
        return "<a href=\"/play/" + song.id() + ".htm\">" + song.name() + "</a>";
    }

    private static Reply ringPage(String title, List<Song> rings) {
        return listPage(title, "<div class=\"contents mu_1\">", rings,
                s -> "<li><a href=\"/ling/" + s.id() + ".html\">" + s.name() + "</a></li>");
    }

    private static Reply listPage(String title, String div, List<Song> list,
            Function<Song, String> item) {
        return page(title, "", div + "<ul>" + list.stream().map(item).collect(Collectors.joining())
                + "</ul></div>");
    }

    private static String player(Song song) {
        return "<div class=\"playercode\"><audio src=\"" + AUDIO_BASE + song.site() + "/"
                + song.id() + ".m4a\" controls></audio></div>";
    }

    /**
     * Past the ten-byte ID3 header the body is random bytes seeded by the song id, so each request
     * for a song gets the same bytes but, unlike the real host, no playable audio.
     */
    private static byte[] audio(Song song) {
        byte[] bytes = new byte[song.bytes()];
        new Random(song.id()).nextBytes(bytes);
        System.arraycopy(ID3_HEADER, 0, bytes, 0, Math.min(ID3_HEADER.length, bytes.length));
        return bytes;
    }

    private static Reply page(String title, String head, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title>" + head + "</head><body><h1>" + title + "</h1>" + body
                + "</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/html; charset=utf-8", page("404 Not Found", "", "").body());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
