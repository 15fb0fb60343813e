/*
 * Tracks one player's interaction state and checks each tick's client sends against what its
 * keybind handling could have produced. Server updates such as health, permission, effects and
 * swing replies enter through apply. Per-tick sends go through keybindSend, useSend and the swing
 * claim methods, then swings and continueAttack settle the tick, and keybindsDone resets the
 * per-tick Keybinds. Refusal methods return a reason string, or null when the send is accepted.
 * The claim methods share callbackSwings and pairedSwings as indices into the observed swing list,
 * and swings clears both along with the replies, so every claim must come before swings in the
 * same tick.
 */
package ac.epsilon.player;

import ac.epsilon.inventory.Item;
import ac.epsilon.session.Client;
import ac.epsilon.sim.Vec3;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.With;

import static com.github.retrooper.packetevents.protocol.player.InteractionHand.MAIN_HAND;
import static com.github.retrooper.packetevents.protocol.player.InteractionHand.OFF_HAND;

/**
 * Lombok equality compares every instance field, including the per-tick keybinds and both bit
 * sets; the private all-args constructor serves the generated with methods, while copy builds
 * instances field by field.
 */
@EqualsAndHashCode @AllArgsConstructor(access = AccessLevel.PRIVATE) @NoArgsConstructor
public final class Interaction {

    public UUID uuid;
    public String name;
    public int entityId;
    /**
     * Set through gameMode(mode) so that mayBuild and invulnerable stay derived from it; writing
     * this field directly leaves them stale.
     */
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean mayBuild = true;
    public boolean invulnerable;
    public boolean secondaryUse;
    /**
     * Levels of GAMEMASTERS (2) and above allow game mode requests and tag queries.
     */
    public int permissionLevel;
    private static final int GAMEMASTERS = 2;

    /**
     * Latched true by any permission update of level 2 or more and cleared only by respawned, so
     * gameRulesRequest still passes after the level later drops.
     */
    private boolean heldGamemaster;
    /**
     * Set by an accepted gameRulesRequest; gameRulesChange is refused until then, and respawned
     * clears it.
     */
    private boolean gameRulesRequested;

    /**
     * Set by a health update at or below zero or by Respawnable; a later positive health does not
     * clear it, only respawned recomputes it.
     */
    private boolean mayRespawn;
    /**
     * Respawn requests still allowed without mayRespawn; each one spends one, up to
     * MOST_CLOSE_RESPAWNS granted by replacedByRespawn.
     */
    private int closeRespawns;
    private static final int MOST_CLOSE_RESPAWNS = 2;


    // Changed by health updates

    public int food = 20;
    public float saturation = 5;
    public float health = 20;

    /**
     * When false, closing a menu while dead grants the respawn budget in replacedByRespawn.
     */
    public boolean showDeathScreen = true;

    // The block being destroyed
    public boolean destroying;
    /**
     * All three stay -1 until a block target is stored; sameDestroyTarget and matchesAbort compare
     * against them, and stopDestroyBlock leaves them unchanged.
     */
    public int destroyX = -1, destroyY = -1, destroyZ = -1;
    /**
     * Compared in sameDestroyTarget: an empty held item matches only an empty stored item,
     * otherwise Item.same decides.
     */
    public Item destroyingItem = Item.EMPTY;
    public float destroyProgress;
    public int destroyDelay;
    /**
     * Once set, matchesAbort rejects further aborts; in attackLoop an abort counts as an attack
     * send and clears missTime.
     */
    public boolean aborted;
    /**
     * swung is set by swings when any unreplied main-hand swing remains, continued when exactly
     * one swing follows the block start, instantAttack by startCaller.
     */
    public boolean swung, continued, instantAttack;

    /**
     * Per-tick state, replaced with a fresh instance by keybindsDone.
     */
    public Keybinds keybinds = new Keybinds();

    /**
     * useTickDropsMatch compares these two and resets both.
     */
    public boolean useTickSwing;
    public int useTickDrops;


    // Ticks before a held use may repeat; set to 4 by each use
    public int rightClickDelay;

    // Swing index of the tick's block start, -1 without one
    public int breakStartSwing = -1;

    // Ticks left of the attack miss cooldown; 10000 after a tick without keybinds
    public int missTime;
    /**
     * After a missed send outside creative, attackLoop sets missTime to 10 and decrements it in
     * the same call, so the next tick starts at 9.
     */
    private static final int MISS_TICKS = 10;
    /**
     * Face value that abortRefusal accepts for an abort that does not switch targets.
     */
    private static final int DOWN = 0;

    public AttackInput attackInput = AttackInput.NONE;

    public boolean selectionBeforePick;

    // Swing replies from the server, matched against the oldest observed swings.
    private List<SwingReply> swingReplies = List.of();
    // Swings claimed by other sends, skipped when matching replies.
    private BitSet callbackSwings = new BitSet();
    /**
     * Swings accepted by pairsSwing; attackLoopSwings counts them as neither bare nor late, and
     * swings clears the set.
     */
    private BitSet pairedSwings = new BitSet();

    /**
     * Only ever assigned immutable maps keyed by effect type, so each change replaces the whole
     * map.
     */
    public Map<String, Effect> effects = Map.of();

    // The block or entity the crosshair hit, null when it hits nothing.
    public Target target;

    /**
     * Lombok's withAttackTicks builds a new instance through the private all-args constructor and,
     * unlike copy, shares the keybinds, bit sets and item.
     */
    @With(AccessLevel.PACKAGE)
    public int attackTicks;

    @With(AccessLevel.PACKAGE)
    public String attackItem = "minecraft:air";

    /**
     * True while server swing replies are queued; swings empties the queue.
     */
    public boolean awaitsSwing() {
        return !swingReplies.isEmpty();
    }

    /**
     * Position must match exactly; held and stored items match when both are empty or Item.same
     * says so.
     */
    public boolean sameDestroyTarget(int x, int y, int z, Item held) {
        return x == destroyX && y == destroyY && z == destroyZ
                && (held.empty() ? destroyingItem.empty() : held.same(destroyingItem));
    }

