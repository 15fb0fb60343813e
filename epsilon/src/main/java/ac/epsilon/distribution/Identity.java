package ac.epsilon.distribution;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * What this build is and the keys it trusts to update it, read from the
 * {@code /epsilon/release.properties} resource in the jar.
 *
 * @param version  the release version of this build
 * @param commit   the revision this build was cut from
 * @param origin   the origin URI configured for this build
 * @param keys     the Ed25519 keys whose signatures a manifest verifies under
 */
public record Identity(String version, String commit, URI origin, List<PublicKey> keys) {

    /**
     * The identity of the running build, or {@code null} when the jar carries
     * no release properties.
     */
    public static Identity read() {
        Properties props = new Properties();
        try (InputStream in = Identity.class.getResourceAsStream("/epsilon/release.properties")) {
            if (in == null) return null;
            props.load(in);
        } catch (IOException error) {
            throw new IllegalStateException("could not read the release identity", error);
        }
        List<PublicKey> keys = new ArrayList<>();
        try {
            KeyFactory ed25519 = KeyFactory.getInstance("Ed25519");
            // Every entry of the comma-separated list must decode to a key, so one bad entry stops
            // the read rather than being skipped; a build that ships release properties must also
            // carry the keys property.
            for (String encoded : props.getProperty("keys").split(",")) {
                byte[] der = Base64.getDecoder().decode(encoded.trim());
                keys.add(ed25519.generatePublic(new X509EncodedKeySpec(der)));
            }
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("invalid release key", error);
        }
        // The key list is copied so callers cannot add a key after the read; a manifest then
        // verifies only under the keys that shipped in the jar.
        return new Identity(props.getProperty("version"), props.getProperty("commit"),
                URI.create(props.getProperty("origin")), List.copyOf(keys));
    }
}
