/*
 * Runs one server process for the whole class against the download server, with Staff given the
 * alerts and exempt permissions, and drives bots through Proc. It checks the console commands,
 * that ordinary play is never rejected, that a rising cheat is rejected and alerted, how other
 * clients are handled, the bundle framing of each tick, the inventory handoff on leaving creative,
 * and pushing and reeling between players. Tests share the server's output, so checks read either
 * the whole log with saw or only new lines with ask, and the last two tests first wait until no
 * one is online.
 */
package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Players on the stand-in server with Epsilon enforcing: each job as its users meet it, the capture's
 * server-side jobs (the inventory handoff, the fishing reel rewrite) included.
 */
class PlayersTest {

    private static final int PORT = Proc.freePort();
    private static Proc server;

    /**
     * Static, so one folder holds the server's files for every test in the class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Mojang.start();
        server = Proc.server(dir, PORT, Mojang.MANIFEST);
        // Given before any bot joins, so a Staff bot receives alerts and can stay connected
        // through the cheat tests.
        server.type("perm Staff epsilon.alerts");
        server.type("perm Staff epsilon.exempt");
    }

    @AfterAll
    static void stop() {
        server.close();
        Mojang.stop();
    }

    private static Proc join(String name, String... options) {
        // Proc.bot returns once the process starts; waiting for loaded keeps a test from acting
        // before the player is in the world.
        Proc bot = Proc.bot(dir, PORT, name, options);
        bot.await("loaded");
        return bot;
    }

    @Test
    void theConsoleAnswersTheCommands() {
        server.ask("epsilon version", "enforcing ∙ yes");
        server.ask("epsilon nosuch", "There is no /epsilon nosuch. See /epsilon help.");
        server.ask("epsilon alerts", "Only players receive alerts.");
        // Completion for "epsilon ve" answers with both subcommands starting ve on one line,
        // version first.
        assertEquals("version verbose", server.ask("tab epsilon ve", "version"));
    }

    @Test
    void legitimatePlayIsNeverRejected() throws Exception {
        try (Proc alice = join("Alice")) {
            // Ordinary inputs, each given 700 ms to play out: looking, swinging, changing slot,
            // walking and standing.
            for (String command : List.of("look 30 -20", "swing", "slot 2", "walk 12", "look -20 -10", "swing", "slot 0", "stand")) {
                alice.type(command);
                Thread.sleep(700);
            }
            alice.ask("chat /epsilon version", "enforcing ∙ yes");
            // A second's wait lets a late rejection reach the log before it is checked.
            Thread.sleep(1000);
            // saw reads the whole server log, so a rejection of Alice from any point in the test
            // fails this.
            assertFalse(server.saw("rejecting Alice"), String.join("\n", server.lines));
            assertFalse(alice.saw("disconnected") || alice.saw("connection closed"), String.join("\n", alice.lines));
        }
    }

    @Test
    void aCheaterIsRejectedAndStaffAreAlertedByTheirMode() throws Exception {
        try (Proc staff = join("Staff"); Proc cheater = join("Cheater")) {
            cheater.type("cheat rise");
            server.await("rejecting Cheater: Simulation: residual");
            cheater.await("connection closed");
            // The staff alert names the player, the check and the count of flags so far.
            staff.await("Cheater ∙ Simulation ×1");

            // Exempt, the cheat is flagged and alerted but the player stays.
            try (Proc exempt = join("Exempt")) {
                server.ask("epsilon exempt Exempt on", "Exempt is exempt until they disconnect. Checks still run.");
                // Verbose mode alerts on every flag, so each rise raises the count by one: ×1,
                // then ×2.
                staff.ask("chat /epsilon verbose", "Verbose alerts on. Every flag, unthrottled.");
                exempt.type("cheat rise");
                staff.await("Exempt ∙ Simulation ×1");
                exempt.type("cheat rise");
                staff.await("Exempt ∙ Simulation ×2");
                // With alerts off the third flag sends nothing, so ×3 must not appear after a
                // second's wait.
                staff.ask("chat /epsilon alerts", "Alerts off.");
                exempt.type("cheat rise");
                Thread.sleep(1000);
                assertFalse(staff.saw("×3"), String.join("\n", staff.lines));
                assertFalse(server.saw("rejecting Exempt"));
                // Once exemption is off, the next flag rejects the player.
                server.ask("epsilon exempt Exempt off", "Exempt is not exempt. Enforcement is active.");
                exempt.type("cheat rise");
                server.await("rejecting Exempt: Simulation");
            }
            // An absent player and a bad third argument are answered with an error or with the
            // usage text.
            server.ask("epsilon exempt Nobody", "Nobody is not connected.");
            server.ask("epsilon exempt Staff maybe", "/epsilon exempt");
        }
    }

    @Test
    void bedrockPlayersAreNotSimulatedAndUnmodelledClientsAreClosed() {
        // Old is not awaited as loaded, since its connection is expected to close rather than
        // join; Rock joins with the --bedrock option.
        try (Proc rock = join("Rock", "--bedrock"); Proc old = Proc.bot(dir, PORT, "Old", "--protocol", "774")) {
            server.await("not simulating Rock: a Bedrock client through Geyser");
            server.ask("epsilon exempt Rock", "Rock plays Bedrock through Geyser. Epsilon does not simulate that client.");
            // Capture cannot start for the old client, and its connection is then closed.
            server.await("could not start client packet capture");
            old.await("connection closed");
        }
    }

    @Test
    void eachTickArrivesInABundleOpenedWithAConfirmPing() throws Exception {
        try (Proc bot = join("Framed", "--frames")) {
            Thread.sleep(1000);
            List<String> bundles = bot.lines.stream().filter(line -> line.startsWith("[frames] bundle of ")).toList();
            assertTrue(bundles.size() > 10, String.join("\n", bot.lines));
            // Only the last ten bundles are checked; each must open with a ping whose id is a
            // negative three-digit number from -100 to -499.
            for (String bundle : bundles.subList(bundles.size() - 10, bundles.size())) {
                assertTrue(bundle.matches("\\[frames] bundle of \\d+: PING -[1-4]\\d\\d.*"), bundle);
            }
        }
    }

    @Test
    void leavingCreativeHandsTheInventoryOverInAFreshBundle() throws Exception {
        try (Proc bot = join("Hand", "--frames")) {
            server.type("gamemode Hand creative");
            bot.await("game mode 1");
            Thread.sleep(500);
            // Only lines after the switch to survival are searched, so bundles from entering
            // creative cannot match.
            int before = bot.lines.size();
            server.type("gamemode Hand survival");
            bot.await("game mode 0");
            Thread.sleep(1000);
            // The handoff bundle carries the game state change, abilities and player info first,
            // the window items later, and closes with a ping.
            assertTrue(bot.lines.subList(before, bot.lines.size()).stream().anyMatch(line -> line.matches(
                    "\\[frames] bundle of \\d+: CHANGE_GAME_STATE, PLAYER_ABILITIES, PLAYER_INFO_UPDATE, .*WINDOW_ITEMS, PING -\\d+")),
                    String.join("\n", bot.lines));
            // Neither a rejection nor any server line mentioning handoff may appear.
            assertFalse(server.saw("rejecting Hand") || server.saw("handoff"), String.join("\n", server.lines));
        }
    }

    /** Nobody else may stand between two players, so the players of earlier tests must have left. */
    private static void awaitNoneOnline() throws InterruptedException {
        // Polls the players command up to 40 times, 100 ms apart (about 4 s), until the answer
        // starts with 0, and returns after that whatever the count.
        for (int i = 0; i < 40 && !server.ask("players", " online").startsWith("0 "); i++) Thread.sleep(100);
    }