    /**
     * The switch covers every Update record, so a new Update type must get a case here; each
     * collection is replaced by an immutable copy rather than mutated.
     */
    public void apply(Update update) {
        switch (update) {
            case Health health -> {
                this.health = health.health;
                food = health.food;
                saturation = health.saturation;
                if (this.health <= 0) mayRespawn = true;
            }
            case EntityHealth health -> {
                this.health = health.health;
                if (this.health <= 0) mayRespawn = true;
            }
            case Permission permission -> {
                permissionLevel = permission.level;
                // Latches heldGamemaster; a lower level later does not clear it.
                if (permission.level >= GAMEMASTERS) heldGamemaster = true;
            }
            case Respawnable ignored -> mayRespawn = true;
            case DeathScreen screen -> showDeathScreen = screen.shown;
            case Effect effect -> {
                // Copy-on-write keeps any map handed out earlier, such as one shared by copy,
                // unchanged.
                var next = new HashMap<>(effects);
                next.put(effect.type, effect);
                effects = Map.copyOf(next);
            }
            case RemoveEffect effect -> {
                var next = new HashMap<>(effects);
                next.remove(effect.type);
                effects = Map.copyOf(next);
            }
            case SwingReply swing -> {
                // Replies queue in arrival order; replyPrefix matches them against the oldest
                // unclaimed swings.
                var replies = new ArrayList<>(swingReplies);
                replies.add(swing);
                swingReplies = List.copyOf(replies);
            }
        }
    }

    // Claims the last count swings for an inventory send.
    public boolean inventorySwings(List<Swing> observed, int count, int pongs, int receipt) {
        // All-or-nothing: if any of the last count swings is already claimed, off-hand, has other
        // pongs or a receipt limit below receipt, nothing is claimed. Example: size 5 and count 2
        // check and claim indices 3 and 4; count 0 claims nothing and returns true.
        if (count > observed.size()) return false;
        for (int i = observed.size() - count; i < observed.size(); i++) {
            var swing = observed.get(i);
            if (callbackSwings.get(i) || swing.hand != MAIN_HAND
                    || swing.pongs != pongs
                    || receipt > swing.receiptLimit) return false;
        }
        callbackSwings.set(observed.size() - count, observed.size());
        return true;
    }

    // Claims count swings starting at from for a drop.
    public boolean dropSwings(List<Swing> observed, int from, int count, int pongs, int receipt) {
        // Same all-or-nothing rule as inventorySwings over from to from + count - 1; example: from
        // 1, count 2 on four swings claims indices 1 and 2.
        if (from < 0 || from + count > observed.size()) return false;
        for (int i = from; i < from + count; i++) {
            var swing = observed.get(i);
            if (callbackSwings.get(i) || swing.hand != MAIN_HAND
                    || swing.pongs != pongs
                    || receipt > swing.receiptLimit) return false;
        }
        callbackSwings.set(from, from + count);
        return true;
    }

    /**
     * Claims a single swing of the given hand; index must be non-negative, and an index past the
     * list or already claimed fails without change.
     */
    public boolean actionSwing(List<Swing> observed, int index, InteractionHand hand, int pongs, int receipt) {
        if (index >= observed.size() || callbackSwings.get(index)) return false;
        var swing = observed.get(index);
        if (swing.hand != hand || swing.pongs != pongs || receipt > swing.receiptLimit) return false;
        callbackSwings.set(index);
        return true;
    }

    /**
     * unclaimedBefore counts unclaimed swings ahead of index; the swing may pair only if the
     * replies do not already account for it. Example: index 3, swing 1 claimed, two replies gives
     * 3 - 1 = 2 >= 2, so it can pair. Pairing marks but does not claim, so the swing still counts
     * toward reply matching.
     */
    public boolean pairsSwing(List<Swing> observed, int index, int pongs, int receipt) {
        if (index >= observed.size() || callbackSwings.get(index)) return false;
        int unclaimedBefore = index - callbackSwings.get(0, index).cardinality();
        var swing = observed.get(index);
        boolean pairs = unclaimedBefore >= swingReplies.size()
                && swing.hand == MAIN_HAND && swing.pongs == pongs && receipt <= swing.receiptLimit;
        if (pairs) pairedSwings.set(index);
        return pairs;
    }

    /**
     * Returns the same list when nothing is claimed, otherwise a new list of the unclaimed swings
     * in their original order.
     */
    private List<Swing> outsideCallbacks(List<Swing> observed) {
        if (callbackSwings.isEmpty()) return observed;
        var remaining = new ArrayList<Swing>();
        for (int i = 0; i < observed.size(); i++) {
            if (!callbackSwings.get(i)) remaining.add(observed.get(i));
        }
        return remaining;
    }

    public boolean replied(List<Swing> observed) {
        observed = outsideCallbacks(observed);
        return replyPrefix(observed);
    }

    /**
     * Reply i must equal unclaimed swing i in hand and pongs; more replies than swings fails, and
     * no replies always passes.
     */
    private boolean replyPrefix(List<Swing> observed) {
        if (swingReplies.size() > observed.size()) return false;
        for (int i = 0; i < swingReplies.size(); i++) {
            var reply = swingReplies.get(i);
            var swing = observed.get(i);
            if (reply.hand != swing.hand || reply.pongs != swing.pongs) return false;
        }
        return true;
    }

