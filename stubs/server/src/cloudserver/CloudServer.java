// Stand-in for the cloud server the app talks to: its API, thumbnails, HLS streams, subtitles and web pages, from data.json.
package cloudserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

/**
 * Serves the instances held in data.json under http://host:port/<instance>/. Strings in the data
 * write "{base}" for that address. Writes change the data in memory only.
 */
public class CloudServer {
    private static final int PER_PAGE = 4, HOME_PER_PAGE = 6, SEGMENT_SECONDS = 2, SEGMENTS = 5, FPS = 5;
    private static final String[] MEDIA_LISTS = {"videos", "audios", "embeds", "events", "playlists"};
    private static final String[] USER_PRIVATE = {"password", "verified", "email_code", "reset_code", "profiles",
            "watch_later", "views", "parental_pin", "social", "donations", "subscriptions", "quiz_results", "ratings", "rentals"};

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** For each media, when each user last sent a view of it. */
    private final Map<String, Map<String, Long>> lastViews = new HashMap<>();
    private final long startedAt = System.currentTimeMillis();
    private final List<Object[]> routes = new ArrayList<>();
    private int nextId = 1000;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An answer that is not JSON. */
    record Raw(String type, byte[] bytes) {
    }

    /** An error answer: its status and JSON body. */
    static class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    /** One request: its instance, path arguments, query, body and session. */
    class Req {
        HttpExchange x;
        String method, instance, path;
        JsonObject db, session;
        List<String> args = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body;

        String arg(int i) {
            return args.get(i);
        }

        int page(String name) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? 1 : Math.max(1, Integer.parseInt(value));
        }

        /** The JSON body, or the JSON multipart part of that name. */
        JsonObject json(String part) {
            byte[] bytes = parts.isEmpty() ? body : parts.get(part);
            return bytes == null || bytes.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        JsonObject json() {
            return json("");
        }

        JsonObject userOrNull() {
            return session == null ? null : find(arr(db, "users"), u -> uid(u).equals(str(session, "user")));
        }

        JsonObject user() {
            JsonObject user = userOrNull();
            if (user == null) {
                throw error(401, "Please sign in.");
            }
            return user;
        }
    }

    // region Start

