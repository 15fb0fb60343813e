/*
 * Keeps one client's view of the server's world and changes it only through apply, which switches
 * over the sealed Update records and tells an optional ChunkChanges listener when columns start or
 * stop being loaded. Chunk columns sit in a fixed square grid of slots around the declared center;
 * the slot index wraps, so each lookup checks the stored column's own position. The static read
 * methods turn raw packet bytes into Chunk, BlockEntity and Biomes updates. Each game tick calls
 * beginTick and then endTick, and copy makes a separate instance that shares the immutable
 * columns.
 */
package ac.epsilon.world;

import ac.epsilon.session.Profile;
import ac.epsilon.sim.Mth;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.netty.buffer.UnpooledByteBufAllocationHelper;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityTypes;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The world state the server has told this client about, built from the packets the client
 * receives.
 */
@EqualsAndHashCode
public final class World {

    /** Returned for positions whose column is not loaded. */
    public static final int UNLOADED = -1;

    /** Storage for the smallest radius, used until a dimension arrives. */
    private static final ChunkColumns EMPTY_COLUMNS = new ChunkColumns(storageSlots(storageRadius(0)));

    /** Loaded columns keyed by chunk position, bounded to the declared render distance. */
    private ChunkColumns columns = EMPTY_COLUMNS;
    /**
     * Lowest block Y of the current dimension; state and biome subtract it to find a section
     * index.
     */
    private int minY;
    /**
     * Count of 16-block sections, height >> 4, so a height of 384 gives 24 sections.
     */
    private int sections;
    /**
     * Storage radius in chunks, the grid side being radius * 2 + 1; it starts at storageRadius(0)
     * = 5, an 11 by 11 grid of 121 slots.
     */
    private int radius = storageRadius(0);
    /** Center of the server-declared loading region. */
    private int centerX;
    private int centerZ;

    /** The last dimension the server declared; null until one arrives. */
    private Dimension dimension;
    /**
     * Replaced by a new Border on each Dimension and advanced by endTick.
     */
    public Border border = new Border();
    /**
     * Receives gameTime from Time updates and is ticked by endTick.
     */
    public Clocks clocks = new Clocks();
    /**
     * Reset to 0 by Dimension, overwritten by Time and incremented by endTick.
     */
    public long gameTime;
    public Set<String> features = Set.of("minecraft:vanilla");
    /**
     * Kept within 0 to 1 by apply and reset to 0 by each Dimension; thunder follows the same
     * rules.
     */
    public float rain;
    public float thunder;
    public String difficulty = "normal";
    /**
     * No update in apply sets this; copy carries it over.
     */
    public boolean hardcore;
    /**
     * Stored as received, with no bounds; unlike Distance it does not resize the column storage.
     */
    public int simulationDistance = 3;

    /**
     * Applies a decoded server world change. Block, biome, acknowledgement and block entity
     * updates are rejected here; they are handled elsewhere.
     */
    public void apply(Update update) {
        // Passes ChunkChanges.NONE, so load and unload events are discarded.
        apply(update, ChunkChanges.NONE);
    }