    /**
     * Order matters: the use-tick claim runs first so attackLoopSwings skips it, attackLoopSwings
     * works on raw indices, then raw layout indices are converted into indices of the filtered
     * list before counting. Ends by clearing replies and both bit sets for the next tick.
     */
    public boolean swings(List<Swing> observed, int pongs, int receipt, SwingLayout layout,
                          boolean usingItem, boolean keybindsRun) {
        claimUseTickSwing(observed, pongs, receipt, layout.lastSend, usingItem);
        boolean sites = attackLoopSwings(observed, layout, keybindsRun);
        // True only when the block start swing is the one at the tick's last send.
        keybinds.startLast = breakStartSwing >= 0 && breakStartSwing == layout.lastSend;

        // Indices into the swings left after callbacks
        int beforeUse = outsideCallbacks(observed.subList(0, layout.beforeUse)).size();
        int start = breakStartSwing < 0 ? -1 : outsideCallbacks(observed.subList(0, breakStartSwing)).size();
        // endSwing may exceed the list, so min keeps subList in range; -1 maps to MAX_VALUE so
        // that no swing is past the end.
        int end = keybinds.endSwing < 0 ? Integer.MAX_VALUE :
                outsideCallbacks(observed.subList(0, Math.min(keybinds.endSwing, observed.size()))).size();

        observed = outsideCallbacks(observed);
        boolean matches = sites && replyPrefix(observed);
        swung = false;
        // Starts after the replied prefix; any swing at or past end, with other pongs or a receipt
        // beyond its limit fails the match, but counting continues.
        for (int i = swingReplies.size(); i < observed.size(); i++) {
            var swing = observed.get(i);
            if (i >= end) matches = false;
            if (swing.pongs != pongs || receipt > swing.receiptLimit) matches = false;
            if (swing.hand == MAIN_HAND) {
                swung = true;
                if (i < beforeUse) keybinds.attackSwings++;
                // Swings before the first use while the crosshair hits nothing count as misses.
                if (i < beforeUse && target == null) keybinds.missSwings++;
                if (start >= 0 && i >= start) keybinds.breakSwings++;
            }
        }
        // A single swing from the block start on continues the break
        if (start >= 0 && keybinds.breakSwings == 1) continued = true;

        // Claims and replies last only one tick, so they cannot leak into the next tick's
        // matching.
        swingReplies = List.of();
        callbackSwings.clear();
        pairedSwings.clear();
        return matches;
    }

    /**
     * Scans raw indices, skipping claimed swings and the first swingReplies.size() unclaimed ones
     * that the replies explain. Each remaining swing must be main-hand, from a tick whose keybinds
     * ran and not pastKeybinds. Unpaired swings before beforeUse are bare clicks and must not
     * precede clickStart; unpaired swings from beforeUse on are late, at most one and not before
     * lastSend.
     */
    private boolean attackLoopSwings(List<Swing> observed, SwingLayout layout, boolean keybindsRun) {
        boolean matches = true;
        int unclaimed = 0, late = 0, lastUnclaimed = -1, lastBare = -1, afterReport = 0;

        // Swings after a slot report are counted up to its send, or to the end while no send has
        // taken it up.
        int reportEnd = keybinds.slotReportSend >= 0 ? keybinds.slotReportSend : observed.size();

        // Recounted from zero on each call.
        keybinds.bareClicks = 0;

        // Swings past the server's replies that no callback claimed
        for (int i = 0; i < observed.size(); i++) {
            if (callbackSwings.get(i)) continue;
            // The post-increment skips exactly the reply count; with two replies the first two
            // unclaimed swings are skipped and the third is checked.
            if (unclaimed++ < swingReplies.size()) continue;
            lastUnclaimed = i;
            if (keybinds.slotReport >= 0 && i >= keybinds.slotReport && i < reportEnd) afterReport++;

            var swing = observed.get(i);
            if (swing.hand != MAIN_HAND || !keybindsRun || swing.pastKeybinds) matches = false;

            if (!pairedSwings.get(i)) {
                if (i < layout.beforeUse) {
                    if (i < layout.clickStart) matches = false;
                    keybinds.bareClicks++;
                    lastBare = i;
                } else {
                    late++;
                    // Example: with lastSend 5, a late swing at index 4 fails, and a second late
                    // swing fails wherever it lies.
                    if (i < layout.lastSend || late > 1) matches = false;
                }
            }
        }

        keybinds.lateSwing = late > 0;

        // At most one swing may follow an unsent slot report, none a sent one
        if (keybinds.slotReportSend >= 0 ? afterReport > 0 : afterReport > 1) {
            matches = false;
        }

        // True when an unsent report is followed by exactly one swing.
        keybinds.slotReportSwing = keybinds.slotReport >= 0 && keybinds.slotReportSend < 0
                && afterReport == 1;

        // A bare swing ending the tick is not counted as a click
        keybinds.tailSwing = layout.beforeUse == observed.size()
                && lastBare >= layout.lastSend && lastBare == lastUnclaimed;
        // A tail swing only exists when no use splits the tick and the last bare swing is both at
        // or after lastSend and the last unclaimed swing; clickedLast undoes this.
        if (keybinds.tailSwing) keybinds.bareClicks--;

        return matches;
    }

    /**
     * Checks run in order and the first hit is returned. With the MISS branch and more than one
     * bare click, outside creative it is always refused, in creative only when passesAfterMiss is
     * false. The SILENT branch draws no refusal from the branch checks. click must be non-null;
     * attackLoop only calls this with bare clicks.
     */
    public String bareClickRefusal(Click click) {
        if (keybinds.usingItem) return "click while using an item";
        // missTime equals SCREEN_MISS_TICKS only after continueAttack ran without keybinds.
        if (missTime == AttackInput.SCREEN_MISS_TICKS) return "attack send in the first keybinds tick after a screen";
        if (!click.passes) return "attack swing from a press startAttack drops";
        if (click.branch == ClickBranch.SENDS) return "attack swing without its click's packet";
        if (click.branch == ClickBranch.MISS && keybinds.bareClicks > 1) {
            if (gameMode != GameMode.CREATIVE) return "attack sends after a swing at nothing in the same tick";
            if (!click.passesAfterMiss) return "attack swing from a press startAttack drops";
        }
        return null;
    }

    /**
     * Requesting the current mode is refused except when it is spectator or the player info
     * reports spectator; the supplier is only read when the first two conditions hold.
     */
    public String gameModeRequest(GameMode requested, Supplier<GameMode> playerInfoMode) {
        if (permissionLevel < GAMEMASTERS) return "game mode request without gamemaster permission";
        if (requested == gameMode && requested != GameMode.SPECTATOR
                && playerInfoMode.get() != GameMode.SPECTATOR) {
            return "game mode request for the current mode";
        }
        return null;
    }

    /**
     * Uses the current level, unlike gameRulesRequest, which uses the latch.
     */
    public String tagQuery() {
        return permissionLevel >= GAMEMASTERS ? null : "tag query without gamemaster permission";
    }

