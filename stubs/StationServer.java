/*
 * Stand-in for the station's server, for runs on this machine; it is not the real server.
 * It plays the playlist.txt of the folder it is given: one "Artist - Title" a line, followed by a
 * tab and the name of an image file in that folder for the tracks that have artwork. It moves on
 * to the next track every so many seconds, starting over at the end, and serves:
 *   GET /NowPlaying  {"current_track":{"title":...,"artwork_url_large":...}}
 *   GET /History     {"tracks":[{"title":...,"artwork_url":...},...]}, the last tracks played, newest first
 *   GET /<file>      the folder's files by name: the logo and the artwork
 * Run: java stubs/StationServer.java <folder> [port] [seconds a track]   (defaults 8090 and 10)
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class StationServer {

    static final int HISTORY_LENGTH = 20;

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        long seconds = args.length > 2 ? Long.parseLong(args[2]) : 10;
        List<String> playlist = new ArrayList<>();
        for (String line : Files.readAllLines(folder.resolve("playlist.txt"), UTF_8)) {
            if (!line.trim().isEmpty()) playlist.add(line);
        }
        long start = System.currentTimeMillis();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            long played = (System.currentTimeMillis() - start) / 1000 / seconds + 1;
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            String type = "application/json";
            byte[] body;
            if (name.equals("NowPlaying")) {
                body = ("{\"current_track\":" + track(playlist, played - 1, base, "artwork_url_large") + "}").getBytes(UTF_8);
            } else if (name.equals("History")) {
                StringJoiner tracks = new StringJoiner(",", "{\"tracks\":[", "]}");
                for (long i = played - 1; i >= Math.max(0, played - HISTORY_LENGTH); i--) {
                    tracks.add(track(playlist, i, base, "artwork_url"));
                }
                body = tracks.toString().getBytes(UTF_8);
            } else if (!name.contains("/") && Files.isRegularFile(folder.resolve(name))) {
                body = Files.readAllBytes(folder.resolve(name));
                type = Files.probeContentType(folder.resolve(name));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Station stand-in on http://localhost:" + port + "/, " + playlist.size() + " tracks from " + folder);
    }

    /** The playlist's track at a position as JSON: its title and its image's URL, or "". */
    static String track(List<String> playlist, long position, String base, String artworkKey) {
        String[] parts = playlist.get((int) (position % playlist.size())).split("\t");
        String artwork = parts.length > 1 ? base + parts[1].trim() : "";
        return "{\"title\":" + quote(parts[0].trim()) + ",\"" + artworkKey + "\":" + quote(artwork) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