    /**
     * Only the Distance, Chunk and Unload cases notify changes; the switch has to cover every
     * permitted Update type.
     */
    public void apply(Update update, ChunkChanges changes) {
        switch (update) {
            // A new dimension drops every stored column into fresh storage, with no stopChunk
            // calls, and resets the center, border, time, weather and ticking state.
            case Dimension dimension -> {
                dimension(dimension.minY(), dimension.height());
                this.dimension = dimension;
                // The radius has to be set before the storage is built, because storageSlots
                // depends on it: a view distance of 10 gives radius 13, a side of 27 and 729
                // slots.
                radius = storageRadius(dimension.viewDistance());
                columns = new ChunkColumns(storageSlots(radius));
                centerX = 0;
                centerZ = 0;
                border = new Border();
                gameTime = 0;
                // Back to 20 ticks per second, which is 50,000,000 nanoseconds per tick.
                tickRate = 20;
                nanosecondsPerTick = 50_000_000L;
                frozen = false;
                ticksToRun = 0;
                runsNormally = true;
                rain = 0;
                thunder = 0;
            }
            case Center center -> {
                centerX = center.x();
                centerZ = center.z();
            }
            case SimulationDistance distance -> simulationDistance = distance.chunks();
            case Distance distance -> distance(distance.chunks(), changes);
            case Chunk chunk -> receive(chunk, changes);
            case Unload unload -> unload(unload.x(), unload.z(), changes);
            case Block ignored -> throw new IllegalArgumentException("server blocks pass through pending client predictions");
            case Biomes ignored -> throw new IllegalArgumentException("biomes use the receiving client's palette codec");
            case Difficulty value -> difficulty = value.name();
            case Acknowledge ignored -> throw new IllegalArgumentException("block acknowledgements also affect the player");
            case BlockEntity ignored -> throw new IllegalArgumentException("block entity data is applied to the matching client type");
            // The border update is handed on whole; the Border applies it.
            case BorderUpdate value -> border.apply(value.update());
            case Time value -> {
                gameTime = value.gameTime();
                // gameTime is set first, so the clocks receive the same value this World holds.
                clocks.receive(gameTime, value.clocks());
            }
            case Ticking value -> {
                // Ticking state is ignored until a dimension arrives; the rate is at least one.
                if (dimension != null) {
                    // A rate below 1 is raised to 1, which keeps nanosecondsPerTick at no more
                    // than 1,000,000,000; a rate of 20 gives 50,000,000.
                    tickRate = Math.max(value.rate(), 1f);
                    nanosecondsPerTick = (long) (1.0e9 / tickRate);
                    frozen = value.frozen();
                }
            }
            case Steps steps -> {
                // Step counts that arrive before any dimension are dropped; beginTick uses up the
                // stored count one tick at a time.
                if (dimension != null) {
                    ticksToRun = steps.ticks();
                }
            }
            case Features value -> features = value.names();
            case Rain value -> rain = Mth.clamp(value.level(), 0, 1);
            case Thunder value -> thunder = Mth.clamp(value.level(), 0, 1);
        }
    }

    public int minY() {
        return minY;
    }

    public Dimension dimension() {
        return dimension;
    }

    /** Block height of the current dimension. */
    public int height() {
        // Section count back to blocks: 24 sections give 384.
        return sections << 4;
    }

    /**
     * Ticking state, reset by each Dimension, set by Ticking and Steps, and resolved once a tick
     * by beginTick.
     */
    private float tickRate = 20f;
    private long nanosecondsPerTick = 50_000_000L;
    private boolean frozen;
    private int ticksToRun;
    private boolean runsNormally = true;

    public float tickRate() {
        return tickRate;
    }

    public long nanosecondsPerTick() {
        return nanosecondsPerTick;
    }

    public boolean frozen() {
        return frozen;
    }

    public int ticksToRun() {
        return ticksToRun;
    }

    /** Whether the server ticks normally this game tick. */
    public boolean runsNormally() {
        return runsNormally;
    }

    /**
     * Resolves the server's ticking state for this game tick, so the clocks and the border run under
     * one rule and the simulation reads it the same way.
     */
    public void beginTick() {
        // The server runs when it is not frozen, or when it is frozen and steps remain. Frozen
        // with ticksToRun 2, the next two ticks run and the third does not.
        runsNormally = !frozen || ticksToRun > 0;
        // Steps are used up even when not frozen, so any count left over runs down during normal
        // ticking.
        if (ticksToRun > 0) {
            ticksToRun--;
        }
    }

    /** Advances the border and the clocks when the server ticks normally. */
    public void endTick() {
        // Reads the runsNormally value beginTick set, so the two must be called in that order. The
        // pre-increment hands the clocks the new game time.
        if (dimension != null && runsNormally) {
            border.tick();
            clocks.tick(++gameTime);
        }
    }

    private void dimension(int minY, int height) {
        this.minY = minY;
        sections = height >> 4;
    }

    /**
     * A block state, or UNLOADED when the column is missing; Y outside the dimension gives 0 from
     * Column.state. The shift is a floor division, so block x -1 lies in chunk -1.
     */
    public int state(int x, int y, int z) {
        Column column = column(x >> 4, z >> 4);
        if (column == null) {
            return UNLOADED;
        }
        return column.state(x, y, z, minY);
    }

    /** Whether the column holding these block coordinates is loaded, regardless of Y. */
    public boolean loaded(int blockX, int blockZ) {
        return column(blockX >> 4, blockZ >> 4) != null;
    }