    public String gameRulesRequest() {
        if (!heldGamemaster) return "game rules screen without gamemaster permission";
        gameRulesRequested = true;
        return null;
    }

    public String gameRulesChange() {
        return gameRulesRequested ? null : "game rule change without a values request";
    }

    /**
     * mayRespawn is not cleared here; without it each request spends one of the close-menu budget,
     * so with a budget of 2 the third request is refused.
     */
    public String respawnRequest() {
        if (mayRespawn) return null;
        if (closeRespawns == 0) return "respawn request without a death or the credits";
        closeRespawns--;
        return null;
    }

    // A closed menu while dead without a death screen allows a few respawn requests.
    void replacedByRespawn(boolean menuClosed) {
        // Replaces the budget rather than adding to it; any other case zeroes it.
        closeRespawns = menuClosed && health <= 0 && !showDeathScreen ? MOST_CLOSE_RESPAWNS : 0;
    }

    /**
     * Permission state restarts from zero; mayRespawn survives only if health is still at or below
     * zero.
     */
    void respawned() {
        permissionLevel = 0;
        heldGamemaster = false;
        gameRulesRequested = false;
        mayRespawn = health <= 0;
    }

    /**
     * Walks back from the last swing but checks only the last unclaimed one at or after lastSend.
     * It is claimed when the replies do not account for it and it is main-hand with matching pongs
     * and receipt. Example: swings 0 to 3, lastSend 2, no claims: only swing 3 is checked.
     */
    private void claimUseTickSwing(List<Swing> observed, int pongs, int receipt, int lastSend, boolean usingItem) {
        if (!usingItem) return;
        for (int i = observed.size() - 1; i >= lastSend; i--) {
            if (callbackSwings.get(i)) continue;
            var swing = observed.get(i);
            int unclaimedBefore = i - callbackSwings.get(0, i).cardinality();
            if (unclaimedBefore >= swingReplies.size()
                    && swing.hand == MAIN_HAND
                    && swing.pongs == pongs
                    && receipt <= swing.receiptLimit) {
                callbackSwings.set(i);
                useTickSwing = true;
            }
            // Only the last unclaimed swing is checked
            break;
        }
    }

    // The tick must either claim a use-tick swing and drop once, or do neither.
    public boolean useTickDropsMatch() {
        // One claimed swing with exactly one drop, or neither, matches; a swing with no drop or
        // two drops fails. Both counters reset regardless.
        boolean matches = useTickSwing == (useTickDrops > 0) && useTickDrops <= 1;
        useTickSwing = false;
        useTickDrops = 0;
        return matches;
    }

    public void gameMode(GameMode mode) {
        gameMode = mode;
        // Adventure and spectator cannot build; creative and spectator are invulnerable.
        mayBuild = mode != GameMode.ADVENTURE && mode != GameMode.SPECTATOR;
        invulnerable = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
    }

    /**
     * Counts every effect's duration down by one; zero durations stay and nothing is removed here.
     */
    public void tick() {
        if (effects.isEmpty()) return;
        var next = new HashMap<String, Effect>();
        effects.forEach((type, effect) -> next.put(type, effect.tick()));
        effects = Map.copyOf(next);
    }

    /**
     * Exhaustive over Action; of the digs only STOP reports the slot.
     */
    public static boolean reportsSelectedSlot(Action action) {
        return switch (action) {
            case Use ignored -> true;
            case UseOn ignored -> true;
            case Release ignored -> true;
            case Attack ignored -> true;
            case UseEntity ignored -> true;
            case Stab ignored -> true;
            case Dig dig -> dig.action == Digging.STOP;
            case PickBlock ignored -> false;
            case PickEntity ignored -> false;
            case OpenInventory ignored -> false;
            case Spectate ignored -> false;
            case MenuTeleport ignored -> false;
        };
    }

    // A use in spectator mode does not ensure the carried slot.
    public boolean ensuresCarriedSlot(Action action) {
        // A spectator-mode Use gives false; every other action defers to reportsSelectedSlot.
        return !(action instanceof Use) || gameMode != GameMode.SPECTATOR
                ? reportsSelectedSlot(action) : false;
    }

    // Counts a click sent last, which is then no tail swing.
    public void clickedLast() {
        // Undoes the tail-swing deduction of attackLoopSwings by restoring the click to
        // bareClicks.
        keybinds.tailSwing = false;
        keybinds.bareClicks++;
    }

    /**
     * Only in spectator; with an entity hit, the request id must equal the client's spectator
     * target for it, and otherwise only a null id matches, and only when the client reports empty
     * spectator attacks.
     */
    public boolean matchesSpectate(Spectate request, Client client) {
        if (gameMode != GameMode.SPECTATOR) return false;
        if (target instanceof EntityHit hit) {
            return Objects.equals(request.id, client.spectatorTargetId(hit.id));
        }
        return request.id == null && client.reportsEmptySpectatorAttack();
    }

    public record EntityHit(int id, Vec3 position) implements Target {}

    /**
     * No effect unless destroying; coordinates and item are kept for later comparisons.
     */
    public void stopDestroyBlock() {
        if (!destroying) return;
        destroying = false;
        destroyProgress = 0;
        attackTicks = 0;
    }

    /**
     * Only the first abort of the current target, with sequence 0, matches.
     */
    public boolean matchesAbort(Dig report) {
        return destroying
                && !aborted
                && report.action == Digging.ABORT
                && report.x == destroyX
                && report.y == destroyY
                && report.z == destroyZ
                && report.sequence == 0;
    }

    /**
     * An abort that does not switch must face DOWN. A switching abort needs no instabuild, no
     * spectator mode and a crosshair block hit on the same face whose position or held item
     * differs from the current destroy target.
     */
    public String abortRefusal(Dig report, boolean switching, Item mainHand, boolean instabuild) {
        if (!switching) {
            return report.face == DOWN ? null
                    : "block abort that neither switches targets nor faces down";
        }
        boolean switches = !instabuild && gameMode != GameMode.SPECTATOR && this.target instanceof Hit hit
                && (report.face == hit.face() && !sameDestroyTarget(hit.x, hit.y, hit.z, mainHand));
        return switches ? null : "block abort does not switch to its start's target";
    }

