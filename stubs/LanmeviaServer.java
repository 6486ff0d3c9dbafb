/*
 * Stand-in for the LanmeviaTV server, the separate web application that the app connects to in
 * real use. It serves only what the app calls: api/status, api/epg/{id} (from epg.json in its
 * folder), the app-update offer (api/app/update) and its APK, the app log (api/app/log: every line
 * is kept and printed), a minimal page at / that calls LanmeviaTVApp.ready(), and any other file
 * (streams, logos) from its folder. Plain HTTP on 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class LanmeviaServer {

    public final List<String> log = new CopyOnWriteArrayList<>();
    /** The app version on offer: the APK is update.apk in the folder. */
    public volatile int offeredVersionCode;
    private final Path folder;
    private final HttpServer server;

    public LanmeviaServer(Path folder, int offeredVersionCode) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.offeredVersionCode = offeredVersionCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address as it is typed into the setup page, without scheme. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return "http://" + address() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            respond(exchange, path);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange, String path) throws IOException, JSONException {
        if (path.equals("api/app/log")) {
            String line = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            log.add(line);
            System.out.println("[app-log] " + line);
            send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("api/status")) {
            send(exchange, 200, new JSONObject().put("appName", "LanmeviaTV").put("configured", true)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("api/app/update")) {
            send(exchange, 200, new JSONObject().put("versionCode", offeredVersionCode)
                    .put("url", "update.apk").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("api/epg/")) {
            Path guide = folder.resolve("epg.json");
            Object channel = Files.exists(guide)
                    ? new JSONObject(Files.readString(guide)).opt(path.substring(8)) : null;
            if (channel == null) send(exchange, 404, new byte[0]);
            else send(exchange, 200, channel.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.isEmpty()) {
            send(exchange, 200, ("<!doctype html><title>LanmeviaTV</title>"
                    + "<script>LanmeviaTVApp.ready()</script>").getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = folder.resolve(path).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) send(exchange, 200, Files.readAllBytes(file));
            else send(exchange, 404, new byte[0]);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
