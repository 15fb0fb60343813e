/*
 * Tracks blocks the client changed locally until the server acknowledges the sequence number under
 * which they changed. The begin method numbers each batch, and changed records the block's
 * original state and the body's position at the first change. For a pending block, server stores
 * the authoritative update instead of applying it. The acknowledge method applies the stored state
 * for entries at or below the acknowledged number and may move the body back.
 */
package ac.epsilon.world;

import ac.epsilon.player.State;
import ac.epsilon.sim.Body;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class Predictions {
    private final Pending pending;
    private int sequence;
    /**
     * Holds the sequence at the last teleport; starting at -1 lets acknowledgements of zero or
     * above move the body before any teleport.
     */
    private int lastTeleport = -1;

    public Predictions() {
        this.pending = new Pending();
    }

    private Predictions(final Predictions source) {
        this.pending = source.pending.clone();
        this.sequence = source.sequence;
        this.lastTeleport = source.lastTeleport;
    }

    public int begin() {
        return ++sequence;
    }

    public boolean begin(final int reported) {
        return begin() == reported;
    }

    public void changed(final int x, final int y, final int z, final int old, final Body body) {
        final long key = World.position(x, y, z);
        final Known previous = pending.get(key);
        // Only the first change keeps the old state and position; later changes to the same block
        // just move its sequence forward, so the entry waits for the newest acknowledgement.
        pending.put(key, previous == null
                        ? new Known(sequence, old, body.x, body.y, body.z)
                        : previous.sequence(sequence));
    }

    public void server(final State state, final World.Block block) {
        final long key = World.position(block.x(), block.y(), block.z());
        final Known previous = pending.get(key);
        // With no pending prediction at this position, the server's block is applied at once.
        if (previous == null) {
            state.worldRules.block(state, block);
        } else {
            pending.put(key, previous.state(block.state()));
        }
    }

    public void teleported() {
        lastTeleport = sequence;
    }

    public void acknowledge(final State state, final int acknowledged) {
        final ObjectIterator<Long2ObjectMap.Entry<Known>> entries = pending.long2ObjectEntrySet().iterator();
        while (entries.hasNext()) {
            final Long2ObjectMap.Entry<Known> entry = entries.next();
            final Known known = entry.getValue();
            // Entries newer than the acknowledgement stay pending for a later call.
            if (known.sequence() > acknowledged) continue;

            // The key's top 26 bits hold x, the next 26 hold z and the low 12 hold y; the
            // arithmetic shifts below sign-extend each one.
            final long key = entry.getLongKey();
            entries.remove();
            // unpack the block position packed into the key
            final int x = (int) (key >> 38);
            final int y = (int) (key << 52 >> 52);
            final int z = (int) (key << 26 >> 38);
            // A block that already matches the stored state needs nothing done.
            if (state.world.state(x, y, z) == known.state()) continue;

            state.worldRules.block(state, new World.Block(x, y, z, known.state()));
            // The body is snapped back to the recorded position only if no teleport happened at or
            // after the acknowledged sequence and worldRules reports a collision with the restored
            // block; entities are then told the new position.
            if (lastTeleport < acknowledged
                    && state.worldRules.collides(state, new World.Block(x, y, z, known.state()))) {
                state.body.snap(known.x(), known.y(), known.z());
                state.entities.localMoved(state.body.x, state.body.y, state.body.z);
            }
        }
    }

    public Predictions copy() {
        return new Predictions(this);
    }

    private record Known(int sequence, int state, double x, double y, double z) {
        Known sequence(final int next) {
            return new Known(next, state, x, y, z);
        }

        Known state(final int next) {
            return new Known(sequence, next, x, y, z);
        }
    }

    private static final class Pending extends Long2ObjectOpenHashMap<Known> {
        private static final long serialVersionUID = 1L;

        @Override
        public Pending clone() {
            return (Pending) super.clone();
        }

        @Override
        public boolean equals(final Object other) {
            // Compares the backing arrays and the null-key flag directly rather than entry by
            // entry.
            return other instanceof Pending p
                    && containsNullKey == p.containsNullKey
                    && Arrays.equals(key, p.key)
                    && Arrays.equals(value, p.value);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * Arrays.hashCode(key) + Arrays.hashCode(value)) + Boolean.hashCode(containsNullKey);
        }
    }
}