    public boolean keybindsEnded() {
        return keybinds.endSwing >= 0;
    }

    /**
     * Every check is evaluated before the first refusal is picked, because several have side
     * effects: advanceLoop moves the loop, release marks released and the slot report check
     * records its send. loopOf reads the loop before advanceLoop moves it, and slotReportTakenUpBy
     * reads it after. Refusal priority follows the argument order of firstRefusal.
     */
    public String keybindSend(KeybindSend send, Item mainHand, boolean instabuild,
                              BooleanSupplier useOnFails) {
        String ended = keybindsEnded() ? "keybind send after continueAttack's last" : null;
        var loop = loopOf(send.action, send.switching, send.menuActionLoop);
        String order = advanceLoop(loop);
        String using = usingBranch(send.action, send.menuActionLoop);
        String screen = afterScreenTick(send.action, send.switching);
        String report = keybinds.slotReport >= 0 && keybinds.slotReportSend < 0
                ? slotReportTakenUpBy(send.action, send.switching, send.swingsBefore, useOnFails) : null;
        String abort = send.action instanceof Dig dig && dig.action == Digging.ABORT
                ? abortRefusal(dig, send.switching, mainHand, instabuild) : null;
        if (loop == KeybindLoop.CONTINUE) {
            // Only a Dig maps to CONTINUE, so the cast holds.
            continueAttackSent((Dig) send.action, send.switching, send.swingsBefore);
        }
        return firstRefusal(ended, order, using, screen, report, abort);
    }

    // Returns the first refusal that is not null.
    private static String firstRefusal(String... refusals) {
        for (String refusal : refusals) {
            if (refusal != null) return refusal;
        }
        return null;
    }

    /**
     * The loop may stay or move forward; a send from an earlier loop is refused and leaves the
     * loop unchanged.
     */
    public String advanceLoop(KeybindLoop loop) {
        if (keybinds.loop.compareTo(loop) > 0) return "keybind send out of handleKeybinds' loop order";
        keybinds.loop = loop;
        return null;
    }

    /**
     * A Dig is CONTINUE for STOP, for an abort that does not switch, or once the loop has reached
     * RELEASE or passed CLICKS; otherwise CLICKS. Example: a START after a use, with the loop at
     * USES, maps to CONTINUE. The switch covers every Action record.
     */
    KeybindLoop loopOf(Action action, boolean switching, boolean menuActionLoop) {
        return switch (action) {
            case PickBlock ignored -> KeybindLoop.PICKS;
            case PickEntity ignored -> KeybindLoop.PICKS;
            case OpenInventory ignored -> KeybindLoop.INVENTORY;
            case MenuTeleport ignored -> menuActionLoop ? KeybindLoop.MENU_ACTION : KeybindLoop.HOTBAR;
            case Release ignored -> KeybindLoop.RELEASE;
            case Dig dig -> {
                boolean continuing = keybinds.loop == KeybindLoop.RELEASE || keybinds.loop.compareTo(KeybindLoop.CLICKS) > 0;
                yield dig.action == Digging.STOP || (dig.action == Digging.ABORT && !switching) || continuing
                        ? KeybindLoop.CONTINUE : KeybindLoop.CLICKS;
            }
            case Attack ignored -> KeybindLoop.CLICKS;
            case Stab ignored -> KeybindLoop.CLICKS;
            case Spectate ignored -> KeybindLoop.CLICKS;
            case Use ignored -> useLoop();
            case UseOn ignored -> useLoop();
            case UseEntity ignored -> useLoop();
        };
    }

    /**
     * Uses after the picks belong to the held-use call rather than the click loop.
     */
    private KeybindLoop useLoop() {
        return keybinds.loop.compareTo(KeybindLoop.PICKS) >= 0 ? KeybindLoop.HELD_USE : KeybindLoop.USES;
    }

    /**
     * Inventory opens and digs pass while an item is in use; a release goes through release, which
     * also records it.
     */
    private String usingBranch(Action action, boolean menuActionLoop) {
        return switch (action) {
            case OpenInventory ignored -> null;
            case Dig ignored -> null;
            case MenuTeleport ignored -> menuActionLoop && keybinds.usingItem
                    ? "spectator action key while using an item" : null;
            case Release ignored -> release();
            default -> keybinds.usingItem ? "click while using an item" : null;
        };
    }

    /**
     * Only in the first keybinds tick after a screen; there attacks, stabs, spectates and every
     * dig except a non-switching abort are refused.
     */
    private String afterScreenTick(Action action, boolean switching) {
        if (missTime != AttackInput.SCREEN_MISS_TICKS) return null;
        boolean attackSend = switch (action) {
            case Attack ignored -> true;
            case Stab ignored -> true;
            case Spectate ignored -> true;
            case Dig dig -> dig.action != Digging.ABORT || switching;
            default -> false;
        };
        return attackSend ? "attack send in the first keybinds tick after a screen" : null;
    }

    /**
     * Example with swingsBefore 3: START or STOP sets endSwing 4, allowing the send's own swing, a
     * non-switching abort sets 3, and a switching abort leaves it unchanged.
     */
    private void continueAttackSent(Dig dig, boolean switching, int swingsBefore) {
        if (dig.action != Digging.ABORT) keybinds.endSwing = swingsBefore + 1;
        else if (!switching) keybinds.endSwing = swingsBefore;
        if (dig.action == Digging.START) keybinds.heldStart = true;
    }

    // Records the swing count at a selected slot report.
    public void slotReported(int swingsBefore) {
        keybinds.slotReport = swingsBefore;
        // Clears any earlier send so the new report waits for its own.
        keybinds.slotReportSend = -1;
    }

