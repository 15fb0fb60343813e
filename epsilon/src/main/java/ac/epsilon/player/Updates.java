/*
 * Records server-sent changes in numbered batches and works out from the client's pong count which
 * batches it has provably received. An open bundle, or failing that an open packet, collects every
 * change passed to packet() until it closes; a change arriving with neither open becomes a
 * complete batch of its own. Each batch stores the ping counts at its open and close. confirm()
 * moves confirmed past a batch once pongs exceed the first count and reach the second.
 */
package ac.epsilon.player;

import ac.epsilon.entity.Entities;
import ac.epsilon.inventory.Inventory;
import ac.epsilon.session.Motion;
import ac.epsilon.world.World;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Ordered batches of server-sent changes, confirmed by the client's pongs. */
public final class Updates {
    /**
     * Closed set of change kinds a batch can carry, so callers can switch over them exhaustively.
     */
    public sealed interface Change permits Pose, Sleeping, AttributeUpdate, Flags, NoGravity, Abilities,
            GameModeChange, Velocity, Knockback, Teleport, InventoryUpdate, WorldUpdate, InteractionUpdate, Respawn,
            UsingItem, EntityUpdate, EntityPacket, LookWritten, CombatKill, AdvancementTree, ChunksLoading,
            SignEditorOpened {}
    public record LookWritten() implements Change {}
    /**
     * Copies both lists so the record stays immutable; List.copyOf also rejects null elements.
     */
    public record EntityPacket(int id, List<Change> local, List<Change> remote) implements Change {
        public EntityPacket {
            local = List.copyOf(local);
            remote = List.copyOf(remote);
        }
    }
    public record EntityUpdate(Entities.Update update) implements Change {}
    public record UsingItem(byte flags) implements Change {}
    public record Pose(EntityPose pose) implements Change {}
    public record Sleeping(boolean value) implements Change {}
    public record AttributeUpdate(Attributes.Snapshot snapshot) implements Change {}
    public record Flags(byte value) implements Change {}
    public record NoGravity(boolean value) implements Change {}
    public record Abilities(boolean flying, boolean mayFly, float flyingSpeed, boolean infiniteMaterials,
            boolean invulnerable) implements Change {}
    public record GameModeChange(GameMode mode) implements Change {}
    public record Velocity(double x, double y, double z) implements Change {}
    public record Knockback(double x, double y, double z) implements Change {}
    public record Teleport(Motion.Spot spot) implements Change {}
    public record InventoryUpdate(Inventory.Update update) implements Change {}
    public record WorldUpdate(World.Update update) implements Change {}
    public record InteractionUpdate(Interaction.Update update) implements Change {}
    public record Respawn(GameMode mode, boolean keepEntityData, boolean keepAttributes) implements Change {}
    public record CombatKill() implements Change {}
    public record SignEditorOpened(int x, int y, int z, boolean front) implements Change {}
    public record ChunksLoading() implements Change {}
    public record AdvancementTree(boolean reset, Set<String> removed, Set<String> roots) implements Change {
        public AdvancementTree {
            removed = Set.copyOf(removed);
            roots = Set.copyOf(roots);
        }
    }

    /** A group of changes sent together, bracketed by the ping counts before and after it. */
    public static final class Batch {
        private final int sequence;
        private final int pingsBefore;
        private int pingsAfter;
        private boolean complete;
        private final List<Change> changes = new ArrayList<>();
        /**
         * Parallel to changes: entry i is the ping count given with change i, read back through
         * pingsAt(i).
         */
        private final List<Integer> receiptPings = new ArrayList<>();

        private Batch(int sequence, int pingsBefore) {
            this.sequence = sequence;
            this.pingsBefore = pingsBefore;
        }

        /**
         * A complete batch is never appended to again, so it can be shared. An open bundle or
         * packet may still grow, so a copy freezes its current contents.
         */
        private Batch snapshot() {
            if (complete) return this;
            var copy = new Batch(sequence, pingsBefore);
            copy.pingsAfter = pingsAfter;
            copy.changes.addAll(changes);
            copy.receiptPings.addAll(receiptPings);
            return copy;
        }
        public int sequence() { return sequence; }
        public List<Change> changes() { return List.copyOf(changes); }
        public int pingsAt(int index) { return receiptPings.get(index); }
        public boolean complete() { return complete; }
        /**
         * Receipt can be accepted only after the batch closed and the pong count has reached the
         * ping count recorded at its end.
         */
        public boolean allowsReceipt(int pongs) { return complete && pongs >= pingsAfter; }
        /**
         * True once pongs exceed the ping count recorded when the batch opened; with pingsBefore
         * 10, pongs 11 qualifies.
         */
        private boolean requiresReceipt(int pongs) { return pongs > pingsBefore; }
    }
    private final List<Batch> batches = new ArrayList<>();
    /**
     * The bundle or packet now collecting changes, null when none is open; an open bundle takes
     * precedence.
     */
    private Batch bundle, packet;
    /**
     * sent is the last sequence handed out; confirmed is the highest sequence accepted by
     * confirm().
     */
    private int sent, confirmed;

