// A stand-in for the music service's web service, written for this project's runs and tests.
// Store: the catalogue and users read from the data folder, the signed tokens, and what the
// SDK changes or posts (tracklists, favourites, stats), kept in memory only.
package standin.webservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unchecked")
final class Store {

    /** An HTTP answer other than 2xx: the server turns it into the service's error shape. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        String id;
        String login;
        String password;
        String iccid;
        Map<String, Object> subscription;

        boolean subscriptionExpired() {
            Object expiry = subscription == null ? null : subscription.get("expiryDate");
            return expiry != null && Instant.parse(expiry.toString()).isBefore(Instant.now());
        }
    }

    static final class Tracklist {
        long id;
        String title;
        boolean isPublic;
        String owner;
        String created;
        List<Long> tracks = new ArrayList<>();
    }

    private static final String HEADER = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
    private static final byte[] SIGNING_KEY = "selrarel-standin-signing-key".getBytes(StandardCharsets.UTF_8);
    private static final long REFRESH_SECONDS = 30L * 24 * 3600;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> artists = new TreeMap<>();
    private final Map<Long, Map<String, Object>> albums = new TreeMap<>();
    private final Map<Long, Map<String, Object>> tracks = new TreeMap<>();
    private final Map<Long, Tracklist> tracklists = new TreeMap<>();
    private final Map<String, List<Long>> favourites = new LinkedHashMap<>();
    private final Map<String, List<Long>> topTracks = new LinkedHashMap<>();
    private final List<Object> stats = new ArrayList<>();
    private final List<Object> streams = new ArrayList<>();
    private final Set<String> usedRefreshTokens = new HashSet<>();
    private final AtomicLong tokenSerial = new AtomicLong();
    private long nextTracklistId = 1000;

    /** Cover path templates (config keys getAlbumCover / getTracklistCover), set by the server. */
    String albumCoverPath = "albums/%s/cover";
    String tracklistCoverPath = "tracklists/%s/cover";