    /**
     * A start dig or a send that ensures the carried slot takes up the report at its own swing
     * index. Otherwise, once in USES or later, a failing useOn takes it up at the report's index;
     * the supplier is only asked in that case.
     */
    private String slotReportTakenUpBy(Action action, boolean switching, int swingsBefore,
                                       BooleanSupplier useOnFails) {
        boolean start = action instanceof Dig dig
                && (dig.action == Digging.START || switching);
        if (ensuresCarriedSlot(action) || start) {
            keybinds.slotReportSend = swingsBefore;
            if (start) keybinds.startReportedSlot = true;
            return null;
        }
        if (keybinds.loop.compareTo(KeybindLoop.USES) >= 0 && useOnFails.getAsBoolean()) {
            keybinds.slotReportSend = keybinds.slotReport;
            return null;
        }
        return "slot report without the send that reports it";
    }

    /**
     * nextSend gives the send the hand loop expects. When sent differs and the loop is still
     * running, it is out of order. When the loop has returned, sent begins a new startUseItem
     * call: after a pick it is the one held use of the tick and needs no delay and no item in use.
     * The stage becomes sent even on refusal.
     */
    public String useSend(boolean usingItem, UseStage sent, HandLoop loop) {
        String failure = null;
        var next = nextSend(keybinds.useStage, loop);
        if (next != sent) {
            if (next != UseStage.RETURNED) {
                failure = "item use is not the hand loop's next send";
            } else if (keybinds.picked && keybinds.heldUse) {
                failure = "item use after the held key's call";
            } else {
                if (keybinds.picked) {
                    if (rightClickDelay > 0) failure = "held item use before the right-click delay ends";
                    else if (usingItem) failure = "held item use while using an item";
                    keybinds.heldUse = true;
                }
                // Reset on every fresh use, refused or not; keybindsDone counts it down once per
                // tick.
                rightClickDelay = 4;
                if (failure == null && nextSend(UseStage.MAIN_HIT, loop) != sent) {
                    failure = "item use is not startUseItem's first send";
                }
            }
        }
        keybinds.useStage = sent;
        return failure;
    }

    /**
     * Returns the first stage from from whose step is SENDS, skipping CONTINUES; a RETURNS step or
     * reaching RETURNED gives RETURNED. Example: CONTINUES at MAIN_HIT and SENDS at MAIN_USE gives
     * MAIN_USE.
     */
    private static UseStage nextSend(UseStage from, HandLoop loop) {
        for (var stage = from; stage != UseStage.RETURNED; stage = stage.next()) {
            switch (loop.at(stage)) {
                case SENDS -> {
                    return stage;
                }
                case RETURNS -> {
                    return UseStage.RETURNED;
                }
            }
        }
        return UseStage.RETURNED;
    }

    /**
     * A returned use ends the hand loop; otherwise the next stage is examined.
     */
    public void useOutcome(boolean returned) {
        keybinds.useStage = returned ? UseStage.RETURNED : keybinds.useStage.next();
    }

    /**
     * Marks the tick as picked and ends the hand loop, so the next use is checked as a held use.
     */
    public void pickBlockOrEntity() {
        keybinds.picked = true;
        keybinds.useStage = UseStage.RETURNED;
    }

    public String release() {
        String failure = null;
        if (!keybinds.usingItem) failure = "item release without an item in use";
        else if (keybinds.released) failure = "second item release in one tick";
        // Marked even on refusal, so any later release in the tick is refused as a second one.
        keybinds.released = true;
        return failure;
    }

    /**
     * Drops all per-tick state; the right-click delay is the only counter carried across ticks
     * here.
     */
    public void keybindsDone() {
        keybinds = new Keybinds();
        if (rightClickDelay > 0) rightClickDelay--;
    }

    /**
     * The keybinds parameter hides the field. Without keybinds, missTime takes the screen marker
     * that the checks for the next keybinds tick look for.
     */
    public String continueAttack(boolean keybinds, boolean piercing, BooleanSupplier silentClicks) {
        String failure = keybinds ? attackLoop(piercing, silentClicks) : null;
        if (!keybinds) missTime = AttackInput.SCREEN_MISS_TICKS;
        return failure;
    }

    private String attackLoop(boolean piercing, BooleanSupplier silentClicks) {
        boolean creative = gameMode == GameMode.CREATIVE;

        // Bare clicks are only judged when at least one remains after the tail-swing deduction.
        String bare = keybinds.bareClicks == 0 ? null : bareClickRefusal(keybinds.click);
        if (keybinds.bareClicks > 0 && keybinds.click.branch == ClickBranch.MISS) attackTicks = 0;

        boolean missed = keybinds.missSwings > 0 && !piercing;
        // Something was sent by the attack key: a swing before the first use, an attack click or
        // an abort.
        boolean sent = keybinds.attackSwings > 0 || keybinds.attackClick || aborted;
        // An abort alone, with no swing or click, means the key was released.
        boolean keyUp = aborted && keybinds.attackSwings == 0 && !keybinds.attackClick;

        // Exactly one attack swing and nothing else that a press would explain.
        boolean single = keybinds.attackSwings == 1 && !keybinds.attackClick && !aborted
                && !piercing && !keybinds.lateSwing;
        boolean start = breakStartSwing >= 0;
        // With a block start, the single swing is the one break swing while destroying; without
        // one, it is a continued break or the tail swing.
        boolean heldOnly = single && (start ? keybinds.breakSwings == 1 && destroying
                : continued || keybinds.tailSwing);
        // A single break swing with a start but no destroy could come from either the click or the
        // held key.
        boolean ambiguous = single && start && keybinds.breakSwings == 1 && !destroying;

        // Sends that only a fresh press explains
        boolean pressOnly = sent && !keyUp && !heldOnly && !ambiguous;

        // Without a send, a late swing, continued break or held start still means the key is held.
        boolean held = heldOnly || !sent && (keybinds.lateSwing || continued || keybinds.heldStart);

        boolean screenArmed = missTime == AttackInput.SCREEN_MISS_TICKS;
        // The supplier is only asked when missTime is positive or only a press explains the sends;
        // silence outside the screen tick clears missTime.
        boolean silent = (missTime > 0 || pressOnly) && silentClicks.getAsBoolean();
        if (silent && !screenArmed) missTime = 0;

        // Only a start that the held key did not record is checked for a caller.
        String starts = start && !keybinds.heldStart && keybinds.breakStart != null
                ? startCaller(heldOnly, ambiguous, pressOnly) : null;

        String failure = null;
        if (pressOnly && silent) {
            failure = "attack sends from a press startAttack drops";
        } else if (!creative && missed && (keybinds.attackSwings > 1 || continued || start
                || keybinds.attackClick || keybinds.lateSwing)) {
            failure = "attack sends after a swing at nothing in the same tick";
        } else if (missTime > 0 && held) {
            failure = "block continuation while the attack key misses";
        } else if (bare != null) {
            failure = bare;
        } else if (starts != null) {
            failure = starts;
        }
        // Example: a non-creative send that missed and was not an abort sets 10, then 681 lowers
        // it to 9; a refusal leaves missTime as is but still counts it down.
        if (failure == null && (sent || held)) missTime = creative || !missed || aborted ? 0 : MISS_TICKS;
        if (missTime > 0) missTime--;
        return failure;
    }