    /** The retained biome, with Y clamped; X and Z still require a loaded column. */
    public int biome(int quartX, int quartY, int quartZ) {
        // Quart coordinates count 4-block cells, so shifting by two finds the chunk.
        Column column = column(quartX >> 2, quartZ >> 2);
        if (column == null) {
            return UNLOADED;
        }
        // Y is clamped to the dimension's quart range. With minY -64 and height 384 that range is
        // -16 to 79.
        int y = Math.clamp(quartY, minY >> 2, (minY + height() - 1) >> 2);
        // Converts the clamped quart Y to a section index: -16 gives (-64 + 64) >> 4 = 0, and 79
        // gives (316 + 64) >> 4 = 23.
        Section section = column.sections().get(((y << 2) - minY) >> 4);
        // The & 3 masks give a position from 0 to 3 inside the section, negative coordinates
        // included.
        return section.biome(quartX & 3, y & 3, quartZ & 3);
    }

    /**
     * Unloads with no listener, so no stopChunk is reported.
     */
    public void unload(int chunkX, int chunkZ) {
        unload(chunkX, chunkZ, ChunkChanges.NONE);
    }

    private void unload(int chunkX, int chunkZ, ChunkChanges changes) {
        // Only a column stored at exactly this position is removed. An absent chunk, or a
        // different chunk sharing the slot, is left alone and nothing is reported.
        if (column(chunkX, chunkZ) == null) {
            return;
        }
        put(chunkX, chunkZ, null);
        changes.stopChunk(chunkX, chunkZ);
    }

    /** Replaces a column that is already loaded; does nothing otherwise. */
    public void replace(Column column) {
        // The swap happens only when this exact position is loaded, and it reports no chunk
        // changes.
        if (column(column.x(), column.z()) != null) {
            put(column.x(), column.z(), column);
        }
    }

    private void receive(Chunk chunk, ChunkChanges changes) {
        // Chunks outside the storage radius around the current center are dropped without a
        // startChunk.
        if (!inRange(chunk.x(), chunk.z())) {
            return;
        }
        Column incoming = chunk.column();
        // Whatever holds the slot, which may be another chunk whose coordinates differ by a
        // multiple of the grid side, such as chunks 0 and 11 on an 11-wide grid.
        Column displaced = columns.get(index(chunk.x(), chunk.z()));
        // Non-null only when this same chunk is already loaded; then displaced is that same
        // column.
        Column previous = column(chunk.x(), chunk.z());
        if (previous != null) {
            // Heightmaps the new chunk does not carry are kept from the previous column.
            Map<Integer, Heightmap> heights = new HashMap<>(previous.heights());
            // Types sent in the new chunk replace the old entries; all other types keep their old
            // heightmap.
            heights.putAll(incoming.heights());
            incoming = new Column(incoming.x(), incoming.z(), incoming.sections(),
                    heights, incoming.blockEntities());
        }
        put(chunk.x(), chunk.z(), incoming);
        // Overwriting a different chunk's column ends that chunk, so it is reported stopped before
        // the new one starts.
        if (previous == null && displaced != null) {
            changes.stopChunk(displaced.x(), displaced.z());
        }
        // Reported even when the chunk was already loaded and is only being resent.
        changes.startChunk(chunk.x(), chunk.z());
    }

