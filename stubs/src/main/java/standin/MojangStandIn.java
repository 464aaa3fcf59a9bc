// Stand-in of Mojang's session and account web services, on loopback, for the accounts it is given.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both lookups on a free loopback port from a map keyed by the dashless UUID that
 * addAccount fills, answering 404 for unknown ids; the profile reply holds only id and name,
 * without the properties list that Mojang's session service returns, and the name history has just
 * one entry.
 */
public final class MojangStandIn {
    private static final String PROFILE = "/session/minecraft/profile/";
    private static final String ACCOUNT = "/user/profiles/";

    private final HttpServer http;
    private final Map<String, JsonObject> firstNames = new ConcurrentHashMap<>();

    public MojangStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    /** The base address that both services answer on. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** Adds an account; a first-join time of 0 or less means none is known. */
    public void addAccount(UUID uuid, String name, long firstJoin) {
        JsonObject first = new JsonObject();
        first.addProperty("name", name);
        if (firstJoin > 0) {
            first.addProperty("changedToAt", firstJoin);
        }
        firstNames.put(uuid.toString().replace("-", ""), first);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.startsWith(PROFILE) ? path.substring(PROFILE.length())
                : path.startsWith(ACCOUNT) && path.endsWith("/names") ? path.substring(ACCOUNT.length(), path.length() - "/names".length()) : "";
        JsonObject first = firstNames.get(id);
        String body = "";
        if (first != null && path.startsWith(PROFILE)) {
            JsonObject profile = new JsonObject();
            profile.addProperty("id", id);
            profile.add("name", first.get("name"));
            body = profile.toString();
        } else if (first != null) {
            JsonArray history = new JsonArray();
            history.add(first);
            body = history.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(first == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        http.stop(0);
    }
}