    public static CloudServer start(int port) {
        try {
            return new CloudServer(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud server stand-in on http://localhost:" + server.getPort() + "/");
    }

    private CloudServer(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        try (InputStreamReader in = new InputStreamReader(
                CloudServer.class.getResourceAsStream("/cloudserver/data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        addRoutes();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The data as it stands, changes included. */
    public JsonObject data() {
        return data;
    }

    // endregion
    // region Routing

    private void on(String method, String pattern, Handler handler) {
        routes.add(new Object[]{method, pattern.split("/"), handler});
    }

    private void serve(HttpExchange x) {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object result;
            synchronized (this) {
                result = dispatch(x);
            }
            if (result instanceof Raw) {
                type = ((Raw) result).type;
                out = ((Raw) result).bytes;
            } else {
                out = withBase(x, result.toString());
                if (result instanceof String) {
                    type = "text/html; charset=utf-8";
                }
            }
        } catch (Fail f) {
            code = f.code;
            out = withBase(x, f.body.toString());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = error(500, String.valueOf(e)).body.toString().getBytes(StandardCharsets.UTF_8);
        }
        try (OutputStream os = x.getResponseBody()) {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            os.write(out);
        } catch (Exception e) {
            // the client went away
        }
    }

    /** Writes the request's own address and instance where the data says "{base}". */
    private byte[] withBase(HttpExchange x, String text) {
        String instance = x.getRequestURI().getPath().split("/+").length > 1 ? x.getRequestURI().getPath().split("/+")[1] : "";
        String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/" + instance + "/";
        return text.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
    }

    private Object dispatch(HttpExchange x) throws Exception {
        Req r = new Req();
        r.x = x;
        r.method = x.getRequestMethod();
        List<String> segments = new ArrayList<>();
        for (String s : x.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
        }
        if (segments.isEmpty() || !data.getAsJsonObject("instances").has(segments.get(0))) {
            throw error(404, "No such instance.");
        }
        r.instance = segments.remove(0);
        r.db = data.getAsJsonObject("instances").getAsJsonObject(r.instance);
        r.path = String.join("/", segments);
        String rawQuery = x.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            r.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        r.body = x.getRequestBody().readAllBytes();
        String contentType = x.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/")) {
            readParts(r, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
        }
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        for (String pair : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            JsonObject session = pair.startsWith("session=") ? sessions.get(pair.substring(8)) : null;
            if (session != null && str(session, "instance").equals(r.instance)) {
                r.session = session;
            }
        }
        for (Object[] route : routes) {
            String[] pattern = (String[]) route[1];
            if (route[0].equals(r.method) && pattern.length == segments.size()) {
                r.args.clear();
                boolean match = true;
                for (int i = 0; i < pattern.length && match; i++) {
                    if (pattern[i].equals("*")) {
                        r.args.add(segments.get(i));
                    } else if (pattern[i].startsWith("*.")) {
                        match = segments.get(i).endsWith(pattern[i].substring(1));
                        r.args.add(segments.get(i));
                    } else {
                        match = pattern[i].equals(segments.get(i));
                    }
                }
                if (match) {
                    return ((Handler) route[2]).handle(r);
                }
            }
        }
        throw error(404, "Not found: " + r.method + " " + r.path);
    }

    /** Splits a multipart body into its parts, by name. */
    private static void readParts(Req r, String boundary) {
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            r.parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    // endregion
    // region JSON helpers

    private static Fail error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "error");
        body.addProperty("message", message);
        return new Fail(code, body);
    }

    private static JsonObject ok(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.addProperty("message", message);
        return body;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : new Gson().toJsonTree(v));
        }
        return o;
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String id(JsonObject o) {
        return str(o, "id");
    }

    private static String uid(JsonObject user) {
        return id(user.getAsJsonObject("userInfo"));
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    private static JsonObject find(JsonArray a, Predicate<JsonObject> test) {
        for (JsonElement e : a) {
            if (test.test(e.getAsJsonObject())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject byId(JsonArray a, String id) {
        JsonObject found = find(a, o -> id(o).equals(id));
        if (found == null) {
            throw error(404, "Not found: " + id);
        }
        return found;
    }

    private static JsonArray filter(JsonArray a, Predicate<JsonObject> test) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a) {
            if (test.test(e.getAsJsonObject())) {
                out.add(e);
            }
        }
        return out;
    }

    /** A copy without the keys the server keeps to itself. */
    private static JsonObject without(JsonObject o, String... keys) {
        JsonObject copy = o.deepCopy();
        for (String key : keys) {
            copy.remove(key);
        }
        return copy;
    }

    /** Puts one page of the list under key, and its pagination under pagKey. */
    private static JsonObject paged(JsonObject out, String key, String pagKey, JsonArray all, int page, int perPage) {
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            slice.add(all.get(i));
        }
        out.add(key, slice);
        out.add(pagKey, obj("current", page, "last", page * perPage >= all.size()));
        return out;
    }

    private String newId(String prefix) {
        return prefix + (++nextId);
    }

    private static String collectionOfType(String type) {
        return "quiz".equals(type) ? "quizzes" : type.endsWith("s") ? type : type + "s";
    }

    private static boolean matches(JsonObject o, String text) {
        String q = text == null ? "" : text.toLowerCase();
        return (str(o, "name") + " " + str(o, "description")).toLowerCase().contains(q);
    }

    // endregion
    // region Data views

    private static JsonObject media(JsonObject db, String collection, String id) {
        if (!db.has(collection)) {
            throw error(404, "No such collection: " + collection);
        }
        return byId(arr(db, collection), id);
    }

    /** A media as listed: what the data holds, with counts filled in and the user's progress. */
    private JsonObject mediaInfo(Req r, JsonObject m) {
        JsonObject out = without(m, "items", "subtitles", "questions", "channels");
        out.addProperty("security", m.has("security") ? str(m, "security") : "public");
        String ref = str(m, "collection") + "/" + id(m);
        out.addProperty("comments", filter(arr(r.db, "comments"),
                c -> str(c, "media").equals(ref) && str(c, "parent_id").isEmpty()).size());
        if (m.has("items")) {
            out.addProperty("num_media", arr(m, "items").size());
        }
        // Watching now: who sent a view in the last two minutes (a player sends one each minute).
        out.addProperty("watching", lastViews.getOrDefault(ref, Map.of()).values().stream()
                .filter(t -> t > System.currentTimeMillis() - 120_000).count());
        String thumb = str(m, "thumb_url");
        if (!thumb.isEmpty() && !m.has("image_metadata")) {
            JsonObject image = obj("url", thumb, "width", 160, "height", 90);
            out.add("image_metadata", obj("thumb_width", 160, "thumb_height", 90, "thumbs", obj("thumb", image, "resolution_180p", image),
                    "posters", obj("thumb", image, "original", image)));
            out.addProperty("large_thumb_url", thumb);
            out.addProperty("poster_url", thumb);
        }
        JsonObject user = r.userOrNull();
        if (user != null && user.has("views") && user.getAsJsonObject("views").has(ref)) {
            int position = user.getAsJsonObject("views").get(ref).getAsInt();
            out.addProperty("last_view_time", position);
            int duration = m.has("duration_in_seconds") ? Integer.parseInt(str(m, "duration_in_seconds")) : 0;
            out.addProperty("view_percent", duration > 0 ? Math.min(100, position * 100 / duration) : 0);
        }
        out.addProperty("rating", user != null && user.has("ratings") ? str(user.getAsJsonObject("ratings"), ref) : "");
        JsonObject rental = rental(user, ref, m);
        if (rental != null) {
            out.add("tvod_subscription", rental);
            out.addProperty("tvod_user", str(rental, "status").equals("paid"));
        }
        return out;
    }

    /** The user's rental of the media, paid by the user's stored card, which runs until the day the data gives; null without one. */
    private static JsonObject rental(JsonObject user, String ref, JsonObject m) {
        if (user == null || !rentals(user).has(ref)) {
            return null;
        }
        return dated(obj("name", str(m, "name"), "duration", "rental", "current_period_end", str(rentals(user), ref),
                "status", "paid", "payment_method", "card", "subscriptable_type", "Video",
                "card_last_digits", str(user.getAsJsonObject("userInfo"), "payment_card_last_4_digits")));
    }

    /** The user's rentals: the end day of each, by media ("videos/v3"). */
    private static JsonObject rentals(JsonObject user) {
        return user.has("rentals") ? user.getAsJsonObject("rentals") : new JsonObject();
    }

    /** A subscription or rental as it stands: "expired" once the day its period ends has passed. */
    private static JsonObject dated(JsonObject s) {
        JsonObject out = s.deepCopy();
        if (str(s, "current_period_end").compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0) {
            out.addProperty("status", "expired");
        }
        return out;
    }

    /** The user's subscriptions (to the group, when one is given), dated. */
    private static JsonArray subscriptions(JsonObject user, String groupId) {
        JsonArray out = new JsonArray();
        for (JsonElement s : user == null ? new JsonArray() : arr(user, "subscriptions")) {
            if (groupId == null || str(s.getAsJsonObject(), "user_group_id").equals(groupId)) {
                out.add(dated(s.getAsJsonObject()));
            }
        }
        return out;
    }

    private static boolean subscribed(JsonObject user, String groupId) {
        return find(subscriptions(user, groupId), s -> str(s, "status").equals("paid") || str(s, "status").equals("trial")) != null;
    }

    /** When the request asks, a channel that only plans hold, none of them subscribed by the user, is restricted. */
    private static boolean restricted(Req r, JsonObject channel) {
        JsonArray plans = filter(arr(r.db, "user_groups"), g -> arr(g, "channels").contains(channel.get("id")));
        return "true".equals(r.query.get("restricted")) && plans.size() > 0 && find(plans, g -> subscribed(r.userOrNull(), id(g))) == null;
    }

    private JsonArray resolve(Req r, JsonArray refs) {
        JsonArray out = new JsonArray();
        for (JsonElement ref : refs) {
            String[] p = ref.getAsString().split("/");
            out.add(mediaInfo(r, media(r.db, p[0], p[1])));
        }
        return out;
    }

    private JsonArray allMedias(Req r) {
        JsonArray all = new JsonArray();
        for (String list : MEDIA_LISTS) {
            for (JsonElement m : arr(r.db, list)) {
                all.add(mediaInfo(r, m.getAsJsonObject()));
            }
        }
        return all;
    }

    private JsonObject channelInfo(Req r, JsonObject c) {
        JsonObject out = without(c, "medias", "subchannels", "programs", "quizzes", "views");
        JsonObject user = r.userOrNull();
        out.addProperty("subscribed", user != null && arr(user, "channelsIds").contains(c.get("id")));
        return out;
    }

    private JsonArray channelInfos(Req r, JsonArray channels) {
        JsonArray out = new JsonArray();
        for (JsonElement c : channels) {
            out.add(channelInfo(r, c.isJsonPrimitive() ? byId(arr(r.db, "channels"), c.getAsString()) : c.getAsJsonObject()));
        }
        return out;
    }

    /** The channel's programs, one an hour from two hours ago, named in turn after its program list. */
    private JsonArray programs(JsonObject channel) {
        JsonArray out = new JsonArray();
        long hour = System.currentTimeMillis() / 3_600_000L;
        JsonArray names = arr(channel, "programs");
        for (long h = hour - 2; h < hour + 6 && names.size() > 0; h++) {
            out.add(program(channel, names.get((int) (h % names.size())).getAsJsonObject(), h));
        }
        return out;
    }

    private JsonObject program(JsonObject channel, JsonObject template, long hour) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String start = format.format(new Date(hour * 3_600_000L)), end = format.format(new Date((hour + 1) * 3_600_000L));
        String id = id(template) + "_" + hour;
        JsonObject info = without(template, "id");
        info.addProperty("id", id);
        info.addProperty("channel_id", id(channel));
        info.addProperty("collection", "programs");
        info.addProperty("type", "program");
        info.addProperty("start", start);
        info.addProperty("end", end);
        return obj("id", id, "channel_id", id(channel), "name", str(template, "name"), "start", start, "end", end, "thumb_url", str(template, "thumb_url"), "info", info);
    }

    /** A media or channel rated 18 plays only once the session's parental PIN unblocked it. */
    private static boolean parentalPermission(Req r, JsonObject item) {
        return !"18".equals(str(item, "parental_rating")) || (r.session != null && flag(r.session, "unblocked"));
    }

    private JsonObject generalMedia(Req r, JsonObject m) {
        String ref = str(m, "collection") + "/" + id(m);
        JsonObject user = r.userOrNull();
        JsonArray list = arr(r.db, str(m, "collection"));
        int at = list.asList().indexOf(m);
        JsonObject out = obj("info", mediaInfo(r, m),
                "next_media", at + 1 < list.size() ? mediaInfo(r, list.get(at + 1).getAsJsonObject()) : JsonNull.INSTANCE,
                "previous_media", at > 0 ? mediaInfo(r, list.get(at - 1).getAsJsonObject()) : JsonNull.INSTANCE,
                "watch_later", user != null && arr(user, "watch_later").contains(new Gson().toJsonTree(ref)),
                "user_parental_permission", parentalPermission(r, m));
        JsonArray comments = new JsonArray();
        for (JsonElement c : filter(arr(r.db, "comments"), c -> str(c, "media").equals(ref) && str(c, "parent_id").isEmpty())) {
            comments.add(commentInfo(r, c.getAsJsonObject()));
        }
        return paged(out, "comments", "comments_pagination", comments, r.page("comments_page"), PER_PAGE);
    }

    private JsonObject commentInfo(Req r, JsonObject c) {
        JsonObject out = without(c, "media", "parent_id");
        out.addProperty("num_children", filter(arr(r.db, "comments"), o -> str(o, "parent_id").equals(id(c))).size());
        JsonObject user = r.userOrNull();
        out.addProperty("rating", user != null && user.has("ratings") ? str(user.getAsJsonObject("ratings"), "comments/" + id(c)) : "");
        return out;
    }

    /** Rates a media, program or comment for the user: "up", "down", or "" to take the rating back. */
    private JsonObject rate(Req r, JsonObject rated, String ref) {
        JsonObject user = r.user();
        if (!user.has("ratings")) {
            user.add("ratings", new JsonObject());
        }
        String old = str(user.getAsJsonObject("ratings"), ref), rating = str(r.json(), "rating");
        for (String key : new String[]{"likes", "deslikes"}) {
            String counted = key.equals("likes") ? "up" : "down";
            int n = (rated.has(key) ? rated.get(key).getAsInt() : 0) - (old.equals(counted) ? 1 : 0) + (rating.equals(counted) ? 1 : 0);
            rated.addProperty(key, n);
        }
        user.getAsJsonObject("ratings").addProperty(ref, rating);
        return obj("status", "success", "likes", rated.get("likes"), "deslikes", rated.get("deslikes"), "rating", rating);
    }

    private JsonObject quizMedia(Req r, JsonObject quiz) {
        JsonObject user = r.userOrNull();
        JsonObject result = user != null && user.has("quiz_results") ? user.getAsJsonObject("quiz_results").getAsJsonObject(id(quiz)) : null;
        return obj("type", "quiz", "collection", "quizzes", "info", mediaInfo(r, quiz), "quiz", quiz,
                "quiz_result", result == null ? obj("num_attempts", 0, "score", 0, "score_percent", 0, "max_attempts", false) : without(result, "answers"),
                "answers", result == null ? new JsonArray() : arr(result, "answers"));
    }

    private JsonObject userOut(Req r, JsonObject user) {
        JsonObject out = without(user, USER_PRIVATE);
        out.add("custom_fields", arr(r.db.getAsJsonObject("custom_fields"), "users"));
        return out;
    }

    private JsonObject userGroup(Req r, JsonObject group) {
        JsonObject info = without(group, "channels");
        info.add("channelsInfo", channelInfos(r, arr(group, "channels")));
        info.addProperty("subscribed", subscribed(r.userOrNull(), id(group)));
        info.addProperty("trial_user", find(subscriptions(r.userOrNull(), id(group)), s -> s.has("trial_days") && s.get("trial_days").getAsInt() > 0) != null);
        return info;
    }

    private JsonObject playlist(Req r, JsonObject p, String initialRef) {
        JsonArray items = arr(p, "items");
        JsonArray medias = resolve(r, items);
        JsonArray unblocked = new JsonArray();
        int percentSum = 0;
        boolean open = true;
        for (JsonElement m : medias) {
            int percent = m.getAsJsonObject().has("view_percent") ? m.getAsJsonObject().get("view_percent").getAsInt() : 0;
            percentSum += percent;
            if (open || !flag(p, "force_list")) {
                unblocked.add(id(m.getAsJsonObject()));
            }
            // The next opens once this one is watched past the playlist's own threshold, as the app asks.
            open = open && percent > (p.has("view_percent") ? p.get("view_percent").getAsInt() : 0);
        }
        JsonObject initial = medias.size() == 0 ? null
                : medias.get(Math.max(0, items.asList().indexOf(new Gson().toJsonTree(initialRef)))).getAsJsonObject();
        JsonObject out = obj("playlistInfo", mediaInfo(r, p), "initial_media", initial == null ? JsonNull.INSTANCE : initial,
                "unblocked_media", unblocked, "view_percent", medias.size() == 0 ? 0 : percentSum / medias.size());
        if (initial != null) {
            JsonObject general = generalMedia(r, media(r.db, str(initial, "collection"), id(initial)));
            for (String key : new String[]{"comments", "comments_pagination", "user_parental_permission"}) {
                out.add(key, general.get(key));
            }
        }
        return paged(out, "media", "media_pagination", medias, r.page("media_page"), 50);
    }

    private JsonObject search(Req r, JsonArray medias, JsonArray channels) {
        JsonObject out = paged(new JsonObject(), "medias", "pagination", filter(medias, m -> matches(m, r.query.get("q"))), r.page("page"), PER_PAGE);
        return paged(out, "channels", "channel_pagination", filter(channels, c -> matches(c, r.query.get("q"))), r.page("page"), PER_PAGE);
    }

    private JsonObject category(JsonArray categories, String id) {
        for (JsonElement e : categories) {
            JsonObject c = e.getAsJsonObject();
            JsonObject found = id(c).equals(id) ? c : category(arr(c, "children"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JsonArray categoryInfos(JsonArray categories) {
        JsonArray out = new JsonArray();
        for (JsonElement e : categories) {
            JsonObject c = without(e.getAsJsonObject(), "medias");
            c.add("children", categoryInfos(arr(e.getAsJsonObject(), "children")));
            out.add(c);
        }
        return out;
    }

    // endregion
    // region Sessions

    private JsonObject signIn(Req r, JsonObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, obj("instance", r.instance, "user", uid(user), "profile", ""));
        r.x.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/; Max-Age=2592000; HttpOnly");
        return ok("Signed in.");
    }

    private JsonObject userByEmail(Req r, String email) {
        return find(arr(r.db, "users"), u -> str(u.getAsJsonObject("userInfo"), "email").equalsIgnoreCase(email));
    }

    private JsonObject ownUser(Req r, String userId) {
        JsonObject user = r.user();
        if (!uid(user).equals(userId)) {
            throw error(403, "Not your account.");
        }
        return user;
    }

    private static String code() {
        return String.valueOf(100000 + new java.util.Random().nextInt(900000));
    }

    // endregion
    // region Routes

    private void addRoutes() {
        on("GET", "instance_info", r -> obj("instanceInfo", r.db.get("instanceInfo")));
        on("GET", "home", r -> {
            JsonObject home = r.db.getAsJsonObject("home");
            JsonArray quizzes = new JsonArray(), groups = new JsonArray();
            for (JsonElement q : arr(home, "quizzes")) {
                quizzes.add(quizMedia(r, media(r.db, "quizzes", q.getAsString())));
            }
            for (JsonElement g : arr(home, "user_groups")) {
                groups.add(userGroup(r, byId(arr(r.db, "user_groups"), g.getAsString())));
            }
            JsonObject out = obj("channels", channelInfos(r, arr(home, "channels")), "quizzes", quizzes, "userGroups", groups);
            return paged(out, "medias", "pagination", resolve(r, arr(home, "medias")), r.page("page"), HOME_PER_PAGE);
        });
        on("GET", "guide", r -> obj("list", channelInfos(r, filter(arr(r.db, "channels"), c -> flag(c, "live_linear")))));
        on("GET", "app_members", r -> paged(new JsonObject(), "instances", "pagination", arr(r.db, "members"),
                r.page("page"), r.page("per_page")));
        on("GET", "leaderboards", r -> {
            List<JsonObject> users = new ArrayList<>();
            arr(r.db, "users").forEach(u -> users.add(u.getAsJsonObject()));
            users.sort((a, b) -> b.get("achievement_points").getAsInt() - a.get("achievement_points").getAsInt());
            JsonArray ranks = new JsonArray();
            for (JsonObject u : users) {
                ranks.add(obj("name", str(u.getAsJsonObject("userInfo"), "name"), "thumb_url", str(u.getAsJsonObject("userInfo"), "thumb_url"),
                        "points", u.get("achievement_points"), "position", ranks.size() + 1));
            }
            return paged(new JsonObject(), "list", "pagination", ranks, r.page("page"), 10);
        });

        on("GET", "categories", r -> obj("list", categoryInfos(arr(r.db, "categories"))));
        on("GET", "categories/*", r -> {
            JsonObject c = category(arr(r.db, "categories"), r.arg(0));
            if (c == null) {
                throw error(404, "No such category.");
            }
            return paged(without(c, "medias", "children"), "medias", "pagination", resolve(r, arr(c, "medias")), r.page("page"), PER_PAGE);
        });

        on("GET", "channels", r -> paged(new JsonObject(), "list", "pagination", channelInfos(r, arr(r.db, "channels")), r.page("page"), PER_PAGE));
        on("GET", "channels/*", r -> {
            JsonObject c = byId(arr(r.db, "channels"), r.arg(0));
            JsonArray quizzes = new JsonArray(), subs = new JsonArray();
            for (JsonElement q : arr(c, "quizzes")) {
                quizzes.add(quizMedia(r, media(r.db, "quizzes", q.getAsString())));
            }
            for (JsonElement s : arr(c, "subchannels")) {
                subs.add(without(s.getAsJsonObject(), "medias"));
            }
            JsonObject out = obj("id", id(c), "channelInfo", channelInfo(r, c), "subchannels", subs,
                    "restricted", restricted(r, c), "user_parental_permission", parentalPermission(r, c));
            paged(out, "quizzes", "quiz_pagination", quizzes, r.page("quiz_page"), PER_PAGE);
            return paged(out, "medias", "pagination", resolve(r, arr(c, "medias")), r.page("page"), PER_PAGE);
        });
        on("GET", "channels/*/guide", r -> obj("programs", programs(byId(arr(r.db, "channels"), r.arg(0)))));
        on("GET", "channels/*/programs/*", r -> {
            JsonObject c = byId(arr(r.db, "channels"), r.arg(0));
            String[] p = r.arg(1).split("_");
            return program(c, byId(arr(c, "programs"), p[0]), Long.parseLong(p[1]));
        });
        on("GET", "channels/*/subchannels/*", r -> {
            JsonObject c = byId(arr(r.db, "channels"), r.arg(0));
            JsonObject s = byId(arr(c, "subchannels"), r.arg(1));
            JsonObject out = obj("id", id(s), "channelInfo", channelInfo(r, c), "rootChannelInfo", channelInfo(r, c),
                    "subChannelInfo", without(s, "medias"), "restricted", restricted(r, c));
            return paged(out, "medias", "pagination", resolve(r, arr(s, "medias")), r.page("page"), PER_PAGE);
        });
        on("GET", "channels/*/subchannels/*/*/*", r -> {
            // The neighbours run across the channel's sub-channels, in their order.
            JsonArray refs = new JsonArray();
            for (JsonElement sub : arr(byId(arr(r.db, "channels"), r.arg(0)), "subchannels")) {
                refs.addAll(arr(sub.getAsJsonObject(), "medias"));
            }
            JsonArray infos = resolve(r, refs);
            int at = refs.asList().indexOf(new Gson().toJsonTree(r.arg(2) + "/" + r.arg(3)));
            JsonObject out = generalMedia(r, media(r.db, r.arg(2), r.arg(3)));
            out.add("previous_media", at > 0 ? infos.get(at - 1) : JsonNull.INSTANCE);
            out.add("next_media", at + 1 < infos.size() ? infos.get(at + 1) : JsonNull.INSTANCE);
            return out;
        });
        on("POST", "channels/*/subscribe", r -> {
            JsonArray ids = arr(r.user(), "channelsIds");
            JsonElement id = byId(arr(r.db, "channels"), r.arg(0)).get("id");
            ids.remove(id);
            if (flag(r.json(), "subscribe")) {
                ids.add(id);
            }
            return ok(flag(r.json(), "subscribe") ? "Following." : "Not following.");
        });
        on("POST", "channels/*/views", r -> {
            checkDevice(r);
            JsonObject c = byId(arr(r.db, "channels"), r.arg(0));
            if ("start".equals(str(r.json(), "action"))) {
                c.addProperty("views", c.has("views") ? c.get("views").getAsInt() + 1 : 1);
            }
            return ok("Counted.");
        });

        for (String list : MEDIA_LISTS) {
            on("GET", list, r -> {
                JsonObject out = paged(new JsonObject(), "list", "pagination", resolve(r, refs(r.db, list)), r.page("page"), PER_PAGE);
                if (list.equals("events")) {
                    out.add("next_events", filter(resolve(r, refs(r.db, list)), e -> !flag(e, "published") && !flag(e, "terminated")));
                }
                return out;
            });
        }
        on("GET", "playlists/*", r -> playlist(r, media(r.db, "playlists", r.arg(0)), null));
        on("GET", "playlists/*/*/*", r -> playlist(r, media(r.db, "playlists", r.arg(0)), r.arg(1) + "/" + r.arg(2)));
        on("GET", "quizzes/*", r -> quizMedia(r, media(r.db, "quizzes", r.arg(0))));
        on("POST", "users/*/quizzes", r -> answerQuiz(r, ownUser(r, r.arg(0)), r.json("quiz")));
        on("GET", "pages/*", r -> {
            JsonObject page = byId(arr(r.db, "pages"), r.arg(0));
            JsonArray items = new JsonArray();
            for (JsonElement e : arr(page, "page_items")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject pageMedia = paged(new JsonObject(), "medias", "pagination", resolve(r, arr(item, "medias")), 1, PER_PAGE);
                JsonObject out = without(item, "medias");
                out.add("page_item_values", obj("pageMedia", pageMedia));
                items.add(out);
            }
            return obj("media", obj("id", id(page), "name", str(page, "name"), "page_items", items));
        });
        on("GET", "page_items/*/medias", r -> {
            for (JsonElement page : arr(r.db, "pages")) {
                JsonObject item = find(arr(page.getAsJsonObject(), "page_items"), i -> id(i).equals(r.arg(0)));
                if (item != null) {
                    return paged(new JsonObject(), "medias", "pagination", resolve(r, arr(item, "medias")), r.page("page"), PER_PAGE);
                }
            }
            throw error(404, "No such page item.");
        });

        on("GET", "search", r -> search(r, allMedias(r), channelInfos(r, arr(r.db, "channels"))));
        on("GET", "search/categories", r -> {
            JsonArray medias = new JsonArray();
            for (String id : r.query.getOrDefault("category_ids", "").split(",")) {
                JsonObject c = category(arr(r.db, "categories"), id.trim());
                if (c != null) {
                    medias.addAll(resolve(r, arr(c, "medias")));
                }
            }
            return search(r, medias, new JsonArray());
        });
        on("GET", "search/channels", r -> {
            JsonObject c = byId(arr(r.db, "channels"), r.query.getOrDefault("channel_id", ""));
            JsonArray medias = resolve(r, arr(c, "medias"));
            for (JsonElement s : arr(c, "subchannels")) {
                medias.addAll(resolve(r, arr(s.getAsJsonObject(), "medias")));
            }
            return search(r, medias, new JsonArray());
        });
        on("GET", "custom_fields", r -> obj("customFieldsList", arr(r.db.getAsJsonObject("custom_fields"), r.query.getOrDefault("collection", ""))));
        on("GET", "users/custom_fields", r -> obj("userInfo", obj("properties", new JsonArray()), "custom_fields", arr(r.db.getAsJsonObject("custom_fields"), "users")));

        addUserRoutes();
        addBillingRoutes();
        addFileRoutes();
        addMediaRoutes();
    }

    private static JsonArray refs(JsonObject db, String list) {
        JsonArray out = new JsonArray();
        for (JsonElement m : arr(db, list)) {
            out.add(list + "/" + id(m.getAsJsonObject()));
        }
        return out;
    }

    private void addMediaRoutes() {
        on("GET", "*/*", r -> generalMedia(r, media(r.db, r.arg(0), r.arg(1))));
        on("GET", "*/*/signed_link", r -> {
            media(r.db, r.arg(0), r.arg(1));
            return obj("url", "{base}" + r.arg(0) + "/" + r.arg(1) + "/playlist.m3u8?token=" + UUID.randomUUID());
        });
        on("GET", "*/*/subtitles", r -> {
            JsonArray subtitles = new JsonArray();
            for (JsonElement s : arr(media(r.db, r.arg(0), r.arg(1)), "subtitles")) {
                JsonObject sub = s.getAsJsonObject().deepCopy();
                sub.addProperty("url", "{base}" + r.arg(0) + "/" + r.arg(1) + "/subtitles/" + id(sub) + ".vtt");
                subtitles.add(sub);
            }
            return obj("subtitles", subtitles);
        });
        on("GET", "*/*/comments/*", r -> {
            JsonObject c = byId(arr(r.db, "comments"), r.arg(2));
            return obj("id", id(c), "info", commentInfo(r, c));
        });
        on("GET", "*/*/comments/*/replies", r -> {
            JsonArray replies = new JsonArray();
            for (JsonElement c : filter(arr(r.db, "comments"), c -> str(c, "parent_id").equals(r.arg(2)))) {
                replies.add(commentInfo(r, c.getAsJsonObject()));
            }
            return paged(new JsonObject(), "children", "pagination", replies, r.page("page"), PER_PAGE);
        });
        on("POST", "*/*/comments", r -> {
            JsonObject info = r.user().getAsJsonObject("userInfo");
            JsonObject m = media(r.db, r.arg(0), r.arg(1));
            String content = str(r.json(), "content").trim();
            if (content.isEmpty()) {
                throw error(422, "Write a comment first.");
            }
            String id = newId("c");
            arr(r.db, "comments").add(obj("id", id, "media", str(m, "collection") + "/" + id(m), "parent_id", str(r.json(), "parent_id"),
                    "content", content, "status", "approved", "time_ago_in_words", "less than a minute", "likes", 0, "deslikes", 0,
                    "user_id", id(info), "user_name", str(info, "name"), "user_thum_url", str(info, "thumb_url")));
            return obj("status", "success", "comment_id", id);
        });
        on("DELETE", "*/*/comments/*", r -> {
            JsonObject c = byId(arr(r.db, "comments"), r.arg(2));
            if (!str(c, "user_id").equals(uid(r.user()))) {
                throw error(403, "You can only delete your own comments.");
            }
            JsonArray kept = filter(arr(r.db, "comments"), o -> !id(o).equals(r.arg(2)) && !str(o, "parent_id").equals(r.arg(2)));
            r.db.add("comments", kept);
            return obj("status", "success", "comment_id", r.arg(2));
        });
        on("POST", "*/*/rating", r -> {
            if (!r.arg(0).equals("programs")) {
                return rate(r, media(r.db, r.arg(0), r.arg(1)), r.arg(0) + "/" + r.arg(1));
            }
            // A program is rated in the channel's program it is a showing of (its id before the "_").
            for (JsonElement c : arr(r.db, "channels")) {
                JsonObject p = find(arr(c.getAsJsonObject(), "programs"), o -> id(o).equals(r.arg(1).split("_")[0]));
                if (p != null) {
                    return rate(r, p, "programs/" + r.arg(1));
                }
            }
            throw error(404, "Not found: " + r.arg(1));
        });
        on("POST", "*/*/comments/*/rating", r -> rate(r, byId(arr(r.db, "comments"), r.arg(2)), "comments/" + r.arg(2)));
        on("POST", "watch_later", r -> {
            JsonObject body = r.json();
            String collection = collectionOfType(str(body, "media_type"));
            media(r.db, collection, str(body, "media_id"));
            JsonArray list = arr(r.user(), "watch_later");
            JsonElement ref = new Gson().toJsonTree(collection + "/" + str(body, "media_id"));
            list.remove(ref);
            if ("add".equals(str(body, "action"))) {
                list.add(ref);
            }
            return ok("add".equals(str(body, "action")) ? "Added to watch later." : "Removed from watch later.");
        });
        on("POST", "*/*/views", r -> {
            checkDevice(r);
            JsonObject body = r.json();
            JsonObject m = r.db.has(r.arg(0)) ? find(arr(r.db, r.arg(0)), o -> id(o).equals(r.arg(1))) : null;
            if (m != null && "start".equals(str(body, "action"))) {
                m.addProperty("views", m.has("views") ? m.get("views").getAsInt() + 1 : 1);
            }
            JsonObject user = r.userOrNull();
            if (m != null && user != null) {
                long position = body.has("position") ? body.get("position").getAsLong() : body.has("seconds") ? body.get("seconds").getAsLong() : 0;
                if (!user.has("views")) {
                    user.add("views", new JsonObject());
                }
                user.getAsJsonObject("views").addProperty(r.arg(0) + "/" + r.arg(1), position);
                lastViews.computeIfAbsent(r.arg(0) + "/" + r.arg(1), k -> new HashMap<>()).put(uid(user), System.currentTimeMillis());
            }
            return ok("Counted.");
        });
    }

    /** A user with "max_devices" watches on the first devices seen (their Device-Id) only; others get 429. */
    private static void checkDevice(Req r) {
        JsonObject user = r.userOrNull();
        if (user != null && user.has("max_devices")) {
            JsonArray devices = arr(user, "devices");
            JsonElement device = new Gson().toJsonTree(String.valueOf(r.x.getRequestHeaders().getFirst("Device-Id")));
            if (!devices.contains(device)) {
                if (devices.size() >= user.get("max_devices").getAsInt()) {
                    throw error(429, "This account already plays on its most devices.");
                }
                devices.add(device);
            }
        }
    }

    /** Scores the answers: chosen positions against the correct ones; text and files wait for review. */
    private JsonObject answerQuiz(Req r, JsonObject user, JsonObject body) {
        JsonObject quiz = null;
        double score = 0, total = 0;
        boolean pending = false;
        JsonArray answers = new JsonArray();
        for (JsonElement e : arr(body, "questions")) {
            JsonObject posted = e.getAsJsonObject();
            if (quiz == null) {
                quiz = find(arr(r.db, "quizzes"), q -> find(arr(q, "questions"), o -> id(o).equals(id(posted))) != null);
            }
            JsonObject question = quiz == null ? null : byId(arr(quiz, "questions"), id(posted));
            JsonObject answer = arr(posted, "answers").size() > 0 ? arr(posted, "answers").get(0).getAsJsonObject().deepCopy() : new JsonObject();
            if (question == null) {
                continue;
            }
            String type = str(question, "question_type");
            Set<String> chosen = new HashSet<>(), correct = new HashSet<>();
            for (String v : str(answer, "value").split("[|,]")) {
                if (!v.isEmpty()) {
                    chosen.add(v);
                }
            }
            JsonArray values = arr(question, "answers_values");
            for (int i = 0; i < values.size(); i++) {
                if (flag(values.get(i).getAsJsonObject(), "correct")) {
                    correct.add(String.valueOf(i + 1));
                }
                if (chosen.contains(String.valueOf(i + 1))) {
                    JsonObject v = values.get(i).getAsJsonObject();
                    v.addProperty("votes", v.has("votes") ? v.get("votes").getAsInt() + 1 : 1);
                }
            }
            int votes = 0;
            for (JsonElement v : values) {
                votes += v.getAsJsonObject().has("votes") ? v.getAsJsonObject().get("votes").getAsInt() : 0;
            }
            for (JsonElement v : values) {
                int n = v.getAsJsonObject().has("votes") ? v.getAsJsonObject().get("votes").getAsInt() : 0;
                v.getAsJsonObject().addProperty("percent", votes == 0 ? 0 : n * 100 / votes);
            }
            double points = question.has("question_score") ? question.get("question_score").getAsDouble() : 1;
            total += points;
            boolean review = type.equals("text_box") || type.equals("file_upload");
            pending |= review;
            double got = !review && chosen.equals(correct) ? points : 0;
            score += got;
            answer.addProperty("id", "a" + id(question) + "_" + uid(user));
            answer.addProperty("score", got);
            byte[] file = r.parts.get("upload_" + id(question));
            if (file != null) {
                String uploadId = newId("up");
                uploads.put(uploadId, file);
                answer.add("upload", obj("id", uploadId, "name", "upload", "url", "{base}uploads/" + uploadId));
            }
            answers.add(answer);
        }
        if (quiz == null) {
            throw error(422, "No answers to a known quiz.");
        }
        if (!user.has("quiz_results")) {
            user.add("quiz_results", new JsonObject());
        }
        JsonObject results = user.getAsJsonObject("quiz_results");
        JsonObject previous = results.getAsJsonObject(id(quiz));
        int attempts = previous == null ? 1 : previous.get("num_attempts").getAsInt() + 1;
        int max = quiz.has("max_attempts") ? quiz.get("max_attempts").getAsInt() : 0;
        double percent = total == 0 ? 100 : score * 100 / total;
        String status = "poll".equals(str(quiz, "quiz_type")) ? "passed" : pending ? "pending" : percent >= 50 ? "passed" : "failed";
        results.add(id(quiz), obj("id", "r" + id(quiz) + "_" + uid(user), "status", status, "score", score,
                "score_percent", percent, "num_attempts", attempts, "max_attempts", max > 0 && attempts >= max, "answers", answers));
        return obj("status", true);
    }

    private void addUserRoutes() {
        on("POST", "users/login", r -> {
            JsonObject user = userByEmail(r, str(r.json(), "login"));
            if (user == null || !str(user, "password").equals(str(r.json(), "password"))) {
                Fail f = error(401, "Invalid e-mail or password.");
                f.body.addProperty("verified", true);
                throw f;
            }
            if (!flag(user, "verified")) {
                Fail f = error(403, "Please confirm your e-mail address before signing in.");
                f.body.addProperty("verified", false);
                throw f;
            }
            return signIn(r, user);
        });
        on("POST", "users/login_social", r -> {
            String provider = str(r.json(), "provider"), uid = str(r.json(), "uid");
            JsonObject user = find(arr(r.db, "users"), u -> u.has("social") && str(u.getAsJsonObject("social"), provider).equals(uid) && !uid.isEmpty());
            if (user == null) {
                throw error(404, "Unknown user.");
            }
            return signIn(r, user);
        });
        on("GET", "users/verify_social", r -> {
            String provider = r.query.getOrDefault("provider", ""), uid = r.query.getOrDefault("uid", "");
            boolean known = !uid.isEmpty() && find(arr(r.db, "users"), u -> u.has("social") && str(u.getAsJsonObject("social"), provider).equals(uid)) != null;
            return obj("is_user", known, "have_custom_fields", arr(r.db.getAsJsonObject("custom_fields"), "users").size() > 0);
        });
        on("POST", "users/login_campsoft", r -> {
            JsonObject user = userByEmail(r, str(r.json(), "login"));
            String isp = str(r.json(), "isp");
            if (user == null || !str(user, "password").equals(str(r.json(), "password"))
                    || find(arr(r.db, "isps"), i -> str(i, "isp_identifier").equals(isp)) == null) {
                throw error(401, "Invalid e-mail, password or internet provider.");
            }
            return signIn(r, user);
        });
        on("POST", "users/social", r -> {
            String provider = str(r.json(), "provider"), uid = str(r.json(), "access_token");
            if (provider.isEmpty() || uid.isEmpty()) {
                throw error(401, "The social account could not be verified.");
            }
            JsonObject user = obj("userInfo", obj("id", newId("u"), "permission", "user", "language", str(r.json(), "language"),
                    provider, true, "properties", new JsonArray()), "social", obj(provider, uid), "verified", true, "profiles", new JsonArray());
            arr(r.db, "users").add(user);
            saveProperties(user.getAsJsonObject("userInfo"), r.json());
            return obj("status", "success", "screen", false, "message", "");
        });
        on("POST", "users/logout", r -> {
            sessions.values().remove(r.session);
            r.x.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
            return ok("Signed out.");
        });
        on("POST", "users/password_reset", r -> {
            JsonObject user = userByEmail(r, str(r.json(), "email"));
            if (user == null) {
                throw error(404, "No account uses this e-mail address.");
            }
            user.addProperty("reset_code", code());
            return ok("We sent you an e-mail with instructions to reset your password.");
        });
        on("POST", "users/resend_verification", r -> {
            JsonObject user = userByEmail(r, str(r.json(), "email"));
            if (user == null) {
                throw error(404, "No account uses this e-mail address.");
            }
            user.addProperty("email_code", code());
            return ok("We sent you a new verification code.");
        });
        on("POST", "users/email_verification", r -> {
            String code = str(r.json(), "code");
            JsonObject user = find(arr(r.db, "users"), u -> !code.isEmpty() && str(u, "email_code").equals(code));
            if (user == null || !str(user, "password").equals(str(r.json(), "password"))) {
                throw error(422, "Invalid code or password.");
            }
            user.addProperty("verified", true);
            user.remove("email_code");
            signIn(r, user);
            return obj("status", "true");
        });
        on("POST", "users", r -> saveUser(r, null));
        on("PUT", "users/*", r -> saveUser(r, ownUser(r, r.arg(0))));
        on("GET", "users/*/edit", r -> {
            JsonObject user = ownUser(r, r.arg(0));
            return obj("userInfo", user.get("userInfo"), "custom_fields", arr(r.db.getAsJsonObject("custom_fields"), "users"));
        });
        on("POST", "users/*/remove", r -> {
            JsonObject user = ownUser(r, r.arg(0));
            if (flag(r.json(), "require_password") && !str(user, "password").equals(str(r.json(), "password"))) {
                throw error(401, "Wrong password.");
            }
            arr(r.db, "users").remove(user);
            sessions.values().removeIf(s -> str(s, "user").equals(r.arg(0)));
            return ok("Your account was deleted.");
        });
        on("GET", "user", r -> userOut(r, r.user()));
        on("GET", "user/payment_info", r -> userOut(r, r.user()));
        on("GET", "profiles", r -> {
            JsonArray profiles = new JsonArray();
            for (JsonElement p : arr(r.user(), "profiles")) {
                profiles.add(without(p.getAsJsonObject(), "pin"));
            }
            return obj("profiles", profiles);
        });
        on("POST", "profiles/*/switch", r -> {
            JsonObject profile = byId(arr(r.user(), "profiles"), r.arg(0));
            if (flag(profile, "pin_active") && !str(profile, "pin").equals(str(r.json(), "pin"))) {
                throw error(403, "Wrong PIN.");
            }
            r.session.addProperty("profile", r.arg(0));
            return ok("Profile switched.");
        });
        on("POST", "profiles/unblock", r -> {
            if (!str(r.user(), "parental_pin").equals(str(r.json(), "pin"))) {
                throw error(403, "Wrong PIN.");
            }
            r.session.addProperty("unblocked", true);
            return ok("Unblocked.");
        });
        on("POST", "access_codes/validate", r -> {
            String code = str(r.json(), "code");
            JsonObject found = find(arr(r.db, "access_codes"), c -> str(c, "code").equalsIgnoreCase(code) && !c.has("used_by"));
            if (found == null) {
                return obj("code", code, "success", false, "validationErrors", obj("errors", List.of("This code is not valid or was already used.")));
            }
            JsonObject user = r.userOrNull();
            found.addProperty("used_by", user == null ? "guest" : uid(user));
            return obj("code", str(found, "code"), "success", true);
        });
        on("POST", "notifications/*/received", r -> notification(r, "received"));
        on("POST", "notifications/*/opened", r -> notification(r, "opened"));
        on("GET", "users/*/donations", r -> paged(new JsonObject(), "list", "pagination", arr(ownUser(r, r.arg(0)), "donations"), r.page("page"), PER_PAGE));
        on("GET", "users/*/tvods", r -> {
            JsonObject user = ownUser(r, r.arg(0));
            JsonArray refs = new JsonArray();
            rentals(user).keySet().forEach(refs::add);
            return paged(new JsonObject(), "list", "pagination", resolve(r, refs), r.page("page"), PER_PAGE);
        });
        on("GET", "users/*/tvods/*", r -> {
            JsonObject user = ownUser(r, r.arg(0));
            for (String ref : rentals(user).keySet()) {
                if (ref.endsWith("/" + r.arg(1))) {
                    return obj("tvod", rental(user, ref, media(r.db, ref.split("/")[0], r.arg(1))));
                }
            }
            throw error(404, "No such rental.");
        });
        on("GET", "users/*/subscriptions", r -> paged(obj("channelsInfo", new JsonArray()), "subscriptions", "pagination",
                subscriptions(ownUser(r, r.arg(0)), null), r.page("page"), PER_PAGE));
        on("GET", "users/*/subscriptions/*", r -> obj("info", byId(subscriptions(ownUser(r, r.arg(0)), null), r.arg(1))));
        on("DELETE", "users/*/subscriptions/*", r -> {
            JsonObject user = ownUser(r, r.arg(0));
            JsonObject info = user.getAsJsonObject("userInfo");
            // A social account has no password to give; any other gives its own.
            if (!flag(info, "facebook") && !flag(info, "google") && !str(user, "password").equals(str(r.json(), "password"))) {
                throw error(400, "Wrong password.");
            }
            byId(arr(user, "subscriptions"), r.arg(1)).addProperty("status", "canceled");
            return ok("Subscription canceled.");
        });
        on("GET", "user_groups/*", r -> {
            JsonObject group = byId(arr(r.db, "user_groups"), r.arg(0));
            JsonObject subs = paged(obj("channelsInfo", new JsonArray()), "subscriptions", "pagination",
                    subscriptions(r.userOrNull(), id(group)), 1, PER_PAGE);
            JsonObject info = userGroup(r, group);
            return paged(obj("userGroupInfo", info, "subscriptions", subs), "channelsInfo", "pagination", info.getAsJsonArray("channelsInfo"), r.page("page"), PER_PAGE);
        });
        on("GET", "campsoft/isps", r -> obj("list", arr(r.db, "isps")));
        on("POST", "campsoft/authenticate", r -> {
            JsonObject campsoft = r.db.getAsJsonObject("instanceInfo").getAsJsonObject("campsoft");
            if (str(campsoft, "campsoft_api_key").isEmpty() || !str(campsoft, "campsoft_api_key").equals(str(r.json(), "client_id"))
                    || !str(campsoft, "campsoft_api_secret").equals(str(r.json(), "client_secret"))) {
                throw error(401, "Unknown client.");
            }
            return obj("accessToken", UUID.randomUUID().toString());
        });
    }

    private JsonObject notification(Req r, String what) {
        JsonObject n = find(arr(r.db, "notifications"), o -> id(o).equals(r.arg(0)));
        if (n == null) {
            n = obj("id", r.arg(0));
            arr(r.db, "notifications").add(n);
        }
        n.addProperty(what, true);
        return ok("Noted.");
    }

    /** Creates a user (user null) or edits one from the multipart form; new users confirm their e-mail first. */
    private JsonObject saveUser(Req r, JsonObject user) {
        JsonObject form = r.json("user");
        JsonObject errors = new JsonObject();
        String email = str(form, "email").trim();
        JsonObject other = userByEmail(r, email);
        if (str(form, "name").trim().isEmpty()) {
            errors.add("name", arrOf("can't be blank"));
        }
        if (!email.contains("@")) {
            errors.add("email", arrOf("is not a valid e-mail address"));
        } else if (other != null && other != user) {
            errors.add("email", arrOf("is already taken"));
        } else if (user == null && !email.equals(str(form, "email_confirmation").trim())) {
            errors.add("email", arrOf("doesn't match the confirmation"));
        }
        String password = str(form, "password");
        if (user == null || !password.isEmpty()) {
            if (password.length() < 6) {
                errors.add("password", arrOf("is too short (at least 6 characters)"));
            } else if (!password.equals(str(form, "password_confirmation"))) {
                errors.add("password", arrOf("doesn't match the confirmation"));
            }
        }
        if (errors.size() > 0) {
            JsonObject body = obj("status", "error", "message", "Please check the form.", "errors", obj("user", errors));
            throw new Fail(422, body);
        }
        boolean created = user == null;
        if (created) {
            user = obj("userInfo", obj("id", newId("u"), "permission", "user", "properties", new JsonArray()),
                    "achievement_points", 0, "achievement_rank", 0, "achievements", new JsonArray(), "channelsIds", new JsonArray(),
                    "verified", false, "email_code", code(), "profiles", new JsonArray(), "watch_later", new JsonArray());
            arr(r.db, "users").add(user);
        }
        JsonObject info = user.getAsJsonObject("userInfo");
        for (String key : new String[]{"name", "email", "language", "cpf"}) {
            if (form.has(key)) {
                info.add(key, form.get(key));
            }
        }
        info.addProperty("brazilian", flag(form, "brazilian"));
        if (!password.isEmpty()) {
            user.addProperty("password", password);
        }
        saveProperties(info, form);
        byte[] picture = r.parts.get("user_file");
        if (picture != null) {
            String uploadId = newId("up");
            uploads.put(uploadId, picture);
            info.addProperty("thumb_url", "{base}uploads/" + uploadId);
        }
        return obj("status", "success", "screen", created, "message",
                created ? "Account created. We sent a verification code to " + email + "." : "");
    }

    /** Stores the custom field values of the form (properties_attributes, keyed "0", "1", ...). */
    private void saveProperties(JsonObject info, JsonObject form) {
        JsonObject attrs = form.has("properties_attributes") && form.get("properties_attributes").isJsonObject()
                ? form.getAsJsonObject("properties_attributes") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : attrs.entrySet()) {
            JsonObject attr = e.getValue().getAsJsonObject();
            JsonObject property = find(arr(info, "properties"), p -> str(p, "custom_field_id").equals(str(attr, "custom_field_id")));
            if (property == null) {
                property = obj("id", newId("pr"), "custom_field_id", str(attr, "custom_field_id"));
                arr(info, "properties").add(property);
            }
            property.addProperty("value", str(attr, "value"));
        }
    }

    private static JsonArray arrOf(String text) {
        JsonArray a = new JsonArray();
        a.add(text);
        return a;
    }

    /** Payments, rentals, subscriptions, card tokens and trials: nothing is charged, so nothing is paid. */
    private void addBillingRoutes() {
        String unpaid = "Payments are not taken by this server; nothing was charged.";
        Handler declined = r -> {
            Fail f = error(402, unpaid);
            f.body.add("errors", obj("base", arrOf(unpaid)));
            throw f;
        };
        on("POST", "*/*/tvod", r -> obj("success", false, "message", unpaid));
        on("GET", "*/*/pagseguro_session", declined);
        on("POST", "user_groups/*/subscribe", r -> {
            throw new Fail(402, obj("status", false, "message", unpaid, "errors", obj("base", arrOf(unpaid))));
        });
        on("GET", "user_groups/*/pagseguro_session", declined);
        on("POST", "users/*/subscriptions/*/reactivate", declined);
        on("PUT", "users/*/subscriptions/*/card", declined);
        on("POST", "payments/iugu/token", r -> {
            throw new Fail(402, obj("errors", unpaid));
        });
        on("POST", "payments/stripe/token", declined);
        on("POST", "payments/vindi/token", r -> {
            throw new Fail(402, obj("errors", List.of(obj("id", "unauthorized", "parameter", "authorization", "message", unpaid))));
        });
    }

    // endregion
    // region Files: thumbnails, streams, subtitles, pages

    private void addFileRoutes() {
        on("GET", "thumbs/*.png", r -> new Raw("image/png", png(r.arg(0))));
        on("GET", "achievements/*/retrieve", r -> new Raw("image/png", png("achievement" + r.arg(0))));
        on("GET", "uploads/*", r -> new Raw("application/octet-stream", uploadOrFail(r.arg(0))));
        on("GET", "quizzes/*/results/*/uploads/*", r -> new Raw("application/octet-stream", uploadOrFail(r.arg(2))));
        on("GET", "*/*/playlist.m3u8", r -> {
            media(r.db, r.arg(0), r.arg(1));
            String query = r.x.getRequestURI().getRawQuery();
            return new Raw("application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=80000,RESOLUTION=32x32,CODECS=\"avc1.42c00a\"\n"
                    + "index.m3u8" + (query == null ? "" : "?" + query) + "\n").getBytes(StandardCharsets.UTF_8));
        });
        on("GET", "*/*/index.m3u8", r -> {
            JsonObject m = media(r.db, r.arg(0), r.arg(1));
            boolean live = (r.arg(0).equals("channels") && !r.query.containsKey("program")) || (flag(m, "streaming") && !flag(m, "terminated"));
            long now = (System.currentTimeMillis() - startedAt) / 1000 / SEGMENT_SECONDS;
            long first = live ? Math.max(0, now - 2) : 0, count = live ? 3 : SEGMENTS;
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n" + (live ? "" : "#EXT-X-PLAYLIST-TYPE:VOD\n"));
            for (long i = first; i < first + count; i++) {
                list.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(i).append(".ts\n");
            }
            return new Raw("application/vnd.apple.mpegurl", list.append(live ? "" : "#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        });
        on("GET", "*/*/*.ts", r -> new Raw("video/mp2t", segment(Long.parseLong(r.arg(2).replaceAll("\\D", "")))));
        on("GET", "*/*/subtitles/*.vtt", r -> {
            JsonObject m = media(r.db, r.arg(0), r.arg(1));
            JsonObject sub = byId(arr(m, "subtitles"), r.arg(2).replace(".vtt", ""));
            return new Raw("text/vtt", ("WEBVTT\n\n00:00:00.500 --> 00:00:04.000\n" + str(m, "name") + "\n\n00:00:04.500 --> 00:00:09.000\n"
                    + str(sub, "name") + " subtitles\n").getBytes(StandardCharsets.UTF_8));
        });
        for (String page : new String[]{"play", "archive", "donation", "payment", "chat"}) {
            on("GET", "*/*/" + page, r -> html(str(media(r.db, r.arg(0), r.arg(1)), "name"), str(media(r.db, r.arg(0), r.arg(1)), "html_description")));
        }
        on("GET", "playlists/*/*/*/archive", r -> html(str(media(r.db, r.arg(1), r.arg(2)), "name"), "Archive of playlist " + r.arg(0)));
        on("GET", "user_groups/*/subscription", r -> html(str(byId(arr(r.db, "user_groups"), r.arg(0)), "name"), "Payments are not taken here."));
        on("GET", "users/*/subscriptions/*/pix", r -> html("Pix", "Payments are not taken here."));
        on("GET", "users/*/achievements/*/play", r -> html("Certificate", str(byId(arr(ownUser(r, r.arg(0)), "achievements"), r.arg(1)), "name")));
        on("GET", "users/*/achievements/*.pdf", r -> new Raw("application/pdf",
                pdf(str(byId(arr(ownUser(r, r.arg(0)), "achievements"), r.arg(1).replace(".pdf", "")), "name"))));
        on("GET", "terms", r -> html("Terms of use", str(r.db.getAsJsonObject("instanceInfo"), "system_title") + " terms of use."));
        on("GET", "privacy", r -> html("Privacy policy", str(r.db.getAsJsonObject("instanceInfo"), "system_title") + " privacy policy."));
    }

    private byte[] uploadOrFail(String id) {
        if (!uploads.containsKey(id)) {
            throw error(404, "No such upload.");
        }
        return uploads.get(id);
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><div>" + body + "</div></body></html>";
    }

    /** A small solid-colour image whose colour follows the name. */
    private static byte[] png(String name) throws Exception {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.75f);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 160; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF with one line of text. */
    private static byte[] pdf(String text) {
        String content = "BT /F1 24 Tf 72 720 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefAt = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xrefAt).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // endregion
    // region MPEG-TS segments: 32x32 H.264 baseline frames of uncompressed (I_PCM) macroblocks

    /** Writes bits most significant first, and Exp-Golomb codes. */
    private static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        /** The NAL unit with its start code, header byte and emulation prevention. */
        byte[] nal(int header, boolean trailing) {
            if (trailing) {
                u(1, 1).align();
            }
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.writeBytes(new byte[]{0, 0, 0, 1, (byte) header});
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    private static byte[] frame(long index) {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        au.writeBytes(new Bits().u(3, 0).nal(0x09, true));
        au.writeBytes(new Bits().u(8, 66).u(8, 0xC0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(1).ue(1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).nal(0x67, true));
        au.writeBytes(new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0).nal(0x68, true));
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue((int) (index % 2)).u(1, 0).u(1, 0).ue(0).ue(1);
        for (int mb = 0; mb < 4; mb++) {
            slice.ue(25).align();
            for (int i = 0; i < 384; i++) {
                slice.u(8, i < 256 ? 0x70 + (int) (index % 8) * 8 : i < 320 ? 0x90 : 0x68);
            }
        }
        au.writeBytes(slice.nal(0x65, true));
        return au.toByteArray();
    }

    /** Segment number n of any stream: PAT, PMT, then its frames as PES packets on PID 0x100. */
    private static byte[] segment(long n) {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        int[] counters = new int[3];
        packets(ts, 0, counters, 0, psi(0x00, new byte[]{0, 1, (byte) 0xF0, 0x00}), -1);
        packets(ts, 0x1000, counters, 1, psi(0x02, new byte[]{(byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00}), -1);
        int frames = FPS * SEGMENT_SECONDS;
        for (long f = n * frames; f < (n + 1) * frames; f++) {
            long pts = 90000 + f * 90000 / FPS;
            byte[] es = frame(f);
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.writeBytes(new byte[]{0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | (pts >> 29 & 0x0E)), (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)});
            pes.writeBytes(es);
            packets(ts, 0x100, counters, 2, pes.toByteArray(), pts);
        }
        return ts.toByteArray();
    }

    /** A PSI section (PAT or PMT) for program 1, with its CRC, after a pointer field. */
    private static byte[] psi(int tableId, byte[] body) {
        byte[] section = new byte[8 + body.length + 4];
        int length = 5 + body.length + 4;
        byte[] head = {(byte) tableId, (byte) (0xB0 | length >> 8), (byte) length, 0, 1, (byte) 0xC1, 0, 0};
        System.arraycopy(head, 0, section, 0, 8);
        System.arraycopy(body, 0, section, 8, body.length);
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < 8 + body.length; i++) {
            crc ^= (section[i] & 0xff) << 24;
            for (int b = 0; b < 8; b++) {
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            section[8 + body.length + i] = (byte) (crc >> (24 - 8 * i));
        }
        byte[] out = new byte[section.length + 1];
        System.arraycopy(section, 0, out, 1, section.length);
        return out;
    }

    /** Cuts a payload into 188-byte packets; the first carries the PCR when pcr >= 0, the last is stuffed. */
    private static void packets(ByteArrayOutputStream ts, int pid, int[] counters, int counter, byte[] payload, long pcr) {
        int at = 0;
        boolean first = true;
        while (at < payload.length || first) {
            int adaptation = first && pcr >= 0 ? 8 : 0;
            int room = 184 - adaptation;
            int take = Math.min(room, payload.length - at);
            adaptation += room - take;
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            packet[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | counters[counter]++ & 0x0F);
            if (adaptation > 0) {
                packet[4] = (byte) (adaptation - 1);
                if (adaptation > 1) {
                    packet[5] = (byte) (first && pcr >= 0 ? 0x10 : 0x00);
                    java.util.Arrays.fill(packet, 6, 4 + adaptation, (byte) 0xFF);
                    if (first && pcr >= 0) {
                        long base = pcr - 9000;
                        byte[] p = {(byte) (base >> 25), (byte) (base >> 17), (byte) (base >> 9), (byte) (base >> 1), (byte) (base << 7 | 0x7E), 0};
                        System.arraycopy(p, 0, packet, 6, 6);
                    }
                }
            }
            System.arraycopy(payload, at, packet, 4 + adaptation, take);
            ts.writeBytes(packet);
            at += take;
            first = false;
        }
    }

    // endregion
}
