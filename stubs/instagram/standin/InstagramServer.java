/*
 * Stand-in for Instagram's web server, which can't be reached from here: a small HTTP server on
 * loopback for the start and the tests. Each post folder it is given is a post whose shortcode is
 * the folder's name: owner.txt holds the owner's user name, caption.txt the caption (optional), and
 * every other file is one of its items in name order (.mp4 a video, anything else a photo). GET
 * /p/<shortcode>/ answers the post page, whose window._sharedData script carries the post's JSON
 * (entry_data.PostPage[0].graphql.shortcode_media, with a sidecar for several items); GET
 * /media/<shortcode>/<file> answers the file. A folder that holds a file named "private" is served
 * as a page without that script, as Instagram serves a private post. The hosts file beside this
 * folder (jdk.net.hosts.file, set by the build) points Instagram's host name at this machine.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstagramServer {

    /** The port of the sample links: http://www.instagram.com:8086/p/<shortcode>/ */
    public static final int PORT = 8086;

    private static final String[] NOT_ITEMS = {"owner.txt", "caption.txt", "private"};

    private final Map<String, File> posts = new LinkedHashMap<>();
    private final HttpServer server;

    public InstagramServer(File... postFolders) throws IOException {
        for (File folder : postFolders) {
            posts.put(folder.getName(), folder);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
    }

    /** Every post folder under root. */
    public static InstagramServer serving(File root) throws IOException {
        return new InstagramServer(root.listFiles(File::isDirectory));
    }

    public InstagramServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File post = parts.length > 2 ? posts.get(parts[2]) : null;
        if (post != null && parts.length == 3 && parts[1].equals("p")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String page = "<!DOCTYPE html><html><head><title>Instagram</title>";
            if (!new File(post, "private").exists()) {
                page += "<script type=\"text/javascript\">window._sharedData = "
                        + sharedData(post, "http://" + host + "/media/" + post.getName() + "/")
                        + ";</script>";
            }
            page += "</head><body></body></html>";
            answer(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (post != null && parts.length == 4 && parts[1].equals("media")
                && new File(post, parts[3]).isFile()) {
            File item = new File(post, parts[3]);
            answer(exchange, 200, isVideo(item) ? "video/mp4" : "image/jpeg", Files.readAllBytes(item.toPath()));
        } else {
            answer(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String sharedData(File post, String mediaUrl) throws IOException {
        File[] items = post.listFiles(file -> file.isFile() && !Arrays.asList(NOT_ITEMS).contains(file.getName()));
        Arrays.sort(items);

        JsonObject media = new JsonObject();
        media.addProperty("shortcode", post.getName());
        if (items.length > 0) {
            describe(media, items[0], mediaUrl);
        }
        if (items.length > 1) {
            JsonArray edges = new JsonArray();
            for (File item : items) {
                JsonObject node = new JsonObject();
                describe(node, item, mediaUrl);
                edges.add(edge(node));
            }
            JsonObject sidecar = new JsonObject();
            sidecar.add("edges", edges);
            media.add("edge_sidecar_to_children", sidecar);
        }

        JsonArray captions = new JsonArray();
        File caption = new File(post, "caption.txt");
        if (caption.exists()) {
            JsonObject node = new JsonObject();
            node.addProperty("text", read(caption));
            captions.add(edge(node));
        }
        JsonObject captionEdges = new JsonObject();
        captionEdges.add("edges", captions);
        media.add("edge_media_to_caption", captionEdges);

        JsonObject owner = new JsonObject();
        owner.addProperty("username", read(new File(post, "owner.txt")));
        media.add("owner", owner);

        JsonObject graphql = new JsonObject();
        graphql.add("shortcode_media", media);
        JsonObject postPage = new JsonObject();
        postPage.add("graphql", graphql);
        JsonArray postPages = new JsonArray();
        postPages.add(postPage);
        JsonObject entryData = new JsonObject();
        entryData.add("PostPage", postPages);

        JsonObject config = new JsonObject();
        config.addProperty("csrf_token", "stand-in");
        JsonObject data = new JsonObject();
        data.add("config", config);
        data.add("entry_data", entryData);
        return data.toString();
    }

    private static void describe(JsonObject node, File item, String mediaUrl) {
        node.addProperty("is_video", isVideo(item));
        node.addProperty(isVideo(item) ? "video_url" : "display_url", mediaUrl + item.getName());
    }

    private static JsonObject edge(JsonObject node) {
        JsonObject edge = new JsonObject();
        edge.add("node", node);
        return edge;
    }

    private static boolean isVideo(File item) {
        return item.getName().endsWith(".mp4");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
