package ac.epsilon.world.client;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.MissingPaletteEntryException;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.SingleValuePalette;
import net.minecraft.world.level.chunk.Strategy;

/**
 * Client-only compact view of one container.
 *
 * <p>Every palette entry is mapped to its global ID once, and the private bit array is then read by reference.
 * Uniform containers are represented by a single entry and repeated longs are folded into the hash without being
 * decoded again.
 *
 * <p>The fields involved are private; they are read through private lookups.
 */
final class Cells {
    /**
     * Handles to private fields of the container and of its nested data holder; they are resolved
     * once, when the class is initialized.
     */
    private static final VarHandle DATA;
    private static final VarHandle STRATEGY;
    private static final VarHandle STORAGE;
    private static final VarHandle PALETTE;

    static {
        try {
            Field data = PalettedContainer.class.getDeclaredField("data");
            MethodHandles.Lookup container = MethodHandles.privateLookupIn(PalettedContainer.class,
                    MethodHandles.lookup());
            DATA = container.unreflectVarHandle(data);
            STRATEGY = container.findVarHandle(PalettedContainer.class, "strategy", Strategy.class);

            // The data holder type is private; look up its fields through a private lookup as well.
            MethodHandles.Lookup nested = MethodHandles.privateLookupIn(data.getType(), MethodHandles.lookup());
            STORAGE = nested.findVarHandle(data.getType(), "storage", BitStorage.class);
            PALETTE = nested.findVarHandle(data.getType(), "palette", Palette.class);
        } catch (ReflectiveOperationException error) {
            // A renamed or retyped field stops the class from loading, so the failure shows up on
            // first use rather than as a wrong read later.
            throw new ExceptionInInitializerError(error);
        }
    }

    private final BitStorage storage;

    /**
     * Global IDs for a paletted container; {@code null} for the direct global palette. For a uniform container this
     * has length 1, eliminating the repeated lookup for every cell query.
     */
    private final int[] palette;

    private final int hash;

    @SuppressWarnings("unchecked")
    <T> Cells(PalettedContainerRO<T> container) {
        // The data holder is read once and both storage and palette come from that same read, so
        // they always match each other.
        Object data = DATA.getVolatile(container);
        storage = (BitStorage) STORAGE.get(data);
        Palette<T> nested = (Palette<T>) PALETTE.get(data);
        Strategy<T> strategy = (Strategy<T>) STRATEGY.get(container);

        int[] ids = null;
        // With the direct global palette the stored index already is the global ID, so no table is
        // built.
        if (!(nested instanceof GlobalPalette)) {
            ids = new int[nested.getSize()];
            for (int i = 0; i < ids.length; i++) ids[i] = strategy.globalMap().getId(nested.valueFor(i));
        }
        // Zero bits means every cell shares palette entry 0; the hash is that of a one-element
        // list, 31 + id.
        if (storage.getBits() == 0) {
            // Fails if entry 0 is missing, the same way as a cell lookup would.
            nested.valueFor(0);
            this.palette = ids == null ? new int[]{0} : ids;
            this.hash = 31 + this.palette[0];
            return;
        }

        int first = 0;
        int rollingHash = 1;
        boolean uniform = true;
        int bits = storage.getBits();
        // For example, 5 bits gives 12 entries per long and a mask of 0x1F; the top 4 bits of each
        // long are not used.
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1L;

        int ordinal = 0;
        long previous = 0L;
        int count = 0;
        int longHash = 0;
        int longScale = 1;
        for (long longValue : storage.getRaw()) {
            // The last long may hold fewer entries than perLong; the cached contribution is reused
            // only when the count matches too.
            int entries = Math.min(perLong, storage.getSize() - ordinal);
            if (longValue == previous && entries == count) {
                // Same long as before: fold in its cached contribution, scaled by 31^count.
                rollingHash = longScale * rollingHash + longHash;
                ordinal += entries;
                continue;
            }

            previous = longValue;
            count = entries;
            longHash = 0;
            longScale = 1;
            for (int occurrence = 0; occurrence < entries; occurrence++) {
                int indexed = (int) (longValue & mask);
                int value;
                if (ids == null) {
                    nested.valueFor(indexed); // Validates the entry against the global palette.
                    value = indexed;
                } else {
                    // An index past the palette is rejected the same way the game rejects a
                    // missing entry.
                    if (indexed >= ids.length) throw new MissingPaletteEntryException(indexed);
                    value = ids[indexed];
                }
                // Tracks whether every cell has the same value, so uniform data decoded from a
                // wider bit array still collapses to one entry.
                if (ordinal++ == 0) first = value;
                else if (value != first) uniform = false;
                // Per-long polynomial hash; together with the longScale scaling the result is the
                // list hash of all cell values in order.
                longHash = 31 * longHash + value;
                longScale *= 31;
                longValue >>= bits;
            }
            rollingHash = longScale * rollingHash + longHash;
        }
        this.palette = uniform ? new int[]{first} : ids;
        // Uniform containers hash as a one-element list, so they match the zero-bit case whatever
        // bit width they were stored with.
        this.hash = uniform ? 31 + first : rollingHash;
    }

    int get(int ordinal) {
        // A one-entry palette answers every cell without touching storage.
        if (palette != null && palette.length == 1) return palette[0];
        int indexed = storage.get(ordinal);
        return palette == null ? indexed : palette[indexed];
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The hash and the cell count must match first; containers with different sizes are never
        // equal.
        if (!(other instanceof Cells cells) || hash != cells.hash || storage.getSize() != cells.storage.getSize()) return false;
        // Fast path when the layouts match exactly; otherwise values are compared cell by cell, so
        // different encodings of the same cells are still equal.
        if (storage.getBits() == cells.storage.getBits() && Arrays.equals(palette, cells.palette)
                && Arrays.equals(storage.getRaw(), cells.storage.getRaw())) return true;
        for (int i = 0; i < storage.getSize(); i++) if (get(i) != cells.get(i)) return false;
        return true;
    }

    /**
     * Replaces single-value palette data with the data of a freshly recreated container, so the container no longer
     * shares it.
     */
    static void detachSharedPalette(PalettedContainerRO<?> container) {
        // Only single-value data is swapped; the recreated container supplies its own data holder.
        if (PALETTE.get(DATA.getVolatile(container)) instanceof SingleValuePalette)
            DATA.setVolatile(container, DATA.getVolatile(container.recreate()));
    }
}
