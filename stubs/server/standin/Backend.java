/*
 * Stand-in for the app's backend at PrefsName.BASE_URL (the real server is not in the sources):
 * a small HTTP server on BASE_URL's port that reads a data folder. POST free.php answers the
 * folder's servers.json. POST list_channel.php reads the form fields serch, ua and ru and answers
 * the entries of channels.json whose country is "0" only when ua is "0", and "1" only when ru is
 * "1". Any other path is a file of the folder (the m3u source, logos, stream files), 404 when
 * missing.
 */
package standin;

import com.brivetor.kino.online.PrefsName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    private final HttpServer server;
    private final File data;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    private Backend(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(PrefsName.BASE_URL).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the given data folder on BASE_URL's port until stop(). */
    public static Backend start(File data) throws IOException {
        return new Backend(data);
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests the path has had. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        byte[] body;
        try {
            if (path.equals("/free.php")) {
                body = read("servers.json");
            } else if (path.equals("/list_channel.php")) {
                body = channels(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                body = read(path);
            }
        } catch (JSONException e) {
            body = null;
        }
        exchange.getRequestBody().close();
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] read(String path) throws IOException {
        File file = new File(data, path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private byte[] channels(Map<String, String> form) throws IOException, JSONException {
        byte[] all = read("channels.json");
        if (all == null)
            return null;
        JSONArray channels = new JSONArray(new String(all, StandardCharsets.UTF_8));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            String country = channel.getString("country");
            if (country.equals("0") && "0".equals(form.get("ua")) || country.equals("1") && "1".equals(form.get("ru")))
                answer.put(channel);
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