    /**
     * Parses a chunk packet from the bytes the client received. When the server and client
     * protocols differ, the sections are read in the 1.18 chunk format and converted.
     */
    public static Chunk readChunk(byte[] payload, Profile profile, int height, WorldRules rules) {
        // The caller passes the dimension height, and zero sections means no dimension yet. The
        // layout read is the packet id, chunk X and Z, the heightmaps as a count of type and
        // long-array pairs, the section bytes, then the block entities.
        ServerVersion server = profile.serverPackets();
        int sections = height >> 4;
        if (sections == 0) {
            throw new IllegalArgumentException("chunk before dimension");
        }
        Object buf = UnpooledByteBufAllocationHelper.copiedBuffer(payload);
        try {
            PacketWrapper<?> packet = PacketWrapper.createUniversalPacketWrapper(buf, server);
            packet.readVarInt(); // packet id
            int chunkX = packet.readInt();
            int chunkZ = packet.readInt();

            Map<Integer, Heightmap> heightmaps = new HashMap<>();
            int heightmapCount = packet.readVarInt();
            for (int i = 0; i < heightmapCount; i++) {
                int type = packet.readVarInt();
                heightmaps.put(type, new Heightmap(packet.readLongArray()));
            }

            byte[] data = packet.readByteArray();
            // When both sides use the same protocol, rules parses the section bytes directly;
            // otherwise they are parsed as 1.18 sections and converted.
            List<Section> column = server.getProtocolVersion() == profile.client().protocol()
                    ? rules.sections(data, sections)
                    : legacySections(data, sections, profile, rules);
            Map<Long, BlockData> entities = new HashMap<>();
            int count = packet.readVarInt();
            for (int i = 0; i < count; i++) {
                // The high nibble holds X and the low nibble Z inside the chunk: 0x3A is local x
                // 3, z 10.
                int packedXZ = packet.readUnsignedByte();
                // Signed: a dimension may declare a minimum Y below zero.
                int y = packet.readShort();
                String type = BlockEntityTypes.getById(server.toClientVersion(),
                        packet.readVarInt()).getName().toString();
                // Kept as raw bytes, so the NBT is never interpreted.
                byte[] tag = readTag(packet, buf);
                entities.put(position((chunkX << 4) + (packedXZ >> 4), y,
                        (chunkZ << 4) + (packedXZ & 15)), new BlockData(type, tag));
            }
            return new Chunk(chunkX, chunkZ,
                    new Column(chunkX, chunkZ, column, heightmaps, entities));
        } finally {
            ByteBufHelper.release(buf);
        }
    }

