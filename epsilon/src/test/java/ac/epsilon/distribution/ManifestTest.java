/*
 * Tests Manifest.open against envelopes built here: a JSON object whose payload is a base64
 * release manifest and whose signature is a base64 Ed25519 signature over the payload's UTF-8
 * bytes. Keys are generated fresh for each test instance, so no key material is stored. The
 * refusal cases each change one thing (signing key, schema, a missing field, the envelope's shape)
 * and compare the Refused message exactly.
 */
package ac.epsilon.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ManifestTest {

    /**
     * The fields open must accept: schema, sequence, core release, required versions, poll seconds
     * and refused digests. The refusal test edits this text and then signs the edited version.
     */
    private static final String PAYLOAD = """
            {"schema":"epsilon.release/1","sequence":7,
             "core":{"version":"1.2.0","sha256":"ab","size":10,"commit":"c0ffee"},
             "requires":{"java":"25","minecraft":"26.1.2","packetevents":"2.11"},
             "poll":600,"refused":["dead"]}""";

    private final KeyPair release = generate();

    static KeyPair generate() {
        try {
            // Ed25519 is a standard JDK algorithm, so a failure here means the runtime itself is
            // broken; it is raised as an AssertionError rather than as a checked exception.
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** The envelope the release origin serves: the payload and its signature, both base64. */
    static byte[] seal(String payload, KeyPair key) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        // The signature covers the raw payload bytes, the same bytes that are then base64-encoded
        // into the envelope.
        signer.update(bytes);
        var base64 = Base64.getEncoder();
        return ("{\"payload\":\"" + base64.encodeToString(bytes) + "\",\"signature\":\""
                + base64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void readsASignedRelease() throws Exception {
        // The matching public key is second in the list, so open must try each release key and not
        // only the first.
        Manifest manifest = Manifest.open(seal(PAYLOAD, release), List.of(generate().getPublic(), release.getPublic()));
        assertEquals(7, manifest.sequence());
        assertEquals(new Manifest.Release("1.2.0", "ab", 10, "c0ffee"), manifest.core());
        assertEquals(new Requirements("25", "26.1.2", "2.11"), manifest.requires());
        assertEquals(600, manifest.pollSeconds());
        assertEquals(Set.of("dead"), manifest.refused());
    }

    @Test
    void refusesWhatItMustNotActOn() throws Exception {
        assertEquals("signature does not match a release key", assertThrows(Manifest.Refused.class,
                () -> Manifest.open(seal(PAYLOAD, generate()), List.of(release.getPublic()))).getMessage());
        assertEquals("schema is not epsilon.release/1", assertThrows(Manifest.Refused.class,
                () -> Manifest.open(seal(PAYLOAD.replace("release/1", "release/2"), release),
                        List.of(release.getPublic()))).getMessage());
        // The edited payload is still valid JSON and is correctly signed, so this case isolates
        // the refusal of a manifest that lacks a required field.
        assertEquals("signed payload is not a release manifest", assertThrows(Manifest.Refused.class,
                () -> Manifest.open(seal(PAYLOAD.replace("\"poll\":600,", ""), release),
                        List.of(release.getPublic()))).getMessage());
        // A JSON array is well-formed, but it is not an envelope object.
        assertEquals("not a signed manifest", assertThrows(Manifest.Refused.class,
                () -> Manifest.open("[]".getBytes(StandardCharsets.UTF_8), List.of(release.getPublic()))).getMessage());
    }
}