    // Refuses a block start that none of its possible callers could have sent.
    private String startCaller(boolean heldOnly, boolean ambiguous, boolean pressOnly) {
        var breakStart = keybinds.breakStart;
        boolean continues = breakStart.delay == 0 && breakStart.reported && keybinds.startLast && missTime <= 0;

        boolean clicks = breakStart.clickable && !keybinds.usingItem && !keybinds.startReportedSlot;
        if (!heldOnly && clicks && breakStart.air) instantAttack = true;

        if (heldOnly && !continues) return "block start that continueDestroyBlock cannot send";
        if (ambiguous && !continues && !clicks) return "block start that neither the click nor the held key sends";
        if (pressOnly && !clicks) return "block start from a press startAttack drops";
        return null;
    }

    // Copies all state; the item, keybinds and bit sets are copied rather than shared
    public Interaction copy(Item.Copies copies) {
        // swingReplies and target are shared; swingReplies is only ever assigned immutable lists
        // and both Target types are records.
        var copy = new Interaction();
        copy.uuid = uuid;
        copy.name = name;
        copy.entityId = entityId;
        copy.gameMode = gameMode;
        copy.mayBuild = mayBuild;
        copy.invulnerable = invulnerable;
        copy.secondaryUse = secondaryUse;
        copy.permissionLevel = permissionLevel;
        copy.heldGamemaster = heldGamemaster;
        copy.gameRulesRequested = gameRulesRequested;

        copy.mayRespawn = mayRespawn;
        copy.closeRespawns = closeRespawns;

        copy.food = food;
        copy.saturation = saturation;
        copy.health = health;

        copy.showDeathScreen = showDeathScreen;

        copy.destroying = destroying;
        copy.destroyX = destroyX;
        copy.destroyY = destroyY;
        copy.destroyZ = destroyZ;
        copy.destroyingItem = copies.copy(destroyingItem);
        copy.destroyProgress = destroyProgress;
        copy.destroyDelay = destroyDelay;

        copy.aborted = aborted;
        copy.swung = swung;
        copy.continued = continued;
        copy.instantAttack = instantAttack;
        copy.keybinds = keybinds.copy();
        copy.useTickSwing = useTickSwing;
        copy.useTickDrops = useTickDrops;

        copy.rightClickDelay = rightClickDelay;

        copy.breakStartSwing = breakStartSwing;
        copy.missTime = missTime;

        copy.attackInput = attackInput;
        copy.selectionBeforePick = selectionBeforePick;

        copy.swingReplies = swingReplies;
        copy.callbackSwings = (BitSet) callbackSwings.clone();
        copy.pairedSwings = (BitSet) pairedSwings.clone();
        copy.effects = effects;
        copy.target = target;
        copy.attackTicks = attackTicks;
        copy.attackItem = attackItem;
        return copy;
    }

    /**
     * Declared in the order nextSend walks: main-hand targeted use, main-hand plain use, then the
     * off hand, then RETURNED as the end.
     */
    public enum UseStage {
        MAIN_HIT(MAIN_HAND, true),
        MAIN_USE(MAIN_HAND, false),
        OFF_HIT(OFF_HAND, true),
        OFF_USE(OFF_HAND, false),
        RETURNED(null, false);

        private final InteractionHand hand;
        private final boolean hit;

        UseStage(InteractionHand hand, boolean hit) {
            this.hand = hand;
            this.hit = hit;
        }

        public InteractionHand hand() {
            return hand;
        }

        public boolean hit() {
            return hit;
        }

        UseStage next() {
            // RETURNED is terminal, so RETURNED must stay the last constant for ordinal() + 1 to
            // stay in range.
            return this == RETURNED ? this : values()[ordinal() + 1];
        }

        /**
         * UseOn and UseEntity map to the hit stages and Use to the plain-use stages, by hand; any
         * other action throws.
         */
        public static UseStage of(Action action) {
            return switch (action) {
                case Use use -> use.hand == MAIN_HAND ? MAIN_USE : OFF_USE;
                case UseOn use -> use.hand == MAIN_HAND ? MAIN_HIT : OFF_HIT;
                case UseEntity use -> use.hand == MAIN_HAND ? MAIN_HIT : OFF_HIT;
                default -> throw new IllegalArgumentException(action + " is not a use send");
            };
        }
    }

    /**
     * Sealed, so apply's switch must list every implementing record.
     */
    public sealed interface Update {}

    public record Health(float health, int food, float saturation) implements Update {}
    public record EntityHealth(float health) implements Update {}
    public record Permission(int level) implements Update {}
    public record Respawnable() implements Update {}
    public record DeathScreen(boolean shown) implements Update {}
    /**
     * A swing matches a send when its pongs are equal and the send's receipt does not exceed
     * receiptLimit.
     */
    public record Swing(InteractionHand hand, int pongs, int receiptLimit, boolean pastKeybinds) {}
    public record SwingReply(InteractionHand hand, int pongs) implements Update {}
    /**
     * Raw swing indices: bare clicks must not come before clickStart, swings from beforeUse on are
     * late, and late swings must not come before lastSend.
     */
    public record SwingLayout(int clickStart, int beforeUse, int lastSend) {}
    public record Hit(int x, int y, int z, int face, double hitX, double hitY, double hitZ,
                      boolean inside, boolean border) implements Target {

        /**
         * Position and face must match; sequence and dig action are not compared.
         */
        public boolean matches(Dig dig) {
            return x == dig.x() && y == dig.y() && z == dig.z() && face == dig.face();
        }

        /**
         * Hit offsets are taken relative to the block and narrowed to float, then compared
         * exactly; example: hitX 10.25 with x 10 must equal 0.25f.
         */
        public boolean matches(UseOn use) {
            return x == use.x() && y == use.y() && z == use.z()
                    && face == use.face()
                    && (float) (hitX - x) == use.hitX()
                    && (float) (hitY - y) == use.hitY()
                    && (float) (hitZ - z) == use.hitZ()
                    && inside == use.inside()
                    && border == use.worldBorder();
        }
    }
    /**
     * Sealed; Hit and EntityHit are its implementations here.
     */
    public sealed interface Target {}

