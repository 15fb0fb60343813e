/*
 * Maintains the set of entity ids to tick: players always, other entities only while the chunk
 * holding their section is active. startChunk and stopChunk add or drop every non-player listed in
 * that chunk, while added, moved and removed keep sections and membership in step. Chunks,
 * sections and members are all copy-on-write, so copy is cheap and each side clones a structure on
 * its first write. order caches members as a list and is rebuilt after any change.
 */
package ac.epsilon.entity;

import ac.epsilon.world.World;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.LinkedHashSet;
import java.util.List;

public final class EntityTicking implements World.ChunkChanges {
    /**
     * Shared by every new instance, which is why chunksShared starts true: the first startChunk
     * copies it instead of altering the static set.
     */
    private static final Chunks EMPTY_CHUNKS = new Chunks();
    private Chunks chunks = EMPTY_CHUNKS;
    private boolean chunksShared = true;
    private EntitySections nonPlayers = new EntitySections();
    private LinkedHashSet<Integer> members = new LinkedHashSet<>();
    private boolean membersShared;
    private List<Integer> order = List.of();

    public EntityTicking copy() {
        var copy = new EntityTicking();
        copy.chunks = chunks;
        copy.chunksShared = true;
        chunksShared = true;
        copy.nonPlayers = nonPlayers.copy();
        copy.members = members;
        copy.membersShared = true;
        membersShared = true;
        copy.order = order;
        return copy;
    }

    public List<Integer> order() {
        // Equality and hashing use this list, so membership order, not only content, distinguishes
        // two states.
        if (order == null) order = List.copyOf(members);
        return order;
    }

    public boolean contains(int id) {
        return members.contains(id);
    }

    public void added(int id, boolean player, double x, double y, double z) {
        // Players are never entered in nonPlayers, so moved ignores them because their previous
        // section is null.
        if (player) {
            add(id);
        } else {
            nonPlayers.add(id, x, y, z);
            if (chunks.contains(chunk(nonPlayers.section(id)))) add(id);
        }
    }

    public void removed(int id) {
        nonPlayers.remove(id);
        remove(id);
    }

    public void moved(int id, long section) {
        var previous = nonPlayers.section(id);
        if (previous == null || previous == section) return;
        boolean was = chunks.contains(chunk(previous));
        boolean now = chunks.contains(chunk(section));
        nonPlayers.move(id, section);
        // Only crossing the active-chunk boundary changes membership; a move within or between
        // active chunks keeps the id at its place in the order.
        if (was && !now) remove(id);
        else if (!was && now) add(id);
    }

    @Override
    public void startChunk(int x, int z) {
        long chunk = chunk(x, z);
        if (chunks.contains(chunk)) return;
        mutableChunks().add(chunk);
        // Entities join in inChunk's section order, after all existing members.
        for (int id : nonPlayers.inChunk(x, z)) add(id);
    }

    @Override
    public void stopChunk(int x, int z) {
        long chunk = chunk(x, z);
        if (!chunks.contains(chunk)) return;
        mutableChunks().remove(chunk);
        for (int id : nonPlayers.inChunk(x, z)) remove(id);
    }

    private void add(int id) {
        if (!members.contains(id)) writableMembers().add(id);
    }

    private void remove(int id) {
        if (members.contains(id)) writableMembers().remove(id);
    }

    private LinkedHashSet<Integer> writableMembers() {
        if (membersShared) {
            members = new LinkedHashSet<>(members);
            membersShared = false;
        }
        order = null;
        return members;
    }

    private Chunks mutableChunks() {
        if (chunksShared) {
            chunks = chunks.copy();
            chunksShared = false;
        }
        return chunks;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EntityTicking that
                && chunks.equals(that.chunks)
                && nonPlayers.equals(that.nonPlayers)
                && order().equals(that.order());
    }

    @Override
    public int hashCode() {
        return (31 * chunks.hashCode() + nonPlayers.hashCode()) * 31 + order().hashCode();
    }

    private static long chunk(int x, int z) {
        // x fills the low 32 bits and z the high 32; masking x keeps a negative x from
        // sign-extending over z.
        return (x & 0xffff_ffffL) | ((long) z << 32);
    }

    private static long chunk(long section) {
        // Arithmetic shifts sign-extend the 22-bit x and z fields, so a section at x -1 yields
        // chunk x -1 again.
        return chunk((int) (section >> 42), (int) (section << 22 >> 42));
    }

    private static final class Chunks {
        private final LongOpenHashSet values;
        /**
         * Running sum of Long.hashCode over the keys, updated only when add or remove actually
         * change the set, so equal sets give equal hashes.
         */
        private int hash;

        private Chunks() {
            this(new LongOpenHashSet(), 0);
        }

        private Chunks(LongOpenHashSet values, int hash) {
            this.values = values;
            this.hash = hash;
        }

        private Chunks copy() {
            return new Chunks(values.clone(), hash);
        }

        private boolean contains(long key) {
            return values.contains(key);
        }

        private void add(long key) {
            if (values.add(key)) hash += Long.hashCode(key);
        }

        private void remove(long key) {
            if (values.remove(key)) hash -= Long.hashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || other instanceof Chunks chunks && values.equals(chunks.values);
        }
    }
}
