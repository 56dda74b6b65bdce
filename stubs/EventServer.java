/*
 * Stand-in for the event server at Configuration.endpoint, which can't be had here: a small working
 * replacement on the JDK's own HTTP server, listening on 127.0.0.1.
 *
 *   java stubs/EventServer.java [port]      (default port 8080)
 *
 * POST: keeps the event's JSON, prints one line (type, user id, session id, properties), answers 204.
 * GET:  answers the events received so far as a JSON array.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventServer {
    private static final List<String> events = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", EventServer::handle);
        server.start();
        System.out.println("Event server listening on http://127.0.0.1:" + port + "/events");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            events.add(body);
            System.out.println(value(body, "type") + " user=" + value(body, "userId")
                    + " session=" + value(body, "sessionId") + " properties=" + value(body, "properties"));
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] answer = ("[" + String.join(",", events) + "]").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    /** The JSON value of the first member with this name: a string's text, or an object's whole text. */
    private static String value(String json, String name) {
        int start = json.indexOf("\"" + name + "\":");
        if (start < 0) {
            return null;
        }
        start += name.length() + 3;
        if (json.charAt(start) == '"') {
            return json.substring(start + 1, json.indexOf('"', start + 1));
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (depth == 0 && (c == ',' || c == '}')) {
                return json.substring(start, i);
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return json.substring(start, i + 1);
            }
        }
        return json.substring(start);
    }
}
