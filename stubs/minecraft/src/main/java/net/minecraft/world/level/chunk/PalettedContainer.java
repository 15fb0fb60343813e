/* Stands in for Minecraft (not its code): a 3D grid of values stored as palette indices. */
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;

/**
 * Cells (x fastest, then z, then y) holding palette indices. The palette grows from a single
 * value to a listed palette to the global palette as values are added. Network form: the bits per
 * entry byte, the palette (a global id, a counted id list, or nothing), then the longs of the
 * storage with no length prefix (the length follows from the bits).
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final Strategy<T> strategy;
    private volatile Data<T> data;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this(strategy, new Data<>(new ZeroBitStorage(strategy.entryCount()), strategy.createPalette(0, value)));
    }

    private PalettedContainer(Strategy<T> strategy, Data<T> data) {
        this.strategy = strategy;
        this.data = data;
    }

    public T get(int x, int y, int z) {
        return get(strategy.getIndex(x, y, z));
    }

    public T get(int index) {
        Data<T> current = data;
        return current.palette.valueFor(current.storage.get(index));
    }

    /**
     * Minecraft holds its threading lock around this; this stub does not.
     */
    public T getAndSet(int x, int y, int z, T value) {
        int index = strategy.getIndex(x, y, z);
        int id = idFor(value);
        Data<T> current = data;
        return current.palette.valueFor(current.storage.getAndSet(index, id));
    }

    public void set(int x, int y, int z, T value) {
        getAndSet(x, y, z, value);
    }

    private int idFor(T value) {
        int id = data.palette.idFor(value);
        if (id >= 0) return id;
        grow();
        return idFor(value);
    }

    /** Moves to the next wider palette, keeping every cell's value. */
    private void grow() {
        Data<T> old = data;
        int bits = strategy.storageBits(old.storage.getBits() + 1);
        Palette<T> palette = strategy.createPalette(bits, null);
        BitStorage storage = new SimpleBitStorage(bits, strategy.entryCount());
        for (int i = 0; i < strategy.entryCount(); i++) storage.set(i, palette.idFor(old.palette.valueFor(old.storage.get(i))));
        data = new Data<>(storage, palette);
    }

    public void getAll(Consumer<T> consumer) {
        Data<T> current = data;
        for (int i = 0; i < strategy.entryCount(); i++) consumer.accept(current.palette.valueFor(current.storage.get(i)));
    }

    public boolean maybeHas(Predicate<T> predicate) {
        Palette<T> palette = data.palette;
        for (int i = 0; i < palette.getSize(); i++) {
            if (predicate.test(palette.valueFor(i))) return true;
        }
        return false;
    }

    public void read(FriendlyByteBuf buffer) {
        int sent = buffer.readUnsignedByte();
        int bits = strategy.storageBits(sent);
        Palette<T> palette = strategy.createPalette(bits, null);
        palette.read(buffer);
        BitStorage storage;
        if (bits == 0) {
            storage = new ZeroBitStorage(strategy.entryCount());
        } else {
            long[] longs = new long[SimpleBitStorage.longsFor(bits, strategy.entryCount())];
            for (int i = 0; i < longs.length; i++) longs[i] = buffer.readLong();
            storage = new SimpleBitStorage(bits, strategy.entryCount(), longs);
        }
        data = new Data<>(storage, palette);
    }

    public void write(FriendlyByteBuf buffer) {
        Data<T> current = data;
        buffer.writeByte(current.storage.getBits());
        current.palette.write(buffer);
        for (long value : current.storage.getRaw()) buffer.writeLong(value);
    }

    public int getSerializedSize() {
        Data<T> current = data;
        return 1 + current.palette.getSerializedSize() + current.storage.getRaw().length * 8;
    }

    public PalettedContainer<T> copy() {
        Data<T> current = data;
        return new PalettedContainer<>(strategy, new Data<>(current.storage.copy(), current.palette.copy()));
    }

    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(data.palette.valueFor(0), strategy);
    }

    /** Storage and palette, replaced together. */
    private record Data<T>(BitStorage storage, Palette<T> palette) {
    }
}
