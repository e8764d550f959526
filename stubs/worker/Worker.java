/*
 * A stand-in for the app's worker (BuildConfig.WORKER), the maker's server that checks the strict
 * lock's short video with an AI service; neither can be had here. It answers the app's POST
 * {"signs":[two signs],"frames":[base64 JPEG, ...]} with {"pass":true} or {"pass":false,"reason":...}.
 * It cannot judge the signs or the tefillin: it passes when there are two signs and at least two
 * frames that decode as images, and fails with the reason otherwise.
 * Run: java stubs/worker/Worker.java [port]   (listens on 127.0.0.1, port 8787 by default)
 */
package worker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

public class Worker {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("worker stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8787"));
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Worker::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "{\"pass\":false,\"reason\":\"POST only\"}"); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        reply(ex, 200, judge(strings(body, "signs"), strings(body, "frames")));
    }

    static String judge(List<String> signs, List<String> frames) {
        int images = 0;
        for (String f : frames) {
            try {
                if (ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(f))) != null) images++;
            } catch (IllegalArgumentException | IOException e) { /* not an image */ }
        }
        if (signs.size() != 2) return fail("צריך שני סימנים ביד.");
        if (images < 2) return fail("לא התקבלו מספיק תמונות ברורות מהסרטון.");
        return "{\"pass\":true}";
    }

    private static String fail(String reason) {
        return "{\"pass\":false,\"reason\":\"" + reason + "\"}";
    }

    /** The JSON strings of the array under "key"; an absent key gives none. */
    static List<String> strings(String json, String key) {
        List<String> out = new ArrayList<>();
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) return out;
        i = json.indexOf('[', i);
        if (i < 0) return out;
        StringBuilder s = null;
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (s == null) {
                if (c == ']') break;
                if (c == '"') s = new StringBuilder();
            } else if (c == '"') {
                out.add(s.toString()); s = null;
            } else if (c == '\\') {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n': s.append('\n'); break;
                    case 't': s.append('\t'); break;
                    case 'r': s.append('\r'); break;
                    case 'b': s.append('\b'); break;
                    case 'f': s.append('\f'); break;
                    case 'u': s.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: s.append(e);
                }
            } else s.append(c);
        }
        return out;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