    /** Where a player joined: players join in a row along x. */
    private static double joinedX(Proc player) {
        // The third space-separated word of the "teleported to" line is read as the x coordinate.
        return Double.parseDouble(player.await("teleported to").split(" ")[2]);
    }

    /** The look from one player toward another; yaw 90 looks toward -x. */
    private static String facing(Proc from, Proc to) {
        // A target at smaller x gets yaw 90; otherwise, a tie included, -90.
        return joinedX(to) < joinedX(from) ? "look 90 0" : "look -90 0";
    }

    @Test
    void aPlayerWalkingThroughAnotherPushesAndIsPushedUnrejected() throws Exception {
        awaitNoneOnline();
        try (Proc stay = join("Stay"); Proc walker = join("Walker")) {
            walker.type(facing(walker, stay));
            Thread.sleep(300);
            // After 300 ms to settle the look, the walker walks toward Stay, with 3.5 s left for
            // the walk and the push.
            walker.type("walk 40");
            Thread.sleep(3500);
            // The walker's push moved the one standing.
            assertFalse(server.ask("players", "  Stay ").contains(" at " + joinedX(stay) + " "), String.join("\n", server.lines));
            assertFalse(server.saw("rejecting Stay") || server.saw("rejecting Walker"), String.join("\n", server.lines));
        }
    }

    @Test
    void aPlayerReeledInByAnothersHookIsNotRejected() throws Exception {
        awaitNoneOnline();
        try (Proc fish = join("Fish"); Proc angler = join("Angler")) {
            // The angler faces the fish and casts at it.
            angler.type(facing(angler, fish));
            Thread.sleep(300);
            // The hook is given 1.5 s to fly before the reel; the fish's bot then reports being
            // reeled in by an entity.
            angler.type("cast");
            Thread.sleep(1500);
            angler.type("reel");
            fish.await("reeled in by entity");
            Thread.sleep(1500);
            assertFalse(server.saw("rejecting Fish") || server.saw("rejecting Angler"), String.join("\n", server.lines));
        }
    }
}
