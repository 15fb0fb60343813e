/* Stands in for Epsilon's release origin (not its code): signs the release manifest and serves the jars it names. */
package standin.origin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The release origin on 127.0.0.1: {@code /manifest} answers the signed envelope of the current
 * manifest ({@code epsilon.release/1}), {@code /core/<sha256>.jar} the published jars. Its Ed25519 key
 * pair lives in the state folder, made on first use.
 *
 * <p>{@code java -jar origin.jar key <folder>} prints the public key (the {@code keys} a release build
 * carries); {@code java -jar origin.jar serve <port> <folder>} serves and reads operator commands from
 * standard input: {@code publish <jar> <version> <commit>}, {@code requires <java> <minecraft>
 * <packetevents>}, {@code withdraw <sha256>}, {@code poll <seconds>}, {@code sequence <n>},
 * {@code tamper on|off} (serve a signature that does not match). Each command re-signs the manifest
 * with the next sequence, unless it sets the sequence itself.
 */
public final class Main {

    private final KeyPair key;
    private final Map<String, byte[]> jars = new ConcurrentHashMap<>();
    private final Set<String> refused = new LinkedHashSet<>();
    private JsonObject core;
    private String[] requires = {"25", "26.1", "0"};
    private long sequence;
    private long poll = 300;
    private boolean tamper;
    private volatile byte[] envelope;

    private Main(KeyPair key) {
        this.key = key;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("key")) {
            System.out.println(Base64.getEncoder().encodeToString(keys(Path.of(args[1])).getPublic().getEncoded()));
        } else if (args.length == 3 && args[0].equals("serve")) {
            new Main(keys(Path.of(args[2]))).serve(Integer.parseInt(args[1]));
        } else {
            System.err.println("usage: java -jar origin.jar key <folder> | serve <port> <folder>");
            System.exit(2);
        }
    }

    /** The key pair kept in the folder, made there on first use. */
    private static KeyPair keys(Path folder) throws IOException, GeneralSecurityException {
        Path privateFile = folder.resolve("origin.key");
        Path publicFile = folder.resolve("origin.pub");
        KeyFactory factory = KeyFactory.getInstance("Ed25519");
        if (!Files.exists(privateFile)) {
            KeyPair made = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            Files.createDirectories(folder);
            Files.write(privateFile, made.getPrivate().getEncoded());
            Files.write(publicFile, made.getPublic().getEncoded());
        }
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile)));
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile)));
        return new KeyPair(publicKey, privateKey);
    }

    private void serve(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/manifest", exchange -> answer(exchange, envelope));
        server.createContext("/core/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/core/".length());
            answer(exchange, name.endsWith(".jar") ? jars.get(name.substring(0, name.length() - 4)) : null);
        });
        server.start();
        System.out.println("Release origin on http://127.0.0.1:" + port);
        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                System.out.println(command(line.trim().split("\\s+")));
            } catch (IOException | GeneralSecurityException | RuntimeException failure) {
                System.out.println("failed: " + failure);
            }
        }
        server.stop(0);
    }

    private String command(String[] words) throws IOException, GeneralSecurityException {
        switch (words[0]) {
            case "publish" -> {
                byte[] jar = Files.readAllBytes(Path.of(words[1]));
                String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
                jars.put(sha256, jar);
                core = new JsonObject();
                core.addProperty("version", words[2]);
                core.addProperty("sha256", sha256);
                core.addProperty("size", jar.length);
                core.addProperty("commit", words[3]);
            }
            case "requires" -> requires = new String[] {words[1], words[2], words[3]};
            case "withdraw" -> refused.add(words[1]);
            case "poll" -> poll = Long.parseLong(words[1]);
            case "sequence" -> sequence = Long.parseLong(words[1]) - 1;
            case "tamper" -> tamper = words[1].equals("on");
            case "" -> {
                return "publish <jar> <version> <commit> | requires <java> <minecraft> <packetevents>"
                        + " | withdraw <sha256> | poll <seconds> | sequence <n> | tamper on|off";
            }
            default -> {
                return "unknown command " + words[0];
            }
        }
        if (core == null) return "nothing published yet";
        sign(++sequence);
        return "manifest " + sequence + ": release " + core.get("version").getAsString() + " "
                + core.get("sha256").getAsString() + (refused.isEmpty() ? "" : ", refused " + refused);
    }

    private void sign(long number) throws GeneralSecurityException {
        JsonObject payload = new JsonObject();
        payload.addProperty("schema", "epsilon.release/1");
        payload.addProperty("sequence", number);
        payload.add("core", core);
        JsonObject needs = new JsonObject();
        needs.addProperty("java", requires[0]);
        needs.addProperty("minecraft", requires[1]);
        needs.addProperty("packetevents", requires[2]);
        payload.add("requires", needs);
        payload.addProperty("poll", poll);
        JsonArray withdrawn = new JsonArray();
        refused.forEach(withdrawn::add);
        payload.add("refused", withdrawn);
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        signer.update(bytes);
        byte[] signature = signer.sign();
        if (tamper) signature[0] ^= 1;
        JsonObject sealed = new JsonObject();
        sealed.addProperty("payload", Base64.getEncoder().encodeToString(bytes));
        sealed.addProperty("signature", Base64.getEncoder().encodeToString(signature));
        envelope = sealed.toString().getBytes(StandardCharsets.UTF_8);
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
}
