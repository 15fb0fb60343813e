/*
 * Stores a fixed-length sequence of World.Column references in pages of 64 slots, so a run of 64
 * empty slots costs one null page reference. The get method reads a slot, and with returns a new
 * instance that clones only the page array and the one page it changes. Every other page stays
 * shared with the original. Each non-null page counts its filled slots, which lets with drop a
 * page once its last column is removed.
 */
package ac.epsilon.world;

import java.util.Arrays;
import java.util.Objects;

import lombok.EqualsAndHashCode;

/**
 * Immutable sparse column array split into pages of {@code PAGE_SIZE} entries;
 * pages without any column are left null.
 */
@EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
final class ChunkColumns {
    private static final int PAGE_BITS = 6;
    private static final int PAGE_SIZE = 1 << PAGE_BITS;
    private static final int PAGE_MASK = PAGE_SIZE - 1;

    private final int size;
    private final Page[] pages;

    ChunkColumns(final int size) {
        if (size < 0) {
            throw new NegativeArraySizeException(Integer.toString(size));
        }
        this.size = size;
        // The page count rounds up in long arithmetic, so a size near Integer.MAX_VALUE does not
        // overflow; a size of 65 gives (65 + 63) >>> 6 = 2 pages.
        this.pages = new Page[(int) (size + (PAGE_SIZE - 1L) >>> PAGE_BITS)];
    }

    ChunkColumns(final World.Column[] entries) {
        this(entries.length);
        for (int start = 0; start < size; start += PAGE_SIZE) {
            final int end = Math.min(start + PAGE_SIZE, size);
            int occupied = 0;
            for (int i = start; i < end; i++) {
                if (entries[i] != null) occupied++;
            }
            if (occupied != 0) {
                // Each page gets a full 64-slot array; for a short last page, copyOfRange fills
                // the slots past size with null.
                pages[start >>> PAGE_BITS] = new Page(Arrays.copyOfRange(entries, start, start + PAGE_SIZE), occupied);
            }
        }
    }

    private ChunkColumns(final int size, final Page[] pages) {
        this.size = size;
        this.pages = pages;
    }

    int size() {
        return this.size;
    }

    World.Column get(final int index) {
        Objects.checkIndex(index, size);

        final Page page = pages[index >>> PAGE_BITS];
        return page == null ? null : page.entries[index & PAGE_MASK];
    }

    ChunkColumns with(final int index, final World.Column column) {
        Objects.checkIndex(index, size);

        final int pageIndex = index >>> PAGE_BITS;
        final int offset = index & PAGE_MASK;
        final Page previous = pages[pageIndex];
        final World.Column old = previous == null ? null : previous.entries[offset];
        // Setting the value a slot already holds, including null over an empty slot, returns this
        // unchanged.
        if (old == column) return this;

        final Page[] next = pages.clone();
        // A slot going from null to a column adds one to the page's count, a column going to null
        // subtracts one, and a replacement leaves the count as it is.
        final int occupied = (previous == null ? 0 : previous.occupied) + (column == null ? 0 : 1) - (old == null ? 0 : 1);
        if (occupied == 0) {
            next[pageIndex] = null;
        } else {
            final World.Column[] entries = previous == null ? new World.Column[PAGE_SIZE] : previous.entries.clone();
            entries[offset] = column;
            next[pageIndex] = new Page(entries, occupied);
        }

        return new ChunkColumns(size, next);
    }

    @EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
    private static final class Page {
        private final World.Column[] entries;
        /**
         * The count is left out of equality and hashing, which depend only on the slot contents.
         */
        @EqualsAndHashCode.Exclude
        private final int occupied;

        private Page(final World.Column[] entries, final int occupied) {
            this.entries = entries;
            this.occupied = occupied;
        }
    }
}
