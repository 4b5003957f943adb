/*
 * Stand-in for the maker's image receiver server, which url_image_receiver names and which is
 * not rebuilt: a small working JDK HTTP server, bound to the loopback address only. It takes the
 * app's uploads (POST /imagereceiver?uniquekey=KEY, form body imagedata=<base64 JPEG>&receivermsisdn=..),
 * answers each with its new id (1, 2, 3...), and serves the images back to the same key.
 */
package imagereceiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** Receives, stores and serves the images the app uploads. */
public final class ImageReceiverServer {
    /** Port used when none is given. */
    public static final int DEFAULT_PORT = 8765;

    private record Image(String key, byte[] jpeg) { }

    private static final Map<Integer, Image> sImages = new ConcurrentSkipListMap<>();
    private static HttpServer sServer;
    private static Path sDirectory;

    private ImageReceiverServer() {
    }

    /** Runs the server; optional arguments: the port, then a directory to also store images in. */
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Image receiver on http://127.0.0.1:" + port + "/imagereceiver");
    }

    /** Starts on the port (0 picks a free one) with images in memory only; returns the port. */
    public static int start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts afresh (ids from 1), also writing ID.jpg files in directory if given; returns the port. */
    public static synchronized int start(int port, Path directory) throws IOException {
        stop();
        sImages.clear();
        sDirectory = directory == null ? null : Files.createDirectories(directory);
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/", ImageReceiverServer::handle);
        sServer.start();
        return sServer.getAddress().getPort();
    }

    /** Stops the server if it runs. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (IllegalArgumentException e) {
            reply(ex, 400, "text/plain", "Bad request: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex) throws IOException {
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String key = query.getOrDefault("uniquekey", "");
        switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
            case "POST /imagereceiver" -> receive(ex, key,
                    parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)));
            case "GET /image" -> {
                Image image = sImages.get(Integer.valueOf(query.getOrDefault("id", "0")));
                boolean found = image != null && image.key().equals(key);
                reply(ex, found ? 200 : 404, found ? "image/jpeg" : "text/plain", found ? image.jpeg() : "Not found");
            }
            case "GET /images" -> {
                StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Images</title></head><body>\n");
                sImages.forEach((id, image) -> {
                    if (image.key().equals(key)) {
                        html.append("<img src=\"/image?id=").append(id).append("&amp;uniquekey=")
                                .append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append("\" alt=\"Image ")
                                .append(id).append("\">\n");
                    }
                });
                reply(ex, 200, "text/html; charset=utf-8", html.append("</body></html>\n"));
            }
            default -> reply(ex, 404, "text/plain", "Not found");
        }
    }

    /** Stores a valid upload under the next id and answers the id; 400 on missing key or bad image. */
    private static void receive(HttpExchange ex, String key, Map<String, String> form) throws IOException {
        byte[] jpeg = Base64.getDecoder().decode(form.getOrDefault("imagedata", "").replaceAll("\\s", ""));
        if (key.isEmpty() || jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            throw new IllegalArgumentException("missing uniquekey, or imagedata is not a base64 JPEG");
        }
        int id;
        synchronized (sImages) {
            id = sImages.size() + 1;
            sImages.put(id, new Image(key, jpeg));
        }
        if (sDirectory != null) {
            Files.write(sDirectory.resolve(id + ".jpg"), jpeg);
        }
        reply(ex, 200, "text/plain", id);
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Sends the body: bytes as they are, anything else as its UTF-8 text. */
    private static void reply(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] raw ? raw : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