    Store(Path dir) throws IOException {
        for (Object o : (List<Object>) read(dir, "users.json")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.id = (String) m.get("id");
            u.login = (String) m.get("login");
            u.password = (String) m.get("password");
            u.iccid = (String) m.get("iccid");
            u.subscription = (Map<String, Object>) m.get("subscription");
            users.put(u.login, u);
            favourites.put(u.login, new ArrayList<>());
        }
        Map<String, Object> catalogue = (Map<String, Object>) read(dir, "catalogue.json");
        index((List<Object>) catalogue.get("artists"), artists);
        index((List<Object>) catalogue.get("albums"), albums);
        index((List<Object>) catalogue.get("tracks"), tracks);
        for (Object o : (List<Object>) read(dir, "tracklists.json")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Tracklist t = new Tracklist();
            t.id = num(m.get("id"));
            t.title = (String) m.get("title");
            t.isPublic = Boolean.TRUE.equals(m.get("public"));
            t.owner = (String) m.get("owner");
            t.created = "2024-01-01T00:00:00.000Z";
            t.tracks.addAll(ids(m.get("tracks")));
            tracklists.put(t.id, t);
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) read(dir, "favorites.json")).entrySet()) {
            favourites.put(e.getKey(), ids(e.getValue()));
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) read(dir, "toptracks.json")).entrySet()) {
            topTracks.put(e.getKey(), ids(e.getValue()));
        }
    }

    private static Object read(Path dir, String name) throws IOException {
        return Json.parse(Files.readString(dir.resolve(name), StandardCharsets.UTF_8));
    }

    private static void index(List<Object> items, Map<Long, Map<String, Object>> into) {
        for (Object o : items) {
            into.put(num(((Map<String, Object>) o).get("id")), (Map<String, Object>) o);
        }
    }

    static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "not a number: " + o);
        }
    }

    static List<Long> ids(Object o) {
        List<Long> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object item : (List<?>) o) {
                out.add(num(item));
            }
        } else if (o != null) {
            for (String part : o.toString().replaceAll("[\\[\\] ]", "").split(",")) {
                if (!part.isEmpty()) {
                    out.add(num(part));
                }
            }
        }
        return out;
    }

    // ---- sign-in and tokens -------------------------------------------------------------

    synchronized Map<String, Object> signIn(String login, String password) {
        User u = login == null ? null : users.get(login);
        if (u == null || !u.password.equals(password)) {
            throw new Failure(401, "Wrong login or password");
        }
        return userAnswer(u);
    }

    synchronized Map<String, Object> signInWithIccid(String iccid) {
        for (User u : users.values()) {
            if (u.iccid.equals(iccid)) {
                return userAnswer(u);
            }
        }
        throw new Failure(401, "Unknown ICCID");
    }

    private Map<String, Object> userAnswer(User u) {
        long lifetime = tokenSeconds();
        return Json.obj("id", u.id, "login", u.login, "token_type", "bearer",
                "access_token", token(u, "access", lifetime), "refresh_token", token(u, "refresh", REFRESH_SECONDS),
                "expires_in", lifetime, "subscription", u.subscription);
    }

    synchronized Map<String, Object> refresh(String refreshToken) {
        User u = verify(refreshToken, "refresh");
        if (u == null || !usedRefreshTokens.add(refreshToken)) {
            throw new Failure(401, "Invalid refresh token");
        }
        long lifetime = tokenSeconds();
        return Json.obj("access_token", token(u, "access", lifetime), "refresh_token", token(u, "refresh", REFRESH_SECONDS),
                "token_type", "bearer", "expires_in", lifetime);
    }

    private static long tokenSeconds() {
        return Long.getLong("webservice.tokenSeconds", 3600L);
    }

    private String token(User u, String type, long lifetime) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> payload = Json.obj("id", u.id, "login", u.login, "typ", type, "iat", now,
                "exp", now + lifetime, "jti", now + "-" + tokenSerial.incrementAndGet());
        if (type.equals("access")) {
            payload.put("subscription", u.subscription);
        }
        String body = HEADER + "." + b64(Json.write(payload));
        return body + "." + sign(body);
    }

    /** The user of a well-signed, unexpired token of the given type, or null. */
    synchronized User verify(String token, String type) {
        String[] parts = token == null ? new String[0] : token.trim().split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        Map<String, Object> payload;
        try {
            payload = Json.parseObject(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
        User u = users.get(String.valueOf(payload.get("login")));
        boolean fresh = num(payload.get("exp")) > System.currentTimeMillis() / 1000;
        return u != null && fresh && type.equals(payload.get("typ")) ? u : null;
    }

    private static String stamp() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- catalogue answers --------------------------------------------------------------

    synchronized Map<String, Object> track(long id) {
        Map<String, Object> t = tracks.get(id);
        if (t == null) {
            throw new Failure(404, "Track " + id + " not found");
        }
        Map<String, Object> album = albums.get(num(t.get("id_album")));
        List<Object> albumTracks = (List<Object>) album.get("tracks");
        Map<String, Object> label = (Map<String, Object>) album.get("label");
        String year = String.valueOf(album.get("release_date")).substring(0, 4);
        return Json.obj("id", id, "title", t.get("title"), "subtitle", "", "duration", t.get("duration"),
                "id_album", album.get("id"), "pos", ids(albumTracks).indexOf(id) + 1, "volume", 1,
                "isrc", t.get("isrc"), "release_date", album.get("release_date"),
                "p_line", "\u2117 " + year + " " + label.get("name"), "artists", artistList(t.get("artists")),
                "rights", t.get("rights"), "label", label, "genre", album.get("genre"));
    }

    synchronized Map<String, Object> rights(long trackId) {
        track(trackId);
        return (Map<String, Object>) tracks.get(trackId).get("rights");
    }

    synchronized Map<String, Object> album(long id, String base) {
        Map<String, Object> a = albums.get(id);
        if (a == null) {
            throw new Failure(404, "Album " + id + " not found");
        }
        List<Object> items = trackItems(ids(a.get("tracks")));
        boolean stream = true;
        boolean download = true;
        boolean offline = true;
        long duration = 0;
        for (Object o : items) {
            Map<String, Object> t = (Map<String, Object>) o;
            Map<String, Object> r = (Map<String, Object>) t.get("rights");
            stream &= Boolean.TRUE.equals(r.get("stream"));
            download &= Boolean.TRUE.equals(r.get("download"));
            offline &= Boolean.TRUE.equals(r.get("offline"));
            duration += num(t.get("duration"));
        }
        String cover = base + String.format(albumCoverPath, id) + "?width=";
        return Json.obj("id", id, "title", a.get("title"), "subtitle", "", "type", "album",
                "icpn", String.format("3700000%06d", id), "release_date", a.get("release_date"),
                "duration", duration, "nb_tracks", items.size(), "label", a.get("label"), "genre", a.get("genre"),
                "artists", artistList(a.get("artists")),
                "covers", Json.obj("small", cover + 200, "medium", cover + 400, "large", cover + 600, "extralarge", cover + 800),
                "rights", Json.obj("stream", stream, "download", download, "offline", offline),
                "tracks", Json.obj("items", items));
    }

    synchronized List<Long> albumTrackIds(long id) {
        Map<String, Object> a = albums.get(id);
        if (a == null) {
            throw new Failure(404, "Album " + id + " not found");
        }
        return ids(a.get("tracks"));
    }

    synchronized List<Object> albums(List<Long> wanted, String base) {
        List<Object> out = new ArrayList<>();
        for (long id : wanted.isEmpty() ? new ArrayList<>(albums.keySet()) : wanted) {
            out.add(album(id, base));
        }
        return out;
    }

    synchronized Map<String, Object> artist(long id) {
        Map<String, Object> a = artists.get(id);
        if (a == null) {
            throw new Failure(404, "Artist " + id + " not found");
        }
        List<Object> albumIds = new ArrayList<>();
        for (Map<String, Object> album : albums.values()) {
            if (ids(album.get("artists")).contains(id)) {
                albumIds.add(album.get("id"));
            }
        }
        return Json.obj("id", id, "name", a.get("name"), "albums", albumIds);
    }

    synchronized List<Object> artists(List<Long> wanted) {
        List<Object> out = new ArrayList<>();
        for (long id : wanted.isEmpty() ? new ArrayList<>(artists.keySet()) : wanted) {
            out.add(artist(id));
        }
        return out;
    }

    /** The other artists, nearest first: those sharing an album, then the rest. */
    synchronized List<Object> similarArtists(long id) {
        artist(id);
        List<Object> near = new ArrayList<>();
        List<Object> far = new ArrayList<>();
        for (long other : artists.keySet()) {
            if (other == id) {
                continue;
            }
            boolean shared = false;
            for (Map<String, Object> album : albums.values()) {
                List<Long> a = ids(album.get("artists"));
                shared |= a.contains(id) && a.contains(other);
            }
            (shared ? near : far).add(artist(other));
        }
        near.addAll(far);
        return near;
    }

    synchronized List<Object> trackItems(List<Long> ids) {
        List<Object> out = new ArrayList<>();
        for (long id : ids) {
            out.add(track(id));
        }
        return out;
    }

    synchronized List<Object> allTracks() {
        return trackItems(new ArrayList<>(tracks.keySet()));
    }

    private List<Object> artistList(Object artistIds) {
        List<Object> out = new ArrayList<>();
        for (long id : ids(artistIds)) {
            out.add(Json.obj("id", id, "name", artists.get(id).get("name")));
        }
        return out;
    }

    static Map<String, Object> itemList(List<Object> items) {
        return Json.obj("count_item", items.size(), "items", items);
    }

    // ---- tracklists ---------------------------------------------------------------------

    /** A tracklist the user may read: public, or their own. */
    synchronized Tracklist visible(long id, User user) {
        Tracklist t = tracklists.get(id);
        if (t == null || !(t.isPublic || user != null && user.login.equals(t.owner))) {
            throw new Failure(404, "Tracklist " + id + " not found");
        }
        return t;
    }

    /** A tracklist the user may change: their own. */
    private Tracklist owned(long id, User user) {
        Tracklist t = visible(id, user);
        if (!user.login.equals(t.owner)) {
            throw new Failure(403, "Tracklist " + id + " is not yours");
        }
        return t;
    }

    synchronized Map<String, Object> tracklist(long id, User user) {
        Tracklist t = visible(id, user);
        boolean editorial = t.owner == null;
        List<Object> items = trackItems(t.tracks);
        return Json.obj("id", t.id, "metadata", Json.obj("title", t.title, "description", ""),
                "public", t.isPublic, "id_user", editorial ? "" : users.get(t.owner).id,
                "nb_tracks", items.size(), "nb_items", items.size(), "start_date", t.created, "end_date", "",
                "type", Json.obj("id", editorial ? 1 : 2, "name", editorial ? "Editorial" : "User",
                        "slug", editorial ? "editorial" : "user", "item_type", Json.obj("id", 1, "name", "track")),
                "tracks", Json.obj("items", items));
    }

    /** The user's own tracklists (mine), or the public ones; with ids, those of them the user may read. */
    synchronized List<Object> tracklists(User user, boolean mine, List<Long> wanted) {
        List<Object> out = new ArrayList<>();
        for (Tracklist t : tracklists.values()) {
            boolean own = user != null && user.login.equals(t.owner);
            boolean listed = wanted.isEmpty() ? (mine ? own : t.isPublic) : wanted.contains(t.id) && (own || t.isPublic);
            if (listed) {
                out.add(tracklist(t.id, user));
            }
        }
        return out;
    }

    synchronized Map<String, Object> createTracklist(User user, String title, boolean isPublic) {
        if (title == null || title.isBlank()) {
            throw new Failure(400, "A title is required");
        }
        Tracklist t = new Tracklist();
        t.id = nextTracklistId++;
        t.title = title;
        t.isPublic = isPublic;
        t.owner = user.login;
        t.created = stamp();
        tracklists.put(t.id, t);
        return tracklist(t.id, user);
    }

    synchronized void deleteTracklist(User user, long id) {
        tracklists.remove(owned(id, user).id);
    }

    synchronized Map<String, Object> addToTracklist(User user, long id, List<Long> trackIds) {
        Tracklist t = owned(id, user);
        trackItems(trackIds);
        for (long trackId : trackIds) {
            if (!t.tracks.contains(trackId)) {
                t.tracks.add(trackId);
            }
        }
        return tracklist(id, user);
    }

    synchronized Map<String, Object> removeFromTracklist(User user, long id, List<Long> trackIds) {
        owned(id, user).tracks.removeAll(trackIds);
        return tracklist(id, user);
    }

    synchronized List<Long> tracklistTrackIds(long id, User user) {
        return new ArrayList<>(visible(id, user).tracks);
    }

    // ---- favourites, top tracks, stats --------------------------------------------------

    synchronized Map<String, Object> favourites(User user) {
        return itemList(trackItems(favourites.get(user.login)));
    }

    synchronized Map<String, Object> addFavourites(User user, List<Long> trackIds) {
        trackItems(trackIds);
        List<Long> list = favourites.get(user.login);
        for (long id : trackIds) {
            if (!list.contains(id)) {
                list.add(id);
            }
        }
        return favourites(user);
    }

    synchronized Map<String, Object> removeFavourites(User user, List<Long> trackIds) {
        favourites.get(user.login).removeAll(trackIds);
        return favourites(user);
    }

    synchronized Map<String, Object> topTracks(String projectId) {
        return itemList(trackItems(topTracks.getOrDefault(projectId.trim(), new ArrayList<>())));
    }

    synchronized int addStats(User user, Object items) {
        if (!(items instanceof List)) {
            throw new Failure(400, "\"items\" must be an array");
        }
        for (Object item : (List<?>) items) {
            stats.add(Json.obj("login", user.login, "received", stamp(), "stat", item));
        }
        return ((List<?>) items).size();
    }

    synchronized void noteStream(User user, String kind, long trackId, String format, String playlistId) {
        streams.add(Json.obj("login", user == null ? null : user.login, "kind", kind, "track", trackId,
                "format", format, "playlist_id", playlistId, "at", stamp()));
    }

    /** What the stand-in holds that runs can change: users' tracklists and favourites, stats, streams. */
    synchronized Map<String, Object> state() {
        List<Object> userStates = new ArrayList<>();
        for (User u : users.values()) {
            List<Object> own = new ArrayList<>();
            for (Tracklist t : tracklists.values()) {
                if (u.login.equals(t.owner)) {
                    own.add(Json.obj("id", t.id, "title", t.title, "public", t.isPublic, "tracks", t.tracks));
                }
            }
            userStates.add(Json.obj("login", u.login, "id", u.id, "subscriptionExpired", u.subscriptionExpired(),
                    "tracklists", own, "favorites", favourites.get(u.login)));
        }
        return Json.obj("users", userStates, "stats", new ArrayList<>(stats), "streams", new ArrayList<>(streams));
    }
}
