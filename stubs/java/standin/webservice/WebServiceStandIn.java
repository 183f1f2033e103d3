// A stand-in for the music service's web service, written for this project's runs and tests.
//
// An HTTPS server on 127.0.0.1 (JDK com.sun.net.httpserver) that answers the SDK's requests
// from the data folder (system property webservice.data, default stubs/webservice) and keeps
// what runs change in memory. The paths of the SDK's own requests are the "endpoints" of the
// SDK's config file (webservice.config, default src/main/res/raw/sw_config.json), read at
// start; the built-in ENDPOINTS column is used only for keys that file lacks. Every path is
// relative to https://127.0.0.1:PORT/, unknown query parameters (territory, language, width,
// lang, playlist_id, ...) are ignored, repeated or trailing slashes do not matter.
//
// Paths the app passes to the public API (SWRequestFactory getAlbum(s), getArtist(s),
// getTracks, getTracklist(s), getMyTracklist(s), addInMyFavorites, deleteFromMyFavorites):
//   GET    albums/{id}                  album {id, title, covers, artists, tracks {items}, ...}
//   GET    albums[?ids=1,2]             {"items": [album...]}     (all albums without ids)
//   GET    artists/{id}                 artist {id, name, albums}
//   GET    artists[?ids=1,2]            {"items": [artist...]}
//   GET    artists/{id}/similars        {"similars": [artist...]}
//   GET    tracks/{id}                  track
//   GET    tracks[?ids=1,2]             {"count_item": n, "items": [track...]}
//   GET    tracklists/{id}              tracklist (public, or the bearer's own)
//   GET    tracklists[?ids=1,2]         {"items": [tracklist...]} (public ones without ids)
//   GET    me/tracklists                {"items": [the bearer's tracklists]}
//   GET    me/tracklists/{id}           tracklist
//   POST   me/favorites/tracks          body {"items": [ids]}, answers the favourites
//   DELETE me/favorites/tracks/{1,2}    answers the favourites
//   (POST / DELETE on the config's getMyFavoriteTracks path work the same way.)
// Others: GET projects/{projectId}/token (token refresh, bearer refresh token) and
// GET _standin/state (what the stand-in holds, see dump()).
package standin.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServiceStandIn {

    public static final String TRUST_STORE_PASSWORD = "standin";

    /** Config key, HTTP method, path used only when the config file lacks the key (a copy of sw_config.json's). */
    private static final String[][] ENDPOINTS = {
        {"login", "POST", "login"},
        {"projectLogin", "POST", "projects/%s/login"},
        {"simpleAuth", "POST", "simpleauth"},
        {"projectSimpleAuth", "POST", "projects/%s/simpleauth"},
        {"getMyFavoriteTracks", "GET", "me/favorites/tracks"},
        {"addTracksIntoTracklist", "POST", "me/tracklists/%s/tracks"},
        {"deleteTracksFromTracklist", "DELETE", "me/tracklists/%s/tracks?ids=%s"},
        {"createTrackList", "POST", "me/tracklists"},
        {"deleteTrackList", "DELETE", "me/tracklists/%s"},
        {"addAlbumTracksIntoTracklist", "POST", "me/tracklists/%s/albums/%s"},
        {"addTracklistTracksIntoTracklist", "POST", "me/tracklists/%s/tracklists/%s"},
        {"play", "GET", "play/%s"},
        {"getTrackMetadata", "GET", "tracks/%s"},
        {"getAlbumMetadata", "GET", "albums/%s"},
        {"getAlbumForOfflineSynchronization", "GET", "albums/%s"},
        {"getFullAlbumForOfflineSynchronization", "GET", "albums/%s/tracks"},
        {"getTracklistForOfflineSynchronization", "GET", "tracklists/%s"},
        {"meGetTracklistForOfflineSynchronization", "GET", "me/tracklists/%s"},
        {"getFullTracklistForOfflineSynchronization", "GET", "tracklists/%s/tracks"},
        {"meGetFullTracklistForOfflineSynchronization", "GET", "me/tracklists/%s/tracks"},
        {"getFavoriteTracksForOfflineSynchronization", "GET", "me/favorites/tracks"},
        {"getTopTracksForOfflineSynchronization", "GET", "top/tracks?project_id=%s"},
        {"stats", "POST", "stats"},
        {"playAlbum", "GET", "albums/%s/tracks"},
        {"playTracklist", "GET", "tracklists/%s/tracks"},
        {"cachedGetAlbum", "GET", "albums/%s"},
        {"cachedGetTracklist", "GET", "tracklists/%s"},
        {"cachedGetFavoritetracks", "GET", "me/favorites/tracks"},
        {"playTrack", "GET", "tracks/%s/stream"},
        {"playTrackPreview", "GET", "tracks/%s/preview"},
        {"download", "GET", "tracks/%s/download?format=%s"},
        {"getAlbumCover", "GET", "albums/%s/cover"},
        {"getTracklistCover", "GET", "tracklists/%s/cover"},
    };

    /** The stand-in's own paths (see the comment at the top), tried after the config's. */
    private static final String[][] OWN_ROUTES = {
        {"album", "GET", "albums/%s"},
        {"albums", "GET", "albums"},
        {"artist", "GET", "artists/%s"},
        {"artists", "GET", "artists"},
        {"artistSimilars", "GET", "artists/%s/similars"},
        {"track", "GET", "tracks/%s"},
        {"tracks", "GET", "tracks"},
        {"tracklist", "GET", "tracklists/%s"},
        {"tracklists", "GET", "tracklists"},
        {"myTracklists", "GET", "me/tracklists"},
        {"myTracklist", "GET", "me/tracklists/%s"},
        {"addFavorites", "POST", "me/favorites/tracks"},
        {"deleteFavorites", "DELETE", "me/favorites/tracks/%s"},
        {"refreshToken", "GET", "projects/%s/token"},
        {"state", "GET", "_standin/state"},
    };

    /**
     * Keys answered without a signed-in user (a token, if sent, is used only to see private
     * tracklists). A path that several keys share is open if one of them is.
     */
    private static final Set<String> PUBLIC = Set.of("login", "projectLogin", "simpleAuth", "projectSimpleAuth",
            "refreshToken", "getTrackMetadata", "getAlbumMetadata", "album", "albums", "artist", "artists",
            "artistSimilars", "track", "tracks", "tracklist", "tracklists", "getAlbumCover",
            "getTracklistCover", "playTrackPreview", "state");

    private static final Pattern SPEC = Pattern.compile("%(\\d+\\$)?[sd]");

    /** One path template: its config key, method, path pattern and query parameters that fill arguments. */
    private static final class Route {
        final String key;
        final String method;
        final Pattern path;
        boolean open;
        final List<Integer> pathArgs = new ArrayList<>();
        final Map<String, Integer> queryArgs = new LinkedHashMap<>();

        Route(String key, String method, String template) {
            this.key = key;
            this.method = method;
            int q = template.indexOf('?');
            String pathPart = trimSlashes(q < 0 ? template : template.substring(0, q));
            int next = 0;
            StringBuilder regex = new StringBuilder();
            Matcher m = SPEC.matcher(pathPart);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(pathPart.substring(last, m.start()))).append("([^/]+)");
                pathArgs.add(m.group(1) == null ? next++ : Integer.parseInt(m.group(1).replace("$", "")) - 1);
                last = m.end();
            }
            path = Pattern.compile(regex.append(Pattern.quote(pathPart.substring(last))).toString());
            if (q >= 0) {
                for (String pair : template.substring(q + 1).split("&")) {
                    Matcher v = SPEC.matcher(pair);
                    if (pair.contains("=") && v.find()) {
                        queryArgs.put(pair.substring(0, pair.indexOf('=')),
                                v.group(1) == null ? next++ : Integer.parseInt(v.group(1).replace("$", "")) - 1);
                    }
                }
            }
        }

        /** The arguments the template's %s take from this request, or null if it does not match. */
        String[] match(String method, String requestPath, Map<String, String> query) {
            Matcher m = path.matcher(requestPath);
            if (!this.method.equals(method) || !m.matches()) {
                return null;
            }
            String[] args = new String[pathArgs.size() + queryArgs.size()];
            for (int i = 0; i < pathArgs.size(); i++) {
                args[pathArgs.get(i)] = m.group(i + 1);
            }
            for (Map.Entry<String, Integer> e : queryArgs.entrySet()) {
                if (query.get(e.getKey()) == null) {
                    return null;
                }
                args[e.getValue()] = query.get(e.getKey());
            }
            return args;
        }
    }

    private final HttpsServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Path dataDir;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();
    private final AtomicLong requestCount = new AtomicLong();
    private final boolean verbose = Boolean.getBoolean("webservice.verbose");

    private WebServiceStandIn(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("webservice.data", "stubs/webservice")).toAbsolutePath();
        store = new Store(dataDir);
        Map<String, String> endpoints = readEndpoints();
        for (String[] e : ENDPOINTS) {
            String template = endpoints.get(e[0]);
            if (template == null) {
                notes.add("config lacks " + e[0] + ", serving " + e[2]);
                template = e[2];
            }
            routes.add(new Route(e[0], e[1], template));
        }
        store.albumCoverPath = trimSlashes(endpoints.getOrDefault("getAlbumCover", store.albumCoverPath));
        store.tracklistCoverPath = trimSlashes(endpoints.getOrDefault("getTracklistCover", store.tracklistCoverPath));
        String favourites = endpoints.get("getMyFavoriteTracks");
        if (favourites != null && !favourites.contains("?")) {
            routes.add(new Route("addFavorites", "POST", favourites));
            routes.add(new Route("deleteFavorites", "DELETE", trimSlashes(favourites) + "/%s"));
        }
        for (String[] r : OWN_ROUTES) {
            routes.add(new Route(r[0], r[1], r[2]));
        }
        for (Route route : routes) {
            route.open = routes.stream().anyMatch(other -> PUBLIC.contains(other.key) && other.method.equals(route.method)
                    && other.path.pattern().equals(route.path.pattern()) && other.queryArgs.equals(route.queryArgs));
        }
        if (verbose) {
            notes.forEach(n -> System.err.println("[web service stand-in] " + n));
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-service-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebServiceStandIn standIn = start(Integer.getInteger("webservice.port", 8443));
        System.out.println("web service stand-in on " + standIn.baseUrl());
    }

    /** Starts a stand-in on 127.0.0.1:port (0 picks a free port; see port()). */
    public static WebServiceStandIn start(int port) throws IOException {
        return new WebServiceStandIn(port);
    }

    /** Starts a stand-in on the port of the system property webservice.port (default 8443). */
    public static WebServiceStandIn start() throws IOException {
        return start(Integer.getInteger("webservice.port", 8443));
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the SDK (initSdk's wsBaseUrl): https://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "https://127.0.0.1:" + port() + "/";
    }

    /** What the stand-in holds: users' tracklists and favourites, stats and streams received (JSON). */
    public String dump() {
        Map<String, Object> state = store.state();
        state.put("notes", notes);
        return Json.write(state);
    }

    // ---- TLS ----------------------------------------------------------------------------

    private static Path tlsDir() {
        return Paths.get(System.getProperty("webservice.tls", "target/webservice")).toAbsolutePath();
    }

    /** The trust store (PKCS12) holding the stand-in's self-signed certificate; made if missing. */
    public static String trustStorePath() {
        ensureCertificate();
        return tlsDir().resolve("truststore.p12").toString();
    }

    public static String trustStorePassword() {
        return TRUST_STORE_PASSWORD;
    }

    /** Sets javax.net.ssl.trustStore / trustStorePassword / trustStoreType; call before the first HTTPS call. */
    public static void useTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static synchronized void ensureCertificate() {
        Path dir = tlsDir();
        Path keyStore = dir.resolve("server.p12");
        Path trustStore = dir.resolve("truststore.p12");
        try {
            Files.createDirectories(dir);
            try (FileChannel channel = FileChannel.open(dir.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.lock()) {
                if (Files.exists(keyStore) && Files.exists(trustStore)) {
                    return;
                }
                Path fresh = dir.resolve("server.p12.new");
                Files.deleteIfExists(fresh);
                Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
                Process p = new ProcessBuilder(Files.exists(keytool) ? keytool.toString() : "keytool",
                        "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "standin",
                        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "3650",
                        "-storetype", "PKCS12", "-keystore", fresh.toString(),
                        "-storepass", TRUST_STORE_PASSWORD, "-keypass", TRUST_STORE_PASSWORD)
                        .redirectErrorStream(true).start();
                String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
                KeyStore keys = load(fresh);
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("standin", keys.getCertificate("standin"));
                Path freshTrust = dir.resolve("truststore.p12.new");
                try (OutputStream out = Files.newOutputStream(freshTrust)) {
                    trust.store(out, TRUST_STORE_PASSWORD.toCharArray());
                }
                Files.move(fresh, keyStore, StandardCopyOption.REPLACE_EXISTING);
                Files.move(freshTrust, trustStore, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the stand-in's certificate", e);
        }
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, TRUST_STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    private static SSLContext sslContext() throws IOException {
        ensureCertificate();
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(tlsDir().resolve("server.p12")), TRUST_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS", e);
        }
    }

    // ---- config -------------------------------------------------------------------------

    private Map<String, String> readEndpoints() throws IOException {
        Path config = Paths.get(System.getProperty("webservice.config", "src/main/res/raw/sw_config.json"));
        Map<String, String> out = new LinkedHashMap<>();
        if (!Files.exists(config)) {
            notes.add("no config file at " + config.toAbsolutePath() + ": built-in paths");
            return out;
        }
        Object endpoints = Json.parseObject(Files.readString(config, StandardCharsets.UTF_8)).get("endpoints");
        if (endpoints instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) endpoints).entrySet()) {
                out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return out;
    }

    // ---- requests -----------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        long number = requestCount.incrementAndGet();
        String method = ex.getRequestMethod().equals("HEAD") ? "GET" : ex.getRequestMethod();
        String target = ex.getRequestURI().toString().replaceFirst("^https?://[^/]*", "");
        int q = target.indexOf('?');
        String path = trimSlashes(decode(q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/"));
        Map<String, String> query = new LinkedHashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).replace('?', '&').split("&")) {
                int eq = pair.indexOf('=');
                query.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String key = null;
        int status;
        try {
            String[] args = null;
            Route matched = null;
            for (Route route : routes) {
                args = route.match(method, path, query);
                if (args != null) {
                    matched = route;
                    key = route.key;
                    break;
                }
            }
            if (matched == null) {
                throw new Store.Failure(404, "No such path: " + method + " /" + path);
            }
            status = answer(ex, key, matched.open, args, query);
        } catch (Store.Failure f) {
            status = f.code;
            sendError(ex, f.code, f.getMessage(), number);
        } catch (RuntimeException | IOException e) {
            status = 500;
            sendError(ex, 500, "Stand-in failure: " + e, number);
        } finally {
            ex.close();
        }
        if (verbose) {
            System.err.println("[web service stand-in] " + ex.getRequestMethod() + " /" + path + (q < 0 ? "" : target.substring(q)) + " -> " + status
                    + (key == null ? "" : " (" + key + ")"));
        }
    }

    /** Answers one matched request; returns the HTTP status sent. */
    private int answer(HttpExchange ex, String key, boolean open, String[] a, Map<String, String> query) throws IOException {
        Store.User user = null;
        String bearer = bearer(ex);
        String token = bearer != null ? bearer : query.get("authorization");
        if (!open) {
            if (token == null || token.isEmpty()) {
                throw new Store.Failure(401, "Authentication required");
            }
            user = store.verify(token, "access");
            if (user == null) {
                throw new Store.Failure(401, "Invalid or expired access token");
            }
        } else if (token != null) {
            user = store.verify(token, "access");
        }
        String base = "https://" + host(ex) + "/";
        Map<String, Object> body = "POST".equals(ex.getRequestMethod()) ? body(ex) : Map.of();
        List<Long> ids = Store.ids(query.get("ids"));
        switch (key) {
            case "login":
            case "projectLogin":
                return sendJson(ex, 200, store.signIn(str(body.get("login")), str(body.get("password"))));
            case "simpleAuth":
            case "projectSimpleAuth":
                return sendJson(ex, 200, store.signInWithIccid(str(body.get("iccid"))));
            case "refreshToken":
                return sendJson(ex, 200, store.refresh(bearer));
            case "getMyFavoriteTracks":
            case "getFavoriteTracksForOfflineSynchronization":
            case "cachedGetFavoritetracks":
                return sendJson(ex, 200, store.favourites(user));
            case "addFavorites":
                return sendJson(ex, 200, store.addFavourites(user, Store.ids(body.get("items"))));
            case "deleteFavorites":
                return sendJson(ex, 200, store.removeFavourites(user, Store.ids(a[0])));
            case "createTrackList":
                return sendJson(ex, 201, store.createTracklist(user, str(body.get("title")), Boolean.TRUE.equals(body.get("public"))));
            case "deleteTrackList":
                store.deleteTracklist(user, Store.num(a[0]));
                return sendJson(ex, 200, Json.obj("status", "ok", "id", Store.num(a[0])));
            case "addTracksIntoTracklist":
                return sendJson(ex, 200, store.addToTracklist(user, Store.num(a[0]), Store.ids(body.get("items"))));
            case "deleteTracksFromTracklist":
                return sendJson(ex, 200, store.removeFromTracklist(user, Store.num(a[0]), Store.ids(a[1])));
            case "addAlbumTracksIntoTracklist":
                return sendJson(ex, 200, store.addToTracklist(user, Store.num(a[0]), store.albumTrackIds(Store.num(a[1]))));
            case "addTracklistTracksIntoTracklist":
                return sendJson(ex, 200, store.addToTracklist(user, Store.num(a[0]), store.tracklistTrackIds(Store.num(a[1]), user)));
            case "play":
                requireRight(Store.num(a[0]), "stream");
                return sendJson(ex, 200, store.track(Store.num(a[0])));
            case "getTrackMetadata":
            case "track":
                return sendJson(ex, 200, store.track(Store.num(a[0])));
            case "getAlbumMetadata":
            case "getAlbumForOfflineSynchronization":
            case "cachedGetAlbum":
            case "album":
                return sendJson(ex, 200, store.album(Store.num(a[0]), base));
            case "getFullAlbumForOfflineSynchronization":
            case "playAlbum":
                return sendJson(ex, 200, Store.itemList(store.trackItems(store.albumTrackIds(Store.num(a[0])))));
            case "getTracklistForOfflineSynchronization":
            case "meGetTracklistForOfflineSynchronization":
            case "cachedGetTracklist":
            case "tracklist":
            case "myTracklist":
                return sendJson(ex, 200, store.tracklist(Store.num(a[0]), user));
            case "getFullTracklistForOfflineSynchronization":
            case "meGetFullTracklistForOfflineSynchronization":
            case "playTracklist":
                return sendJson(ex, 200, Store.itemList(store.trackItems(store.tracklistTrackIds(Store.num(a[0]), user))));
            case "getTopTracksForOfflineSynchronization":
                return sendJson(ex, 200, store.topTracks(a[0]));
            case "stats":
                return sendJson(ex, 200, Json.obj("status", "ok", "received", store.addStats(user, body.get("items"))));
            case "playTrack":
            case "playTrackPreview":
            case "download":
                return sendAudio(ex, key, user, Store.num(a[0]), a.length > 1 ? a[1] : null, query.get("playlist_id"));
            case "getAlbumCover":
                store.albumTrackIds(Store.num(a[0]));
                return sendFile(ex, dataDir.resolve("covers/album-" + Store.num(a[0]) + ".png"), "image/png");
            case "getTracklistCover":
                Path cover = dataDir.resolve("covers/tracklist-" + store.visible(Store.num(a[0]), user).id + ".png");
                return sendFile(ex, Files.exists(cover) ? cover : dataDir.resolve("covers/default.png"), "image/png");
            case "albums":
                return sendJson(ex, 200, Json.obj("items", store.albums(ids, base)));
            case "artist":
                return sendJson(ex, 200, store.artist(Store.num(a[0])));
            case "artists":
                return sendJson(ex, 200, Json.obj("items", store.artists(ids)));
            case "artistSimilars":
                return sendJson(ex, 200, Json.obj("similars", store.similarArtists(Store.num(a[0]))));
            case "tracks":
                return sendJson(ex, 200, Store.itemList(ids.isEmpty() ? store.allTracks() : store.trackItems(ids)));
            case "tracklists":
                return sendJson(ex, 200, Json.obj("items", store.tracklists(user, false, ids)));
            case "myTracklists":
                return sendJson(ex, 200, Json.obj("items", store.tracklists(user, true, ids)));
            case "state":
                byte[] state = dump().getBytes(StandardCharsets.UTF_8);
                return send(ex, 200, "application/json; charset=utf-8", state, 0, state.length);
            default:
                throw new Store.Failure(404, "No answer for " + key);
        }
    }

    private void requireRight(long trackId, String right) {
        if (!Boolean.TRUE.equals(store.rights(trackId).get(right))) {
            throw new Store.Failure(403, "Track " + trackId + " has no " + right + " right");
        }
    }

    private int sendAudio(HttpExchange ex, String key, Store.User user, long trackId, String format, String playlistId)
            throws IOException {
        if (key.equals("download")) {
            if (format == null || !Set.of("low", "medium", "high").contains(format)) {
                throw new Store.Failure(400, "format must be low, medium or high");
            }
            requireRight(trackId, "offline");
        } else {
            requireRight(trackId, "stream");
        }
        if (!key.equals("playTrackPreview") && user.subscriptionExpired()) {
            throw new Store.Failure(403, "Subscription expired");
        }
        Path file = dataDir.resolve("audio/" + trackId + ".wav");
        if (!Files.exists(file)) {
            throw new Store.Failure(404, "No audio for track " + trackId);
        }
        if (!ex.getRequestMethod().equals("HEAD")) {
            store.noteStream(user, key, trackId, format, playlistId);
        }
        return sendFile(ex, file, "audio/wav");
    }

    /** Sends a file, honouring "Range: bytes=a-b", "bytes=a-" and "bytes=-n" with a 206. */
    private int sendFile(HttpExchange ex, Path file, String type) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        long total = bytes.length;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            return send(ex, 200, type, bytes, 0, bytes.length);
        }
        long from;
        long to;
        if (m.group(1).isEmpty()) {
            from = Math.max(0, total - Long.parseLong(m.group(2)));
            to = total - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
        }
        if (from >= total || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            throw new Store.Failure(416, "Range not satisfiable: " + range);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        return send(ex, 206, type, bytes, (int) from, (int) (to - from + 1));
    }

    private int sendJson(HttpExchange ex, int status, Object value) throws IOException {
        byte[] bytes = Json.write(value).getBytes(StandardCharsets.UTF_8);
        return send(ex, status, "application/json; charset=utf-8", bytes, 0, bytes.length);
    }

    private void sendError(HttpExchange ex, int code, String message, long number) {
        Map<String, Object> error = Json.obj("status", "error",
                "error", Json.obj("errorMessage", message, "guruMeditation", "standin-" + number), "code", code);
        try {
            sendJson(ex, code, error);
        } catch (IOException | RuntimeException ignored) {
            // the client went away
        }
    }

    private int send(HttpExchange ex, int status, String type, byte[] bytes, int offset, int length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(length));
        }
        ex.sendResponseHeaders(status, head ? -1 : length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes, offset, length);
            }
        }
        return status;
    }

    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buffer);
        String text = buffer.toString(StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return Map.of();
        }
        try {
            return Json.parseObject(text);
        } catch (RuntimeException e) {
            throw new Store.Failure(400, "Body is not a JSON object: " + e.getMessage());
        }
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "bearer ", 0, 7)) {
            return null;
        }
        return header.substring(7).trim();
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? "127.0.0.1:" + port() : host.trim();
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static String trimSlashes(String s) {
        return s.replaceAll("^/+|/+$", "");
    }

    /** Percent-decoding only: a '+' stays a '+' (Base64 tokens travel raw in query strings). */
    private static String decode(String s) {
        try {
            return s == null ? "" : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
