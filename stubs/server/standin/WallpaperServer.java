package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here (see README). It serves the catalogue in
 * catalogue.json and its images on 127.0.0.1, https on port 443 and http on port 80, under the
 * names the app's code writes (a hosts file points them here): the popular and recent lists a page
 * at a time, likes toggled per user, and set and download actions recorded. Popularity is the
 * count of likes, sets and downloads it has recorded.
 */
public class WallpaperServer {

    public static final int PAGE_SIZE = 12;
    private static final String FOLDER = "/wallpapers_for_galaxy_s8/";

    private static WallpaperServer server;

    private final File dir = new File(System.getProperty("standin.dir", "stubs/server"));
    private final JSONObject settings;
    private final List<String> ids = new ArrayList<>();
    private final Map<String, String> images = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, Integer> actions = new HashMap<>();
    private int requests = 0;
    private HttpServer http;
    private HttpsServer https;

    /** The server of this process, listening from its first call on. */
    public static synchronized WallpaperServer get() throws Exception {
        if (server == null) {
            server = new WallpaperServer();
            server.listen();
        }
        return server;
    }

    private WallpaperServer() throws IOException, JSONException {
        JSONObject catalogue = new JSONObject(new String(
                Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        settings = catalogue.getJSONObject("settings");
        JSONArray wallpapers = catalogue.getJSONArray("wallpapers");
        for (int i = 0; i < wallpapers.length(); i++) {
            String id = wallpapers.getJSONObject(i).getString("id");
            ids.add(id);
            images.put(id, wallpapers.getJSONObject(i).getString("image"));
            likes.put(id, new HashSet<String>());
        }
    }

    public void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer listener : new HttpServer[] {https, http}) {
            listener.createContext("/", this::handle);
            listener.start();
        }
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** How many list, like, set and download requests it has answered. */
    public synchronized int requests() {
        return requests;
    }

    /** How many times the action ("set" or "download") was recorded for the wallpaper. */
    public synchronized int actions(String action, String wallpaperId) {
        return actions.getOrDefault(action + ":" + wallpaperId, 0);
    }

    /** Whether it has recorded the user's like of the wallpaper. */
    public synchronized boolean liked(String userId, String wallpaperId) {
        return likes.get(wallpaperId).contains(userId);
    }

    /** Ids of one page of a list ("popular" or "recent"), as it would hand them out now. */
    public synchronized List<String> page(String list, int pageNumber) {
        List<String> order = new ArrayList<>(ids);
        if (list.equals("recent")) {
            Collections.reverse(order);
        } else {
            order.sort(Comparator.comparingInt(this::popularity).reversed());
        }
        int from = Math.min(pageNumber * PAGE_SIZE, order.size());
        return order.subList(from, Math.min(from + PAGE_SIZE, order.size()));
    }

    private int popularity(String id) {
        return likes.get(id).size() + actions("set", id) + actions("download", id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            File image = new File(dir, "images/" + path.substring(path.lastIndexOf('/') + 1));
            if (image.isFile()) {
                reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "{\"result\":0}";
        try {
            JSONObject json = answer(path, new JSONObject(body));
            if (json != null) {
                answer = json.toString();
            }
        } catch (JSONException e) {
            // unreadable: result 0
        }
        reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The answer to a request, or null when it can't be read or names no known wallpaper. */
    private synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        requests++;
        if (path.equals("/api/wallpaper/album/list.php") || path.equals(FOLDER + "a_get_recent.php")) {
            int pageNumber = request.getInt("page_number");
            if (pageNumber < 0) {
                return null;
            }
            JSONArray wallpapers = new JSONArray();
            for (String id : page(path.startsWith(FOLDER) ? "recent" : "popular", pageNumber)) {
                wallpapers.put(new JSONObject().put("wallpaper_id", id)
                        .put("url_f", "https://images.example/images/full/" + images.get(id))
                        .put("url_s", "https://images.example/images/small/" + images.get(id)));
            }
            JSONObject answer = new JSONObject().put("result", 1).put("wallpapers", wallpapers);
            if (pageNumber == 0) {
                for (String key : new String[] {"show_n", "show_i_first", "show_i_every", "show_a", "show_a_r"}) {
                    answer.put(key, settings.getInt(key));
                }
            }
            return answer;
        }
        String userId = request.getString("user_id");
        String wallpaperId = request.getString("wallpaper_id");
        if (!ids.contains(wallpaperId)) {
            return null;
        }
        if (path.equals(FOLDER + "a_like_wallpaper.php")) {
            Set<String> users = likes.get(wallpaperId);
            boolean liked = !users.remove(userId);
            if (liked) {
                users.add(userId);
            }
            return new JSONObject().put("result", 1).put("liked", liked ? "1" : "0");
        }
        if (path.equals(FOLDER + "a_set_wallpaper.php") || path.equals(FOLDER + "a_download_wallpaper.php")) {
            String action = path.contains("a_set_") ? "set" : "download";
            actions.merge(action + ":" + wallpaperId, 1, Integer::sum);
            return new JSONObject().put("result", 1);
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
