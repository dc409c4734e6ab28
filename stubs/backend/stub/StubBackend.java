/*
 * Stand-in for the provider's servers (api.streamhub.example, api.stream.example, menu-api.example,
 * backend.example, stats.example and the portal): one HTTP server on 127.0.0.1 that the JVM's HTTP
 * proxy setting points the app's host names at. Every reply is computed from the catalog file, the
 * state kept in memory (subscribed MACs, issued tokens, favourites, password, plays) and the request.
 * No device is subscribed unless a caller in this process calls subscribe(mac).
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class StubBackend {

    public static final int PAGE_SIZE = 20;

    private final JsonObject catalog;
    private final HttpServer server;
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> streamTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> favorites = ConcurrentHashMap.newKeySet();
    private final List<String> plays = new CopyOnWriteArrayList<>();
    private volatile String password;

    /** Loads the catalog (system property stub.catalog, else stubs/backend/catalog.json) and listens. */
    public StubBackend() throws IOException {
        this(Paths.get(System.getProperty("stub.catalog", "stubs/backend/catalog.json")));
    }

    public StubBackend(Path catalogFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(catalogFile, StandardCharsets.UTF_8)) {
            catalog = new Gson().fromJson(reader, JsonObject.class);
        }
        password = catalog.get("password").getAsString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points this JVM's HTTP proxy at the server, so the app's host names reach it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void subscribe(String mac) {
        subscribed.add(mac);
    }

    /** The playing-now reports received, as "host?query". */
    public List<String> plays() {
        return plays;
    }

    /** Favourite channels ("c" and id) and videos ("v" and id). */
    public Set<String> favorites() {
        return favorites;
    }

    public Set<String> streamTokens() {
        return streamTokens;
    }

    public String password() {
        return password;
    }

    public void setPassword(String newPassword) {
        password = newPassword;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replace("Bearer ", "");
        try {
            if (path.endsWith(".png")) {
                send(exchange, "image/png", image(path));
                return;
            }
            String portal = URI.create(catalog.get("portal").getAsString()).getPath();
            JsonObject reply;
            if (path.startsWith("/playing-now")) {
                plays.add(host + "?" + uri.getRawQuery());
                reply = status(200);
            } else if (path.startsWith(portal + "server/load.php")) {
                reply = createLink(q.get("cmd"));
            } else if (host.equals("api.streamhub.example")) {
                reply = path.equals("/authorize") ? authorize(q.get("mac")) : menu(token);
            } else if (host.equals("backend.example")) {
                reply = path.equals("/profile") ? profile(token)
                        : path.equals("/app-version") ? catalog.getAsJsonObject("version")
                        : updatePassword(q.get("old_pwd"), q.get("pwd"));
            } else if (path.startsWith("/auth-password")) {
                reply = status(password.equals(q.get("pwd")) ? 200 : 401);
            } else if (path.startsWith("/favorite-")) {
                String id = q.containsKey("cid") ? "c" + q.get("cid") : "v" + q.get("vid");
                if ("add".equals(q.get("type"))) {
                    favorites.add(id);
                } else {
                    favorites.remove(id);
                }
                reply = status(200);
            } else if (path.equals("/epg-list/")) {
                reply = epg(q.get("cid"));
            } else if (path.equals("/full-epg-list/")) {
                reply = fullEpg(q.get("cid"));
            } else if (host.equals("menu-api.example")) {
                reply = list(path.substring(1), q);
            } else {
                reply = status(404);
            }
            send(exchange, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private JsonObject authorize(String mac) {
        if (!subscribed.contains(mac)) {
            JsonObject reply = status(403);
            reply.addProperty("subject", "Device not subscribed");
            reply.addProperty("message", "This box has no active subscription. Please contact your provider.");
            return reply;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonArray data = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject item = item(c.get("id").getAsInt(), c.get("name").getAsString(), c.get("cmd").getAsString(),
                    favorites.contains("c" + c.get("id").getAsString()));
            item.addProperty("number", c.get("number").getAsInt());
            // a channel's type is its genre
            item.addProperty("type", c.get("genre").getAsInt());
            item.addProperty("archive", c.get("archive").getAsInt());
            item.addProperty("description", genreName(c.get("genre").getAsInt()));
            data.add(item);
        }
        JsonObject reply = page(data, 1, 200);
        reply.addProperty("token", token);
        reply.addProperty("path", catalog.get("portal").getAsString());
        return reply;
    }

    private JsonObject menu(String token) {
        if (!tokens.contains(token)) {
            return page(new JsonArray(), 0, 401);
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("menu")) {
            JsonObject section = e.getAsJsonObject().deepCopy();
            section.addProperty("thumbnail", "http://api.streamhub.example/icons/" + section.get("id").getAsString() + ".png");
            if (!section.has("endpoint")) {
                section.addProperty("endpoint", "");
            }
            data.add(section);
        }
        return page(data, 1, 200);
    }

    private JsonObject profile(String token) {
        if (!tokens.contains(token)) {
            return page(new JsonArray(), 0, 401);
        }
        JsonObject plan = new JsonObject();
        plan.addProperty("cmd", catalog.get("plan").getAsString());
        plan.addProperty("label", catalog.get("expiry").getAsString());
        JsonArray data = new JsonArray();
        data.add(plan);
        return page(data, 1, 200);
    }

    private JsonObject updatePassword(String oldPassword, String newPassword) {
        if (!password.equals(oldPassword)) {
            return page(new JsonArray(), 0, 403);
        }
        password = newPassword;
        return page(new JsonArray(), 0, 200);
    }

    /** The playable link of a known channel or event, with a fresh token; an unknown cmd gets no "js". */
    private JsonObject createLink(String cmd) {
        List<String> known = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonArray("channels")) {
            known.add(e.getAsJsonObject().get("cmd").getAsString());
        }
        for (JsonElement e : catalog.getAsJsonObject("lists").getAsJsonObject("events").getAsJsonArray("items")) {
            known.add(eventCmd(e.getAsJsonObject().get("id").getAsInt()));
        }
        if (!known.contains(cmd)) {
            JsonObject reply = new JsonObject();
            reply.addProperty("error", "unknown cmd");
            return reply;
        }
        String streamToken = UUID.randomUUID().toString().replace("-", "");
        streamTokens.add(streamToken);
        JsonObject js = new JsonObject();
        js.addProperty("cmd", cmd + "?token=" + streamToken);
        JsonObject reply = new JsonObject();
        reply.add("js", js);
        return reply;
    }

    /** Today's programmes, the one on air first; an empty list for a channel without a schedule. */
    private JsonObject epg(String cid) {
        JsonArray schedule = channel(cid).getAsJsonArray("schedule");
        if (schedule == null) {
            return page(new JsonArray(), 0, 200);
        }
        String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        int current = 0;
        for (int i = 0; i < schedule.size(); i++) {
            if (schedule.get(i).getAsJsonArray().get(0).getAsString().compareTo(now) <= 0) {
                current = i;
            }
        }
        JsonArray data = new JsonArray();
        for (int i = current; i < schedule.size(); i++) {
            JsonArray programme = schedule.get(i).getAsJsonArray();
            data.add(item(i, programme.get(0).getAsString() + " " + programme.get(1).getAsString(), "", false));
        }
        return page(data, 1, 200);
    }

    /** The archive: a day a node, newest first, each with the programmes that have started. */
    private JsonObject fullEpg(String cid) {
        JsonObject channel = channel(cid);
        JsonArray days = new JsonArray();
        if (channel.get("archive").getAsInt() > 0 && channel.has("schedule")) {
            JsonArray schedule = channel.getAsJsonArray("schedule");
            for (int d = 0; d < catalog.get("archiveDays").getAsInt(); d++) {
                LocalDate day = LocalDate.now().minusDays(d);
                JsonArray programmes = new JsonArray();
                for (int i = 0; i < schedule.size(); i++) {
                    JsonArray programme = schedule.get(i).getAsJsonArray();
                    LocalDateTime start = day.atTime(LocalTime.parse(programme.get(0).getAsString()));
                    if (start.isBefore(LocalDateTime.now())) {
                        String cmd = "http://streams.example/archive/" + cid + "/"
                                + start.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".m3u8?token={TOK}";
                        programmes.add(item(Integer.parseInt(cid) * 1000 + d * 100 + i,
                                programme.get(0).getAsString() + " " + programme.get(1).getAsString(), cmd, false));
                    }
                }
                JsonObject node = new JsonObject();
                node.addProperty("label", day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
                node.add("data", programmes);
                days.add(node);
            }
        }
        return page(days, 1, 200);
    }

    /** A page of a menu list: filtered by keywords, sorted (1, 2 number; 3, 4 name), PAGE_SIZE a page. */
    private JsonObject list(String endpoint, Map<String, String> q) {
        List<JsonObject> items = new ArrayList<>();
        String caption;
        if (endpoint.equals("genres")) {
            caption = "TV by genre";
            for (JsonElement e : catalog.getAsJsonArray("genres")) {
                JsonObject genre = e.getAsJsonObject();
                JsonObject item = item(genre.get("id").getAsInt(), genre.get("name").getAsString(), "", false);
                item.addProperty("endpoint", "tv-channels/?genre=" + genre.get("id").getAsInt());
                item.addProperty("class", "MenuList");
                items.add(item);
            }
        } else {
            JsonObject list = catalog.getAsJsonObject("lists").getAsJsonObject(endpoint);
            if (list == null) {
                return page(new JsonArray(), 0, 404);
            }
            caption = list.get("caption").getAsString();
            String cls = list.get("class").getAsString();
            for (JsonElement e : list.getAsJsonArray("items")) {
                JsonObject source = e.getAsJsonObject();
                int id = source.get("id").getAsInt();
                String cmd = cls.equals("VideoPlayer") ? eventCmd(id) : "http://vod.example/movies/" + id + ".mp4";
                JsonObject item = item(id, source.get("name").getAsString(), cmd, favorites.contains("v" + id));
                item.addProperty("year", source.get("year").getAsString());
                item.addProperty("class", cls);
                item.addProperty("description", caption + ": " + source.get("name").getAsString());
                item.addProperty("thumbnail", "http://menu-api.example/thumbs/" + id + ".png");
                items.add(item);
            }
        }
        String keywords = q.getOrDefault("keywords", "").toLowerCase();
        items.removeIf(item -> !item.get("label").getAsString().toLowerCase().contains(keywords));
        Comparator<JsonObject> order = "3".equals(q.get("sort")) || "4".equals(q.get("sort"))
                ? Comparator.comparing(item -> item.get("label").getAsString())
                : Comparator.comparingInt(item -> item.get("number").getAsInt());
        items.sort(order);
        if ("2".equals(q.get("sort")) || "4".equals(q.get("sort"))) {
            Collections.reverse(items);
        }
        int pageNumber = Integer.parseInt(q.getOrDefault("page", "1"));
        JsonArray data = new JsonArray();
        for (int i = (pageNumber - 1) * PAGE_SIZE; i < Math.min(items.size(), pageNumber * PAGE_SIZE); i++) {
            data.add(items.get(i));
        }
        JsonObject reply = page(data, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE, 200);
        reply.addProperty("caption", caption + " (" + items.size() + ")");
        return reply;
    }

    private static JsonObject item(int id, String label, String cmd, boolean favorite) {
        JsonObject item = new JsonObject();
        item.addProperty("id", String.valueOf(id));
        item.addProperty("label", label);
        item.addProperty("number", id);
        item.addProperty("cmd", cmd);
        item.addProperty("description", "");
        item.addProperty("year", "");
        item.addProperty("endpoint", "");
        item.addProperty("thumbnail", "");
        item.addProperty("rating", "0");
        item.addProperty("type", 2);
        item.addProperty("locked", 0);
        item.addProperty("archive", 0);
        item.addProperty("favorite", favorite ? 1 : 0);
        return item;
    }

    private static JsonObject page(JsonArray data, int total, int status) {
        JsonObject reply = status(status);
        reply.addProperty("count", data.size());
        reply.addProperty("total", total);
        reply.addProperty("caption", "");
        for (String option : new String[]{"favorite", "lock", "search", "sort"}) {
            reply.addProperty(option, true);
        }
        reply.add("data", data);
        return reply;
    }

    private static JsonObject status(int status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private JsonObject channel(String cid) {
        for (JsonElement e : catalog.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(cid)) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no channel " + cid);
    }

    private String genreName(int genre) {
        for (JsonElement e : catalog.getAsJsonArray("genres")) {
            if (e.getAsJsonObject().get("id").getAsInt() == genre) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    private static String eventCmd(int id) {
        return "http://streams.example/events/" + id + "/index.m3u8";
    }

    /** A small solid square whose colour follows the file's name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
