package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server-side jobs of the capture: the inventory handoff and the fishing reel rewrite. */
class ServerJobsTest {

    private static final int PORT = Proc.freePort();
    private static Proc server;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Mojang.start();
        server = Proc.server(dir, PORT, Mojang.MANIFEST);
    }

    @AfterAll
    static void stop() {
        server.close();
        Mojang.stop();
    }

    @Test
    void leavingCreativeHandsTheInventoryOverInAFreshBundle() throws Exception {
        try (Proc bot = Proc.bot(dir, PORT, "Hand", "--frames")) {
            bot.await("loaded");
            server.type("gamemode Hand creative");
            bot.await("game mode 1");
            Thread.sleep(500);
            int before = bot.lines.size();
            server.type("gamemode Hand survival");
            bot.await("game mode 0");
            Thread.sleep(1000);
            assertTrue(bot.lines.subList(before, bot.lines.size()).stream().anyMatch(line -> line.matches(
                    "\\[frames] bundle of \\d+: CHANGE_GAME_STATE, PLAYER_ABILITIES, PLAYER_INFO_UPDATE, .*WINDOW_ITEMS, PING -\\d+")),
                    String.join("\n", bot.lines));
            assertFalse(server.saw("rejecting Hand") || server.saw("handoff"), String.join("\n", server.lines));
        }
    }

    @Test
    void aPlayerReeledInByAnothersHookIsNotRejected() throws Exception {
        try (Proc fish = Proc.bot(dir, PORT, "Fish"); Proc angler = Proc.bot(dir, PORT, "Angler")) {
            fish.await("loaded");
            angler.await("loaded");
            // Players join in a row along x: the angler faces the fish (yaw 90 looks toward -x) and casts at it.
            double fishX = Double.parseDouble(fish.await("teleported to").split(" ")[2]);
            double anglerX = Double.parseDouble(angler.await("teleported to").split(" ")[2]);
            angler.type(fishX < anglerX ? "look 90 0" : "look -90 0");
            Thread.sleep(300);
            angler.type("cast");
            Thread.sleep(1500);
            angler.type("reel");
            fish.await("reeled in by entity");
            Thread.sleep(1500);
            assertFalse(server.saw("rejecting"), String.join("\n", server.lines));
        }
    }
}