    /**
     * The two-argument form records no drops.
     */
    public record Result(String mismatch, InteractionHand swing, int drops) {
        public Result(String mismatch, InteractionHand swing) {
            this(mismatch, swing, 0);
        }
    }

    public record Effect(String type, int duration, int amplifier, boolean ambient, boolean visible,
                         boolean icon) implements Update {

        public Effect {
            // Example: 300 becomes 255 and -1 becomes 0.
            amplifier = Math.clamp(amplifier, 0, 255);
        }

        Effect tick() {
            // Example: duration 3 becomes 2; zero or negative durations are returned unchanged.
            return duration > 0 ? new Effect(type, duration - 1, amplifier, ambient, visible, icon) : this;
        }
    }

    public record RemoveEffect(String type) implements Update {}

    public sealed interface Action {}

    public record Use(InteractionHand hand, int sequence, float yaw, float pitch) implements Action {}
    public record UseOn(InteractionHand hand, int sequence, int x, int y, int z, int face,
                        float hitX, float hitY, float hitZ, boolean inside, boolean worldBorder) implements Action {}
    public record Dig(Digging action, int sequence, int x, int y, int z, int face) implements Action {}
    public record Release() implements Action {}
    public record Attack(int id) implements Action {}

    /**
     * Read by bareClickRefusal to decide whether a bare swing's click could have sent.
     */
    public record Click(boolean passes, boolean passesAfterMiss, ClickBranch branch) {}

    /**
     * SENDS refuses bare swings, MISS limits them to one outside creative, SILENT adds no refusal
     * of its own.
     */
    public enum ClickBranch {
        SENDS,
        SILENT,
        MISS
    }

    /**
     * Read by startCaller to decide whether the held key or a click could have sent a block start.
     */
    public record BreakStart(int delay, boolean reported, boolean clickable, boolean air) {}

    public enum TailSwing {
        CONTINUES,
        CLICK,
        EITHER
    }
    public record UseEntity(int id, InteractionHand hand, Vec3 location, boolean secondary) implements Action {}
    public record Stab(int x, int y, int z, int face, int sequence) implements Action {}

    public record PickBlock(int x, int y, int z) implements Action {}
    public record PickEntity(int id) implements Action {}
    public record OpenInventory() implements Action {}
    /**
     * A null id means no entity, accepted only when the client reports empty spectator attacks.
     */
    public record Spectate(Integer id) implements Action {}
    public record MenuTeleport(UUID target) implements Action {}
    /**
     * swingsBefore is the swing count before this send and is used as the swing index for endSwing
     * and the slot report.
     */
    public record KeybindSend(Action action, int swingsBefore, boolean switching, boolean menuActionLoop) {}

    /**
     * Tells nextSend what the hand loop does at each stage.
     */
    public interface HandLoop {
        Step at(UseStage stage);
    }

    /**
     * SENDS expects that stage's send, CONTINUES skips the stage and RETURNS ends the loop.
     */
    public enum Step {
        SENDS,
        CONTINUES,
        RETURNS
    }

    // Ordered as handleKeybinds runs its loops.
    public enum KeybindLoop {
        /**
         * compareTo on this order drives advanceLoop, loopOf and useLoop, so reordering constants
         * changes which sends are accepted.
         */
        HOTBAR, INVENTORY, SWAP, DROP, RELEASE, CLICKS, USES, PICKS, MENU_ACTION, HELD_USE, CONTINUE
    }

    public enum Digging {
        START,
        STOP,
        ABORT
    }

    /**
     * Holds one tick's keybind state; equality takes part in Interaction's equality.
     */
    @EqualsAndHashCode
    public static final class Keybinds implements Cloneable {

        public boolean usingItem;
        public boolean released;

        public boolean picked;
        public boolean heldUse;
        /**
         * Starts at RETURNED so the first use of a tick is checked as the start of startUseItem.
         */
        public UseStage useStage = UseStage.RETURNED;
        /**
         * Filled by swings: swings before the first use, those with no crosshair target, and those
         * from the block start on.
         */
        public int attackSwings, missSwings, breakSwings;

        public boolean attackClick;
        public boolean lateSwing;

        // Unpaired swings before the first use
        public int bareClicks;
        // The last bare swing ends the tick and is not counted as a click
        public boolean tailSwing;
        public Click click;

        /**
         * Null unless set; startCaller is only reached when it is non-null.
         */
        public BreakStart breakStart;

        /**
         * Set by swings when the block start swing is the last send's swing.
         */
        public boolean startLast;

        /**
         * Set when continueAttack's send is a START dig; it exempts the start from startCaller.
         */
        public boolean heldStart;

        /**
         * Swing index of the last slot report, -1 when none.
         */
        public int slotReport = -1;
        /**
         * Swing index of the send that took up the report, -1 until one does.
         */
        public int slotReportSend = -1;
        public boolean slotReportSwing;

        public boolean startReportedSlot;

        public KeybindLoop loop = KeybindLoop.HOTBAR;

        // Swings from this index on come after continueAttack's last send; -1 until then.
        public int endSwing = -1;

        /**
         * A shallow clone is enough since every field is a primitive, an enum or a record of such
         * values.
         */
        Keybinds copy() {
            try {
                return (Keybinds) super.clone();
            } catch (CloneNotSupportedException impossible) {
                throw new AssertionError(impossible);
            }
        }
    }
}
