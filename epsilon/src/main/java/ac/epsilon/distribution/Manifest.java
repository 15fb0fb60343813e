package ac.epsilon.distribution;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The signed release manifest. The envelope carries the payload and an
 * Ed25519 signature over the exact payload bytes.
 *
 * @param sequence    the publisher's sequence number for this manifest
 * @param pollSeconds the poll interval the manifest asks for
 * @param refused     hashes of releases the publisher has withdrawn; may be
 *                    absent from the payload, in which case it is empty
 */
public record Manifest(
        long sequence, Release core, Requirements requires, long pollSeconds,
        Set<String> refused
) {

    static final String SCHEMA = "epsilon.release/1";

    public record Release(String version, String sha256, long size, String commit) {
    }

    /**
     * Verify and read a manifest envelope.
     *
     * @throws Refused when the envelope is malformed, no key verifies the
     *                 signature, the schema is unknown, or the payload is not
     *                 a release manifest
     */
    public static Manifest open(byte[] envelope, List<PublicKey> keys) throws Refused {
        byte[] payload;
        byte[] signature;
        try {
            JsonObject sealed = JsonParser.parseString(new String(envelope, StandardCharsets.UTF_8)).getAsJsonObject();
            payload = Base64.getDecoder().decode(sealed.get("payload").getAsString());
            signature = Base64.getDecoder().decode(sealed.get("signature").getAsString());
        } catch (RuntimeException malformed) {
            throw new Refused("not a signed manifest");
        }
        // The signature is checked over the decoded payload bytes before any of them are parsed,
        // so an unsigned payload never reaches the JSON reader.
        if (!signedByAny(payload, signature, keys)) {
            throw new Refused("signature does not match a release key");
        }

        try {
            JsonObject body = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing schema field makes get return null and throws, which the catch below turns
            // into a refusal.
            if (!SCHEMA.equals(body.get("schema").getAsString())) {
                // A schema this client does not understand.
                throw new Refused("schema is not " + SCHEMA);
            }
            JsonObject core = body.getAsJsonObject("core");
            JsonObject requires = body.getAsJsonObject("requires");
            Set<String> refused = new HashSet<>();
            JsonArray list = body.getAsJsonArray("refused");
            // Refused is the only optional field; every other missing field throws and refuses the
            // whole manifest.
            if (list != null) for (JsonElement hash : list) refused.add(hash.getAsString());
            return new Manifest(
                    body.get("sequence").getAsLong(),
                    new Release(
                            core.get("version").getAsString(),
                            core.get("sha256").getAsString(),
                            core.get("size").getAsLong(),
                            core.get("commit").getAsString()
                    ),
                    new Requirements(
                            requires.get("java").getAsString(),
                            requires.get("minecraft").getAsString(),
                            requires.get("packetevents").getAsString()
                    ),
                    body.get("poll").getAsLong(),
                    Set.copyOf(refused)
            );
        } catch (RuntimeException malformed) {
            throw new Refused("signed payload is not a release manifest");
        }
    }

    private static boolean signedByAny(byte[] payload, byte[] signature, List<PublicKey> keys) {
        // Any one key suffices, so several keys can be trusted at once; an empty key list refuses
        // every manifest.
        for (PublicKey key : keys) {
            try {
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                verifier.update(payload);
                // A key of the wrong type or a bad signature encoding makes this key fail, and the
                // next one is tried.
                if (verifier.verify(signature)) return true;
            } catch (GeneralSecurityException ignored) {
            }
        }
        return false;
    }

    /**
     * A manifest this client must not act on.
     */
    public static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String reason) {
            super(reason);
        }
    }
}