    /**
     * Reads exactly count sections in the 1.18 format. Any leftover bytes mean the count or format
     * did not match, so parsing fails rather than returning a partial column.
     */
    private static List<Section> legacySections(
            byte[] data, int count, Profile profile, WorldRules rules) {
        Object buffer = UnpooledByteBufAllocationHelper.wrappedBuffer(data);
        try {
            PacketWrapper<?> packet = PacketWrapper.createUniversalPacketWrapper(
                    buffer, profile.serverPackets());
            List<Chunk_v1_18> source = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                source.add(Chunk_v1_18.read(packet));
            }
            if (ByteBufHelper.readableBytes(buffer) != 0) {
                throw new IllegalArgumentException("chunk data did not parse");
            }
            // The conversion uses the block mapping that Blocks.of picks for this profile.
            return rules.sections(source, Blocks.of(profile));
        } finally {
            ByteBufHelper.release(buffer);
        }
    }

    /** Parses a block entity packet from the same kind of byte image the client saw. */
    public static BlockEntity readBlockEntity(byte[] payload, ServerVersion server) {
        Object buffer = UnpooledByteBufAllocationHelper.wrappedBuffer(payload);
        try {
            PacketWrapper<?> packet = PacketWrapper.createUniversalPacketWrapper(buffer, server);
            packet.readVarInt(); // packet id
            long pos = packet.readLong();
            String type = BlockEntityTypes.getById(server.toClientVersion(),
                    packet.readVarInt()).getName().toString();
            // Decodes the layout that position() builds. X is the top 26 bits, Y the low 12 bits
            // sign-extended by << 52 >> 52, and Z the middle 26 bits; the arithmetic shifts keep
            // negative values.
            return new BlockEntity((int) (pos >> 38), (int) (pos << 52 >> 52),
                    (int) (pos << 26 >> 38), new BlockData(type, readTag(packet, buffer)));
        } finally {
            ByteBufHelper.release(buffer);
        }
    }

    /** Parses a chunk biomes packet into one update per chunk. */
    public static List<Biomes> readBiomes(byte[] payload, ServerVersion server) {
        Object buffer = UnpooledByteBufAllocationHelper.wrappedBuffer(payload);
        try {
            PacketWrapper<?> packet = PacketWrapper.createUniversalPacketWrapper(buffer, server);
            packet.readVarInt(); // packet id
            int count = packet.readVarInt();
            List<Biomes> updates = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                long pos = packet.readLong();
                byte[] data = packet.readByteArray();
                // The cast keeps the low 32 bits as X, and the upper half gives Z.
                updates.add(new Biomes((int) pos, (int) (pos >> 32), data));
            }
            // The list is copied so callers cannot change it.
            return List.copyOf(updates);
        } finally {
            ByteBufHelper.release(buffer);
        }
    }

    /** Reads one NBT value and returns its raw bytes without interpreting them. */
    private static byte[] readTag(PacketWrapper<?> packet, Object buffer) {
        // Notes the reader index before and after readNBT and copies the bytes in between;
        // getBytes reads at an absolute index, so the read position stays after the tag. The
        // packet has to be reading this same buffer.
        int start = ByteBufHelper.readerIndex(buffer);
        packet.readNBT();
        byte[] tag = new byte[ByteBufHelper.readerIndex(buffer) - start];
        ByteBufHelper.getBytes(buffer, start, tag);
        return tag;
    }

    /** Copies this world. The immutable columns and descriptor values are shared; the border and
     * the clocks are copied. */
    public World copy() {
        // The border and clocks are copied so each instance advances its own in endTick; the
        // feature set, dimension record and column storage are shared references.
        World copy = new World();
        copy.columns = columns;
        copy.minY = minY;
        copy.sections = sections;
        copy.radius = radius;
        copy.centerX = centerX;
        copy.centerZ = centerZ;
        copy.dimension = dimension;
        copy.border = border.copy();
        copy.clocks = clocks.copy();
        copy.gameTime = gameTime;
        copy.features = features;
        copy.rain = rain;
        copy.thunder = thunder;
        copy.difficulty = difficulty;
        copy.hardcore = hardcore;
        copy.simulationDistance = simulationDistance;
        copy.tickRate = tickRate;
        copy.nanosecondsPerTick = nanosecondsPerTick;
        copy.frozen = frozen;
        copy.ticksToRun = ticksToRun;
        copy.runsNormally = runsNormally;
        return copy;
    }

    /** One 16-block-high section of a column. */
    public interface Section {
        /**
         * Coordinates are local to the section, 0 to 15; Column.state masks them.
         */
        int state(int x, int y, int z);

        /**
         * Local quart coordinates, 0 to 3, as World.biome passes them.
         */
        int biome(int x, int y, int z);
    }

    /** A loaded column: block state sections over the dimension's range plus heightmaps and block
     * entities. */
    @Getter
    @Accessors(fluent = true)
    @EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
    public static final class Column {
        /**
         * Column holds its own chunk position because storage slots wrap, and lookups compare it.
         */
        private final int x;
        private final int z;
        private final List<Section> sections;
        private final Map<Integer, Heightmap> heights;
        private final Map<Long, BlockData> blockEntities;

        public Column(int x, int z, List<Section> sections, Map<Integer, Heightmap> heights,
                Map<Long, BlockData> blockEntities) {
            this.x = x;
            this.z = z;
            // copyOf gives unmodifiable collections and throws on null elements, keys or values.
            // The lazily cached hash depends on these fields never changing.
            this.sections = List.copyOf(sections);
            this.heights = Map.copyOf(heights);
            this.blockEntities = Map.copyOf(blockEntities);
        }

        public int state(int x, int y, int z, int minY) {
            // Y outside the sections gives 0, not UNLOADED. With minY -64, Y -65 gives -1 >> 4 =
            // -1, so 0 is returned.
            int index = (y - minY) >> 4;
            if (index < 0 || index >= sections.size()) {
                return 0;
            }
            return sections.get(index).state(x & 15, y & 15, z & 15);
        }
    }

    /**
     * Because the interface is sealed, apply's switch needs no default branch; a new permitted
     * type must get a case there.
     */
    public sealed interface Update permits Dimension, Center, Distance, SimulationDistance,
            Chunk, Biomes, Unload, Block, Acknowledge, BlockEntity, BorderUpdate, Time, Ticking,
            Steps, Features, Rain, Thunder, Difficulty {
    }

    public record Dimension(String name, String type, int minY, int height, int viewDistance,
            long seed, int seaLevel, boolean flat, boolean debug) implements Update {
    }

    public record Center(int x, int z) implements Update {
    }

    public record Distance(int chunks) implements Update {
    }

    public record SimulationDistance(int chunks) implements Update {
    }

    public record Chunk(int x, int z, Column column) implements Update {
    }

    public record Biomes(int x, int z, byte[] data) implements Update {
        /**
         * The array is cloned on the way in and on the way out, so no caller shares it with the
         * record.
         */
        public Biomes {
            data = data.clone();
        }

        @Override
        public byte[] data() {
            return data.clone();
        }
    }

    public record Unload(int x, int z) implements Update {
    }

    public record Block(int x, int y, int z, int state) implements Update {
    }

    public record BlockEntity(int x, int y, int z, BlockData data) implements Update {
    }

    public record BorderUpdate(Border.Update update) implements Update {
    }

    public record Time(long gameTime, Map<String, Clocks.Value> clocks) implements Update {
        public Time {
            clocks = Map.copyOf(clocks);
        }
    }

    /**
     * The rate is stored as received; apply raises it to at least 1.
     */
    public record Ticking(float rate, boolean frozen) implements Update {
    }

    public record Steps(int ticks) implements Update {
    }

    public record Features(Set<String> names) implements Update {
        public Features {
            names = Set.copyOf(names);
        }
    }

    public record Rain(float level) implements Update {
    }

    public record Thunder(float level) implements Update {
    }

    public record Difficulty(String name) implements Update {
    }

    public record Acknowledge(int sequence) implements Update {
    }

    /** A block entity's type and raw NBT bytes, as the client stores them. */
    public record BlockData(String type, byte[] tag) {
        public BlockData {
            tag = tag.clone();
        }

        @Override
        public byte[] tag() {
            return tag.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BlockData data && type.equals(data.type)
                    && Arrays.equals(tag, data.tag);
        }

        @Override
        public int hashCode() {
            return 31 * type.hashCode() + Arrays.hashCode(tag);
        }
    }

    /** One heightmap's packed longs, kept opaque. */
    public record Heightmap(long[] data) {
        public Heightmap {
            data = data.clone();
        }

        @Override
        public long[] data() {
            return data.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Heightmap heightmap && Arrays.equals(data, heightmap.data);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }
    }

    /** Notified when a chunk column starts or stops being loaded. */
    public interface ChunkChanges {
        /**
         * A listener that ignores every call, used when no one needs chunk events.
         */
        ChunkChanges NONE = new ChunkChanges() {
            @Override
            public void startChunk(int x, int z) {
            }

            @Override
            public void stopChunk(int x, int z) {
            }
        };

        void startChunk(int x, int z);

        void stopChunk(int x, int z);
    }

    /**
     * Packs X into bits 38 to 63, Z into bits 12 to 37 and Y into the low 12 bits; the masks cut
     * off higher bits. x 1, y -1, z 2 gives (1 << 38) | (2 << 12) | 0xFFF.
     */
    public static long position(int x, int y, int z) {
        return (long) (x & 0x3FFFFFF) << 38 | (long) (z & 0x3FFFFFF) << 12 | y & 0xFFF;
    }

    private boolean inRange(int x, int z) {
        // A square range: both axes must be within radius chunks of the center.
        return Math.abs(x - centerX) <= radius && Math.abs(z - centerZ) <= radius;
    }

    public Column column(int x, int z) {
        if (!inRange(x, z)) {
            return null;
        }
        // Slots wrap, so the stored column must match the requested position.
        Column column = columns.get(index(x, z));
        return column != null && column.x() == x && column.z() == z ? column : null;
    }

    private void put(int x, int z, Column column) {
        // Every write, removals included, goes through here, so the slot index always uses the
        // current radius.
        columns = columns.with(index(x, z), column);
    }

    /**
     * The center stays the same; only the storage is resized. When the radius does not change, the
     * method returns early and reports nothing.
     */
    private void distance(int distance, ChunkChanges changes) {
        int nextRadius = storageRadius(distance);
        if (radius == nextRadius) {
            return;
        }
        Column[] next = new Column[storageSlots(nextRadius)];
        // Set before the loop so that inRange and index use the new radius. Shrinking from radius
        // 13 to 7 stops a column 10 chunks from the center.
        radius = nextRadius;
        for (int slot = 0; slot < columns.size(); slot++) {
            Column column = columns.get(slot);
            // Keep only the columns still in range of the new radius.
            if (column != null && inRange(column.x(), column.z())) {
                next[index(column.x(), column.z())] = column;
            } else if (column != null) {
                changes.stopChunk(column.x(), column.z());
            }
        }
        columns = new ChunkColumns(next);
    }

    private int index(int x, int z) {
        int range = radius * 2 + 1;
        // floorMod keeps the index non-negative. With radius 5 the side is 11, so x -1, z 2 gives
        // slot 2 * 11 + 10 = 32.
        return Math.floorMod(z, range) * range + Math.floorMod(x, range);
    }

    private static int storageSlots(int radius) {
        int range = radius * 2 + 1;
        return range * range;
    }

    private static int storageRadius(int distance) {
        // At least two chunks, plus a margin of three beyond the declared distance.
        return Math.max(2, distance) + 3;
    }

}
