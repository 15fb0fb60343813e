/*
 * Exercises Ledger's choice of a release to stage, and its round trip through a JSON file. OLD,
 * RUNNING and NEXT differ in version, digest, size and commit. SERVER is the host's own
 * requirement set, and MET is a set that SERVER satisfies. Each expected Plan holds a flag, a
 * release to stage or null, and a reason for skipping or null; the flag is false only in the
 * withdrawal cases.
 */
package ac.epsilon.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LedgerTest {

    private static final Manifest.Release OLD = new Manifest.Release("1.0.0", "aa", 1, "c1");
    private static final Manifest.Release RUNNING = new Manifest.Release("1.1.0", "bb", 2, "c2");
    private static final Manifest.Release NEXT = new Manifest.Release("1.2.0", "cc", 3, "c3");
    private static final Requirements SERVER = new Requirements("25", "26.1.2", "2.11.0");
    private static final Requirements MET = new Requirements("21", "26.1", "2.9");

    /**
     * Only the core release, its requirements and the refused digests vary here; sequence 5 and
     * poll 600 stay fixed.
     */
    private static Manifest offering(Manifest.Release core, Requirements requires, Set<String> refused) {
        return new Manifest(5, core, requires, 600, refused);
    }

    @Test
    void stagesANewerReleaseWhoseNeedsAreMet() {
        assertEquals(new Ledger.Plan(true, NEXT, null),
                Ledger.EMPTY.plan(offering(NEXT, MET, Set.of()), RUNNING, SERVER));
    }

    @Test
    void skipsRefusedOlderAndUnmetReleases() {
        // failed("cc") records NEXT's digest in the ledger itself, and that alone makes the
        // manifest's offer refused, with an empty refused set in the manifest.
        assertEquals(new Ledger.Plan(true, null, "release 1.2.0 was refused"),
                Ledger.EMPTY.failed("cc").plan(offering(NEXT, MET, Set.of()), RUNNING, SERVER));
        assertEquals(new Ledger.Plan(true, null, "release 1.0.0 is older than the running release 1.1.0"),
                Ledger.EMPTY.plan(offering(OLD, MET, Set.of()), RUNNING, SERVER));
        // Only the Minecraft requirement is raised above SERVER's 26.1.2, so the reason names that
        // requirement with the release's required version.
        assertEquals(new Ledger.Plan(true, null, "release 1.2.0 needs Minecraft 26.2"),
                Ledger.EMPTY.plan(offering(NEXT, new Requirements("25", "26.2", "2.9"), Set.of()), RUNNING, SERVER));
    }

    @Test
    void stepsBackToTheLastGoodReleaseWhenTheRunningOneIsWithdrawn() {
        // started(OLD) records OLD in the ledger, and both plans below stage OLD when the running
        // release is refused, either by the manifest or by the ledger.
        Ledger ledger = Ledger.EMPTY.started(OLD);
        // The manifest withdraws the running release and offers nothing newer.
        assertEquals(new Ledger.Plan(false, OLD, null),
                ledger.plan(offering(RUNNING, MET, Set.of("bb")), RUNNING, SERVER));
        // Not enforcing, an older release may be staged straight from the manifest.
        assertEquals(new Ledger.Plan(false, OLD, null),
                ledger.failed("bb").plan(offering(OLD, MET, Set.of()), RUNNING, SERVER));
    }

    @Test
    void survivesARestart(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("update-ledger.json");
        // A file that does not exist yet reads as EMPTY rather than failing.
        assertEquals(Ledger.EMPTY, Ledger.read(file));
        // accepted runs twice, but the read-back sequence is 9, so a later, lower sequence does
        // not replace a higher one. The file also carries a started release and two failed
        // digests.
        Ledger ledger = Ledger.EMPTY.accepted(9).started(RUNNING).failed("cc").failed("dd").accepted(7);
        ledger.write(file);
        assertEquals(ledger, Ledger.read(file));
        assertEquals(9, Ledger.read(file).sequence());
        // A file holding only a sequence is rejected with IOException instead of being read with
        // defaults for the rest.
        Files.writeString(file, "{\"sequence\":1}");
        org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class, () -> Ledger.read(file));
    }
}
