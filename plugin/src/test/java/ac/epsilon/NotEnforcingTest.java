/*
 * Starts a server whose manifest URL points at a port that was free when picked, so fetching the
 * client runtime fails, and checks the plugin stays up without enforcing. The console, a staff bot
 * given epsilon.alerts and an ordinary player bot each see or don't see the notice, and the stop
 * command must end the server with exit code 0.
 */
package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server with no Minecraft client runtime to be had: Epsilon stands down and says why. */
class NotEnforcingTest {

    @Test
    void withoutARuntimeEpsilonStandsDownTellsStaffAndStopsCleanly(@TempDir Path dir) throws Exception {
        int port = Proc.freePort();
        try (Proc server = Proc.server(dir, port, "http://127.0.0.1:" + Proc.freePort() + "/manifest.json")) {
            server.await("Epsilon is not enforcing: could not read");
            server.ask("epsilon version", "enforcing ∙ no, the Minecraft client runtime could not be fetched");
            server.type("perm Staff epsilon.alerts");
            try (Proc staff = Proc.bot(dir, port, "Staff"); Proc player = Proc.bot(dir, port, "Player")) {
                staff.await("Epsilon is not enforcing. the Minecraft client runtime could not be fetched");
                player.await("loaded");
                assertEquals(false, player.saw("Epsilon is not enforcing"));
            }
            server.ask("stop", "Disabling Epsilon");
            assertEquals(0, server.exit());
        }
    }
}