    /**
     * The bundle is listed at once while still incomplete, so mayCloseMenuAfter stops at it until
     * endBundle closes it.
     */
    public void beginBundle(int pings) { bundle = new Batch(++sent, pings); batches.add(bundle); }
    /**
     * Must follow beginBundle; with no open bundle this dereferences null.
     */
    public void endBundle(int pings) { bundle.pingsAfter = pings; bundle.complete = true; bundle = null; }
    public void packet(List<Change> changes, int pings) {
        // Empty lists are dropped so they never use a sequence number; all changes in one call
        // share one receipt ping count.
        if (changes.isEmpty()) return;
        var current = bundle != null ? bundle : packet;
        if (current != null) {
            current.changes.addAll(changes);
            current.receiptPings.addAll(Collections.nCopies(changes.size(), pings));
        } else {
            // Opens and closes at the same ping count, so one pong past it both requires and
            // allows its receipt.
            var single = new Batch(++sent, pings);
            single.changes.addAll(changes);
            single.receiptPings.addAll(Collections.nCopies(changes.size(), pings));
            single.pingsAfter = pings;
            single.complete = true;
            batches.add(single);
        }
    }
    /**
     * Ignored inside a bundle so the changes join the bundle; sent + 1 is only reserved here, and
     * sent advances at endPacket.
     */
    public void beginPacket(int pings) { if (bundle == null) packet = new Batch(sent + 1, pings); }
    public void endPacket(int pings) {
        if (packet == null) return;
        // A packet that collected nothing is dropped without using its reserved sequence, so the
        // next batch takes that number.
        if (!packet.changes.isEmpty()) {
            ++sent;
            packet.pingsAfter = pings;
            packet.complete = true;
            batches.add(packet);
        }
        packet = null;
    }
    public List<Batch> batches() { return List.copyOf(batches); }
    public int confirmed() { return confirmed; }

    public record Snapshot(int confirmed, List<Batch> batches) {
        public Snapshot { batches = batches.stream().map(Batch::snapshot).toList(); }
        public int required(int pongs) { return Updates.required(batches, confirmed, pongs); }
        public int lastComplete() { return Updates.lastComplete(batches, confirmed); }
        public boolean mayCloseMenuAfter(int sequence) { return Updates.mayCloseMenuAfter(batches, sequence); }
    }
    public Snapshot snapshot() { return new Snapshot(confirmed, batches); }
    public boolean mayCloseMenuAfter(int sequence) { return mayCloseMenuAfter(batches, sequence); }
    private static boolean mayCloseMenuAfter(List<Batch> batches, int sequence) {
        for (var batch : batches) {
            // Only batches after the given sequence count, and the scan stops at the first one
            // still open.
            if (batch.sequence <= sequence) continue;
            if (!batch.complete) break;
            for (var change : batch.changes) {
                if (change instanceof InventoryUpdate update && update.update() instanceof Inventory.Respawn) return true;
            }
        }
        return false;
    }
    public int lastComplete() { return lastComplete(batches, confirmed); }
    private static int lastComplete(List<Batch> batches, int confirmed) {
        // Starting from confirmed keeps the result from falling below it after retire removed
        // confirmed batches.
        int sequence = confirmed;
        for (var batch : batches) if (batch.complete()) sequence = Math.max(sequence, batch.sequence());
        return sequence;
    }
    public int required(int pongs) { return required(batches, confirmed, pongs); }
    private static int required(List<Batch> batches, int confirmed, int pongs) {
        // Takes the last listed batch opened before pongs; with batches 3 and 4 opened at ping
        // counts 10 and 12, pongs 11 gives 3, pongs 13 gives 4, and pongs 10 gives confirmed.
        int required = confirmed;
        for (var batch : batches) if (batch.requiresReceipt(pongs)) required = batch.sequence;
        return required;
    }
    /** Confirms every batch whose receipt the pongs prove, applying its attribute updates. */
    public void confirm(int pongs, Attributes attributes) {
        for (var batch : batches) {
            // A batch opened at ping 10 and closed at ping 12 is skipped at pongs 11 and confirmed
            // at pongs 12, its attribute snapshots applied in list order first.
            if (batch.sequence > confirmed && batch.requiresReceipt(pongs) && batch.allowsReceipt(pongs)) {
                for (var change : batch.changes)
                    if (change instanceof AttributeUpdate update) attributes.apply(update.snapshot);
                confirmed = batch.sequence;
            }
        }
    }
    public void retire(int consumed) {
        // Removes only complete batches that are both confirmed and no later than consumed.
        batches.removeIf(batch -> batch.complete && batch.sequence <= Math.min(consumed, confirmed));
    }
}
