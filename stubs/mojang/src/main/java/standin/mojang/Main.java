/* Stands in for Mojang's download servers (not their code): a version manifest, version JSONs and client jars. */
package standin.mojang;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Serves, on 127.0.0.1, {@code /mc/game/version_manifest_v2.json}, one version JSON per version id and
 * the client jar each names, with the jar's real SHA-1 and size.
 *
 * <p>Usage: {@code java -jar mojang.jar <port> <client jar> <version id>...}
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java -jar mojang.jar <port> <client jar> <version id>...");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        byte[] jar = Files.readAllBytes(Path.of(args[1]));
        String jarSha1 = sha1(jar);
        String base = "http://127.0.0.1:" + port;

        Map<String, byte[]> files = new HashMap<>();
        files.put("/v1/objects/" + jarSha1 + "/client.jar", jar);
        StringBuilder versions = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            String id = args[i];
            // Each version JSON here holds only the id, type, client download and an empty library
            // list, and every id shares the one jar; Mojang's version JSONs also give libraries,
            // an asset index and a main class.
            byte[] version = ("{\"id\":\"" + id + "\",\"type\":\"release\",\"downloads\":{\"client\":{"
                    + "\"sha1\":\"" + jarSha1 + "\",\"size\":" + jar.length + ",\"url\":\"" + base + "/v1/objects/"
                    + jarSha1 + "/client.jar\"}},\"libraries\":[]}").getBytes(StandardCharsets.UTF_8);
            String sha1 = sha1(version);
            String path = "/v1/packages/" + sha1 + "/" + id + ".json";
            files.put(path, version);
            if (versions.length() > 0) versions.append(',');
            versions.append("{\"id\":\"").append(id).append("\",\"type\":\"release\",\"url\":\"").append(base)
                    .append(path).append("\",\"sha1\":\"").append(sha1).append("\"}");
        }
        // Unlike Mojang's manifest, this one gives no latest snapshot and no release times.
        files.put("/mc/game/version_manifest_v2.json", ("{\"latest\":{\"release\":\"" + args[args.length - 1]
                + "\"},\"versions\":[" + versions + "]}").getBytes(StandardCharsets.UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, files.get(exchange.getRequestURI().getPath())));
        server.start();
        System.out.println("Serving " + base + "/mc/game/version_manifest_v2.json");
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        try (exchange) {
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }
}
