/*
 * Serves canned answers over HTTP on one port for the whole JVM. start() binds the server once and
 * records the base URL in the static sBaseUrl, which later calls return unchanged; a failed bind
 * is taken to mean that another class loader's server is already listening. Every request passes
 * through one handler to route(), which picks an answer by method and path, reads request bodies
 * and data files through readAll, and replies through send(). The API answers wrap their result in
 * a "d" object, and any exception becomes a 500 whose body is the exception text. Handler and
 * dispatcher threads are daemons, so the JVM can exit while the server is still running.
 */
package com.melnobex.com.btsuccess.app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the app's web API, the YouTube search call and the blog feed, served on 127.0.0.1
 * at the port of the "btsuccess.host" system property. Answers come from the hand-written files in
 * stubs/server/data/: accounts.json (sign-in), products.json (library by customer id),
 * videos.json (newest video) and feed.xml (RSS). Any other path or method gets a 404, and so does
 * the feed while the system property "standin.feedDown" is true (a test's network outage).
 */
public class StandInServer {

    private static final String DATA_DIR = "stubs/server/data/";
    private static String sBaseUrl;

    /**
     * Starts the server once and returns its base URL. It never stops; if the port is already
     * bound (an earlier start from another class loader in this JVM) it just returns.
     */
    public static synchronized String start() throws Exception {
        if (sBaseUrl != null) {
            return sBaseUrl;
        }
        String host = System.getProperty("btsuccess.host");
        int port = URI.create(host).getPort();
        final HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            sBaseUrl = host;
            return host;
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                route(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        }));
        // The dispatcher thread inherits daemon status from the thread calling start().
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        sBaseUrl = host;
        return host;
    }

    private static void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (method.equals("POST") && path.equals("/api/Authenticate")) {
                sendJson(exchange, authenticate(readBody(exchange)));
            } else if (method.equals("POST") && path.equals("/api/DigitalProducts")) {
                sendJson(exchange, digitalProducts(readBody(exchange)));
            } else if (method.equals("GET") && path.equals("/youtube/v3/search")) {
                sendJson(exchange, newestVideo());
            } else if (method.equals("GET") && path.equals("/feed") && !Boolean.getBoolean("standin.feedDown")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", readFile("feed.xml"));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    private static JSONObject authenticate(String body) throws IOException, JSONException {
        JSONObject result = new JSONObject();
        try {
            JSONObject request = new JSONObject(body).getJSONObject("AuthenticationRequest");
            String email = request.getString("EmailAddress");
            String password = request.getString("Password");
            JSONArray accounts = new JSONArray(readText("accounts.json"));
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getString("EmailAddress").equalsIgnoreCase(email)
                        && account.getString("Password").equals(password)) {
                    result.put("Authenticated", true);
                    result.put("FirstName", account.getString("FirstName"));
                    result.put("LastName", account.getString("LastName"));
                    result.put("CustomerID", account.getInt("CustomerID"));
                    result.put("EmailAddress", account.getString("EmailAddress"));
                    return new JSONObject().put("d", result);
                }
            }
        } catch (JSONException e) {
            // A malformed request is answered like wrong credentials.
        }
        result.put("Authenticated", false);
        result.put("Status", "Invalid email address or password");
        return new JSONObject().put("d", result);
    }

    private static JSONObject digitalProducts(String body) throws IOException, JSONException {
        String customerId = new JSONObject(body).optString("CustomerID");
        JSONObject all = new JSONObject(readText("products.json"));
        JSONObject library = all.optJSONObject(customerId);
        if (library == null) {
            library = new JSONObject()
                    .put("DigitalProducts", new JSONArray())
                    .put("ELearningCourses", new JSONArray());
        }
        return new JSONObject().put("d", library);
    }

    private static JSONObject newestVideo() throws IOException, JSONException {
        JSONArray videos = new JSONArray(readText("videos.json"));
        JSONObject newest = null;
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            // ISO 8601 timestamps in one zone sort as plain strings.
            if (newest == null
                    || video.getString("publishedAt").compareTo(newest.getString("publishedAt")) > 0) {
                newest = video;
            }
        }
        JSONArray items = new JSONArray();
        if (newest != null) {
            JSONObject thumbnails = new JSONObject()
                    .put("medium", new JSONObject().put("url", newest.getString("thumbnail")));
            JSONObject snippet = new JSONObject()
                    .put("title", newest.getString("title"))
                    .put("publishedAt", newest.getString("publishedAt"))
                    .put("thumbnails", thumbnails);
            items.put(new JSONObject()
                    .put("id", new JSONObject().put("videoId", newest.getString("videoId")))
                    .put("snippet", snippet));
        }
        return new JSONObject().put("items", items);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), "UTF-8");
    }

    private static String readText(String name) throws IOException {
        return new String(readFile(name), "UTF-8");
    }

    private static byte[] readFile(String name) throws IOException {
        return readAll(new FileInputStream(new File(DATA_DIR + name)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
