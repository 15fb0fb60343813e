/*
 * Loads block data for one protocol version from bundled resources and answers queries on it. That
 * data is collision shapes, stored as per-axis coordinate lists plus a filled-cell grid, together
 * with per-block surface values and per-state shape, block and flag indexes. of(Client) reads one
 * blocks file per client and caches it. When server and client protocols differ, of(Profile)
 * reuses that client data and adds a server-to-client state map read from a separate run-length
 * file. read appends three fixed shapes after the loaded ones, the constructor merges each shape's
 * cells into boxes, and axis bounds are derived on first use.
 */
package ac.epsilon.world;

import ac.epsilon.session.Client;
import ac.epsilon.session.Profile;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源包内按协议版本存放的方块碰撞形状和表面常量。
 *
 * <p>服务端与客户端版本不同时，通过映射把服务端状态 ID 转为客户端状态 ID。
 */
public final class Blocks {
    /**
     * First int of a blocks file and of a map file respectively; read and readMap throw
     * IOException when it differs.
     */
    private static final int MAGIC = 0x45504232;
    private static final int MAP_MAGIC = 0x45504D50;
    /**
     * Class-path folder; open appends names such as 5.bin for a client or 5-4.map for a server and
     * client pair.
     */
    private static final String DIR = "/epsilon/blocks/";
    /**
     * Caches keyed by client, and by a long packing the server protocol in the high 32 bits and
     * the client protocol in the low 32 bits.
     */
    private static final ConcurrentHashMap<Client, Blocks> CLIENT = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, Blocks> PAIR = new ConcurrentHashMap<>();

    /** 液体。 */
    public static final int FLUID = 1;
    /** 使实体窒息。 */
    public static final int SUFFOCATING = 2;
    /** 大碰撞方块。 */
    public static final int LARGE = 4;
    /** 可交互的方块。 */
    public static final int INTERACTS = 8;
    /** 栅栏。 */
    public static final int FENCE = 16;
    /** 墙。 */
    public static final int WALL = 32;
    /** 栅栏门。 */
    public static final int FENCE_GATE = 64;
    /**
     * Flag bits, each a distinct power of two, combined in the short stored per state; the
     * highest, 2048, fits in a short.
     */
    public static final int CLIMBABLE = 128;
    public static final int DYNAMIC_SHAPE = 256;
    public static final int RESETS_FALL_DISTANCE = 512;
    public static final int SCAFFOLDING_BOTTOM = 1024;
    public static final int SUPPRESSES_BOUNCE = 2048;

    private final String jar;
    /** 每个形状每个轴的坐标起点，按 shape * 3 + axis 索引。 */
    private final int[] coordStart;

    /**
     * Grid coordinates of all shapes concatenated; an axis with n cells contributes n + 1 values,
     * sliced by coordStart.
     */
    private final double[] coords;
    /**
     * fillStart has shapes() + 1 entries; shape s owns fill from fillStart[s] up to fillStart[s +
     * 1], one flag per cell with x varying fastest, then y, then z.
     */
    private final int[] fillStart;
    private final boolean[] fill;
    private final Boxes boxes;
    private final String[] blockName;

    /**
     * Per-block surface values, indexed by the block index found in stateBlock, so all states of
     * one block share them.
     */
    private final float[] friction;
    private final float[] speedFactor;
    private final float[] jumpFactor;
    private final float[] bounce;
    /**
     * Per-state arrays sized by the client's state count and indexed by client state ID.
     */
    private final int[] stateShape;
    private final int[] stateBlock;
    private final short[] stateFlags;
    /** 将服务端运行时状态映射到相应客户端版本运行时 ID。相同版本时为空。 */
    private final int[] remap;

    /**
     * Built by bounds() on first use: six values per shape, three minimums then three maximums.
     */
    private double[] bounds;

    private Blocks(String jar, int[] coordStart, double[] coords, int[] fillStart, boolean[] fill,
                   String[] blockName, float[] friction, float[] speedFactor, float[] jumpFactor, float[] bounce,
                   int[] stateShape, int[] stateBlock, short[] stateFlags, int[] remap, Blocks.Boxes boxes) {
        this.jar = jar;
        this.coordStart = coordStart;
        this.coords = coords;
        this.fillStart = fillStart;
        this.fill = fill;
        this.blockName = blockName;
        this.friction = friction;
        this.speedFactor = speedFactor;
        this.jumpFactor = jumpFactor;
        this.bounce = bounce;
        this.stateShape = stateShape;
        this.stateBlock = stateBlock;
        this.stateFlags = stateFlags;
        this.remap = remap;
        // read passes null so boxes are merged once; of(Profile) passes the client's existing
        // boxes, so paired instances skip merging.
        this.boxes = boxes == null ? mergeBoxes() : boxes;
    }

    /**
     * 返回客户端协议版本对应的方块资源。
     *
     * <p>结果按客户端缓存。
     */
    public static Blocks of(Client client) {
        // computeIfAbsent records no mapping when the function throws, so a missing or bad
        // resource fails again on each call instead of being cached.
        return CLIENT.computeIfAbsent(client, c -> {
            try (InputStream in = open(c.protocol() + ".bin")) {
                return read(new DataInputStream(in), null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * 返回能把服务端状态解析到客户端资源的方块数据。
     *
     * <p>版本相同时直接返回客户端资源，否则附加服务端到客户端的状态映射。
     */
    public static Blocks of(Profile profile) {
        int server = profile.serverPackets().getProtocolVersion();

        Client client = profile.client();
        // The same protocol needs no map, so the plain client instance is returned.
        if (server == client.protocol()) return of(client);

        // Example: server 5 and client 4 give the key (5L << 32) | 4 and read 5-4.map.
        return PAIR.computeIfAbsent(((long) server << 32) | client.protocol(), k -> {
            Blocks own = of(client);
            InputStream in;
            try {
                in = open(server + "-" + client.protocol() + ".map");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            // 共享 own 的数据数组，只替换映射。
            try (in) {
                // The paired instance shares all client arrays and boxes; only remap differs, and
                // its bounds cache is rebuilt on its own first use.
                return new Blocks(own.jar, own.coordStart, own.coords, own.fillStart, own.fill, own.blockName,
                        own.friction, own.speedFactor, own.jumpFactor, own.bounce, own.stateShape, own.stateBlock,
                        own.stateFlags, readMap(new DataInputStream(in)), own.boxes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static InputStream open(String name) throws IOException {
        // A null stream becomes an IOException so callers deal with a single failure type.
        InputStream in = Blocks.class.getResourceAsStream(DIR + name);
        if (in == null) {
            // The message names the build step that produces the resource.
            throw new IOException("missing resource " + DIR + name + "; the plugin module's blocks step (mvn install) writes it");
        }
        return in;
    }

    public String jar() { return jar; }

    /** 服务端目标版本的全部运行时状态 ID 数量。单版本时等于客户端数量。 */
    public int states() { return remap == null ? stateShape.length : remap.length; }

    /**
     * fillStart holds one more entry than there are shapes, its last being the end of fill.
     */
    public int shapes() { return fillStart.length - 1; }

    /** 服务端运行时 ID 在该客户端中的 ID；客户端未知时为负值。 */
    public int client(int serverState) { return remap == null ? serverState : remap[serverState]; }

    /**
     * These getters take a client state ID; with a map, a server ID must go through client()
     * first, since the arrays are client-sized and a negative result is no valid index.
     */
    public int shape(int state) { return stateShape[state]; }

    /**
     * The three fixed shapes appended by read are always the last three, so their indexes are
     * counted back from shapes().
     */
    public int powderSnowFallingShape() { return shapes() - 3; }
    public int powderSnowStandingShape() { return shapes() - 2; }
    /** 脚手架底部的碰撞形状，高 2 像素。 */
    public int scaffoldingBottomShape() { return shapes() - 1; }

    public String name(int state) { return blockName[stateBlock[state]]; }

    /**
     * Bit test; with several flags OR-ed together it returns true if any one of them is set.
     */
    public boolean is(int state, int flag) { return (stateFlags[state] & flag) != 0; }

    public float friction(int state) { return friction[stateBlock[state]]; }

    public float speedFactor(int state) { return speedFactor[stateBlock[state]]; }

    public float jumpFactor(int state) { return jumpFactor[stateBlock[state]]; }

    public float bounce(int state) { return bounce[stateBlock[state]]; }

    /**
     * coordStart[k + 1] - coordStart[k] counts an axis's coordinates and one fewer gives its
     * cells; coordinates 0, 0.5, 1 give 2 cells.
     */
    public int size(int shape, int axis) {
        return coordStart[shape * 3 + axis + 1] - coordStart[shape * 3 + axis] - 1;
    }

    public double coord(int shape, int axis, int i) {
        // i ranges from 0 to size(shape, axis) inclusive; coordinate i is the lower edge of cell i
        // and coordinate i + 1 its upper edge.
        return coords[coordStart[shape * 3 + axis] + i];
    }

    /**
     * Tests for a zero-length slice of fill; a shape whose cells exist but are all unfilled is not
     * empty by this test.
     */
    public boolean empty(int shape) { return fillStart[shape + 1] == fillStart[shape]; }

    public boolean full(int shape, int x, int y, int z) {
        // Indexes are not checked here; callers must keep each within 0 and size(shape, axis), or
        // use fullWide.
        int sx = size(shape, 0), sy = size(shape, 1);
        return fill[fillStart[shape] + x + sx * (y + sy * z)];
    }

    /** 与 full() 相同，但格子索引超出范围时返回 false。 */
    public boolean fullWide(int shape, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0) return false;
        if (x >= size(shape, 0) || y >= size(shape, 1) || z >= size(shape, 2)) return false;
        return full(shape, x, y, z);
    }

    /** 该形状占满整个单元。 */
    public boolean cube(int shape) {
        // Requires exactly one cell per axis, spanning coordinates 0 to 1, and that cell filled.
        if (size(shape, 0) != 1 || size(shape, 1) != 1 || size(shape, 2) != 1) return false;
        if (coord(shape, 0, 0) != 0 || coord(shape, 1, 0) != 0 || coord(shape, 2, 0) != 0) return false;
        if (coord(shape, 0, 1) != 1 || coord(shape, 1, 1) != 1 || coord(shape, 2, 1) != 1) return false;
        return full(shape, 0, 0, 0);
    }

    public double min(int shape, int axis) { return bounds()[shape * 6 + axis]; }

    public double max(int shape, int axis) { return bounds()[shape * 6 + 3 + axis]; }

    /**
     * Computed on the first call from every shape's fill grid and stored in bounds; later calls
     * reuse it.
     */
    private double[] bounds() {
        double[] b = bounds;
        if (b == null) {
            int shapes = shapes();
            b = new double[shapes * 6];
            for (int s = 0; s < shapes; s++) {
                int sx = size(s, 0), sy = size(s, 1), sz = size(s, 2);
                // first starts at the cell count and last at 0, so an axis with no filled cell
                // keeps those values and is detected below.
                int[] first = {sx, sy, sz}, last = {0, 0, 0};
                for (int z = 0; z < sz; z++) {
                for (int y = 0; y < sy; y++) {
                for (int x = 0; x < sx; x++) {
                    // Tracks the lowest filled cell and one past the highest per axis; with 4
                    // cells on x and only x = 1 and 2 filled, first is 1 and last is 3, giving
                    // coord 1 and coord 3.
                    if (!full(s, x, y, z)) continue;
                    first[0] = Math.min(first[0], x);
                    first[1] = Math.min(first[1], y);
                    first[2] = Math.min(first[2], z);
                    last[0] = Math.max(last[0], x + 1);
                    last[1] = Math.max(last[1], y + 1);
                    last[2] = Math.max(last[2], z + 1);
                }
                }
                }
                for (int axis = 0; axis < 3; axis++) {
                    int size = size(s, axis);
                    // 空形状的最小值为正无穷，最大值为负无穷。
                    b[s * 6 + axis] = first[axis] >= size ? Double.POSITIVE_INFINITY : coord(s, axis, first[axis]);
                    b[s * 6 + 3 + axis] = last[axis] <= 0 ? Double.NEGATIVE_INFINITY : coord(s, axis, last[axis]);
                }
            }
            bounds = b;
        }
        return b;
    }

    /**
     * Box count for a shape, from the prefix array boxes.start.
     */
    public int boxes(int shape) { return boxes.start[shape + 1] - boxes.start[shape]; }

    /**
     * bound 0 to 2 are minimum x, y, z and 3 to 5 maximum x, y, z, the order mergeBoxes stores
     * them in.
     */
    public double box(int shape, int box, int bound) {
        return boxes.bounds[(boxes.start[shape] + box) * 6 + bound];
    }

    /**
     * start has shapes() + 1 entries; shape s owns boxes start[s] up to start[s + 1], each taking
     * six doubles in bounds.
     */
    private record Boxes(int[] start, double[] bounds) {}

    /**
     * 把填充格贪心合并为轴对齐框：
     * 先取 z 方向的连续段，再沿 x 扩展，最后沿 y 扩展。
     */
    private Boxes mergeBoxes() {
        int shapes = shapes();
        int[] start = new int[shapes + 1];
        // Starts with room for one box per shape, doubles when full and is trimmed to n boxes at
        // the end.
        double[] bounds = new double[shapes * 6];
        int n = 0;
        for (int s = 0; s < shapes; s++) {
            // start[s] is the number of boxes earlier shapes produced; start[shapes] closes the
            // last shape.
            start[s] = n;
            int sx = size(s, 0), sy = size(s, 1), sz = size(s, 2);
            // 合并时会就地清除已用的格子，所以先复制一份。
            boolean[] grid = Arrays.copyOfRange(fill, fillStart[s], fillStart[s + 1]);
            for (int y = 0; y < sy; y++) {
            for (int x = 0; x < sx; x++) {
                int lastStartZ = -1;
                // z runs to sz inclusive so a run reaching the top cell is still closed and
                // emitted.
                for (int z = 0; z <= sz; z++) {
                    if (z < sz && grid[x + sx * (y + sy * z)]) {
                        if (lastStartZ == -1) lastStartZ = z;
                        continue;
                    }

                    // An unfilled cell, or the end of the column, closes the run from lastStartZ
                    // to z if one is open.
                    if (lastStartZ == -1) continue;

                    int endX = x, endY = y;
                    // Cells are cleared as soon as a box takes them, so later scans of this shape
                    // skip them and no cell lands in two boxes.
                    clearStrip(grid, sx, sy, x, y, lastStartZ, z);

                    // Grows along x while the strip at the same y and z range is filled; stripFull
                    // stops growth at the grid edge.
                    while (stripFull(grid, sx, sy, endX + 1, y, lastStartZ, z)) {
                        clearStrip(grid, sx, sy, endX + 1, y, lastStartZ, z);
                        endX++;
                    }

                    // Then grows along y while every strip from x to endX in the next row is
                    // filled.
                    while (rectangleFull(grid, sx, sy, x, endX + 1, endY + 1, lastStartZ, z)) {
                        for (int cx = x; cx <= endX; cx++) clearStrip(grid, sx, sy, cx, endY + 1, lastStartZ, z);
                        endY++;
                    }

                    if (n * 6 == bounds.length) bounds = Arrays.copyOf(bounds, bounds.length * 2);
                    int at = n * 6;
                    // Cell indexes become coordinates: each minimum at a start cell's lower edge
                    // and each maximum at an end cell's upper edge; cells x 0 to 1, y 0, z 2 to 3
                    // give x from coord 0 to coord 2, y from coord 0 to coord 1, and z from coord
                    // 2 to coord 4.
                    bounds[at] = coord(s, 0, x);
                    bounds[at + 1] = coord(s, 1, y);
                    bounds[at + 2] = coord(s, 2, lastStartZ);
                    bounds[at + 3] = coord(s, 0, endX + 1);
                    bounds[at + 4] = coord(s, 1, endY + 1);
                    bounds[at + 5] = coord(s, 2, z);

                    n++;
                    // Reset so the scan of this column looks for a new run from the next z.
                    lastStartZ = -1;
                }
            }
            }
        }
        start[shapes] = n;
        return new Boxes(start, Arrays.copyOf(bounds, n * 6));
    }

    private static boolean stripFull(boolean[] grid, int sx, int sy, int x, int y, int fromZ, int toZ) {
        // An x or y outside the grid counts as not full, which bounds both extensions; indexes are
        // never negative here.
        if (x >= sx || y >= sy) return false;
        for (int z = fromZ; z < toZ; z++) {
            if (!grid[x + sx * (y + sy * z)]) return false;
        }
        return true;
    }

    private static boolean rectangleFull(boolean[] grid, int sx, int sy, int fromX, int toX, int y,
                                         int fromZ, int toZ) {
        for (int x = fromX; x < toX; x++) if (!stripFull(grid, sx, sy, x, y, fromZ, toZ)) return false;
        return true;
    }

    private static void clearStrip(boolean[] grid, int sx, int sy, int x, int y, int fromZ, int toZ) {
        for (int z = fromZ; z < toZ; z++) grid[x + sx * (y + sy * z)] = false;
    }

    /**
     * Writes what read expects: magic and jar, four length-prefixed arrays, then per block a name
     * and four floats, then per state its shape, block and flags; blockName's and stateShape's
     * lengths set the entry counts, so the parallel arrays must be at least that long.
     */
    public static void write(DataOutput out, String jar, int[] coordStart, double[] coords, int[] fillStart,
                             boolean[] fill, String[] blockName, float[] friction, float[] speedFactor,
                             float[] jumpFactor, float[] bounce, int[] stateShape, int[] stateBlock,
                             short[] stateFlags) throws IOException {
        out.writeInt(MAGIC);
        out.writeUTF(jar);

        out.writeInt(coordStart.length);
        for (int i : coordStart) out.writeInt(i);

        out.writeInt(coords.length);
        for (double d : coords) out.writeDouble(d);

        out.writeInt(fillStart.length);
        for (int i : fillStart) out.writeInt(i);

        out.writeInt(fill.length);
        for (boolean b : fill) out.writeBoolean(b);

        out.writeInt(blockName.length);
        for (int i = 0; i < blockName.length; i++) {
            out.writeUTF(blockName[i]);
            out.writeFloat(friction[i]);
            out.writeFloat(speedFactor[i]);
            out.writeFloat(jumpFactor[i]);
            out.writeFloat(bounce[i]);
        }

        out.writeInt(stateShape.length);
        for (int i = 0; i < stateShape.length; i++) {
            out.writeInt(stateShape[i]);
            out.writeInt(stateBlock[i]);
            out.writeShort(stateFlags[i]);
        }
    }

    /**
     * Reads fields in exactly the order write emits them; remap is stored as given, null for a
     * single version.
     */
    public static Blocks read(DataInput in, int[] remap) throws IOException {
        if (in.readInt() != MAGIC) throw new IOException("not a blocks file");
        String jar = in.readUTF();

        int[] coordStart = new int[in.readInt()];
        for (int i = 0; i < coordStart.length; i++) coordStart[i] = in.readInt();

        double[] coords = new double[in.readInt()];
        for (int i = 0; i < coords.length; i++) coords[i] = in.readDouble();

        int[] fillStart = new int[in.readInt()];
        for (int i = 0; i < fillStart.length; i++) fillStart[i] = in.readInt();

        boolean[] fill = new boolean[in.readInt()];
        for (int i = 0; i < fill.length; i++) fill[i] = in.readBoolean();

        int blocks = in.readInt();
        String[] blockName = new String[blocks];
        float[] friction = new float[blocks], speedFactor = new float[blocks], jumpFactor = new float[blocks],
                bounce = new float[blocks];
        for (int i = 0; i < blocks; i++) {
            blockName[i] = in.readUTF();
            friction[i] = in.readFloat();
            speedFactor[i] = in.readFloat();
            jumpFactor[i] = in.readFloat();
            bounce[i] = in.readFloat();
        }

        int states = in.readInt();
        int[] stateShape = new int[states], stateBlock = new int[states];
        short[] stateFlags = new short[states];
        for (int i = 0; i < states; i++) {
            stateShape[i] = in.readInt();
            stateBlock[i] = in.readInt();
            stateFlags[i] = in.readShort();
        }

        // 追加三个固定形状：细雪下落、细雪站立和脚手架底部
        int oldCoordinates = coords.length, oldStarts = coordStart.length;
        int oldFill = fill.length, oldFillStarts = fillStart.length;
        coords = Arrays.copyOf(coords, oldCoordinates + 25);
        coordStart = Arrays.copyOf(coordStart, oldStarts + 9);
        fill = Arrays.copyOf(fill, oldFill + 10);
        fillStart = Arrays.copyOf(fillStart, oldFillStarts + 3);

        // Appended starts are written as axis ends: the loaded array's last entry already marks
        // where the first appended axis begins, keeping the prefix layout.
        int coordinate = oldCoordinates, voxel = oldFill;
        for (int shape = 0; shape < 3; shape++) {
            for (int axis = 0; axis < 3; axis++) {
                // 脚手架底部的 y 轴分为 8 段，只填充最下面一段。
                int divisions = shape == 2 && axis == 1 ? 8 : 1;
                // The falling shape's y axis ends at 0.9F, a float widened to double; all other
                // axes span 0 to 1.
                double maximum = shape == 0 && axis == 1 ? 0.9F : 1D;
                for (int point = 0; point <= divisions; point++) coords[coordinate++] = maximum * point / divisions;
                coordStart[oldStarts + shape * 3 + axis] = coordinate;
            }
            // Only each shape's first cell is filled; for the scaffolding that is y slice 0,
            // spanning 0 to 0.125.
            fill[voxel] = true;
            voxel += shape == 2 ? 8 : 1;
            fillStart[oldFillStarts + shape] = voxel;
        }
        return new Blocks(jar, coordStart, coords, fillStart, fill, blockName, friction, speedFactor,
                jumpFactor, bounce, stateShape, stateBlock, stateFlags, remap, null);
    }

    public static void writeMap(DataOutput out, int[] remap) throws IOException {
        out.writeInt(MAP_MAGIC);
        out.writeInt(remap.length);

        // Runs are counted first because the count precedes them in the output; index 0 always
        // starts one.
        int runs = 0;
        for (int i = 0; i < remap.length; i++) {
            if (i != 0 && continues(remap, i)) continue;
            runs++;
        }
        out.writeInt(runs);

        int i = 0;
        // Each run is written as start index, target at start and length; {5, 6, 7, -1, -1, 2}
        // gives (0, 5, 3), (3, -1, 2), (5, 2, 1).
        while (i < remap.length) {
            int from = i;
            while (++i < remap.length && continues(remap, i)) ;
            out.writeInt(from);
            out.writeInt(remap[from]);
            out.writeInt(i - from);
        }
    }

    /**
     * True when entry i extends the run through i - 1; requires i >= 1.
     */
    private static boolean continues(int[] remap, int i) {
        int previous = remap[i - 1];
        // 负值表示未知，连续的负值算作同一段，不按相差 1 接续。
        return previous < 0 ? remap[i] < 0 : remap[i] == previous + 1;
    }

    public static int[] readMap(DataInput in) throws IOException {
        if (in.readInt() != MAP_MAGIC) throw new IOException("not a blocks map");
        int[] remap = new int[in.readInt()];
        // Entries outside every run stay -1, the unknown marker that client() reports.
        Arrays.fill(remap, -1);
        int runs = in.readInt();
        for (int r = 0; r < runs; r++) {
            int from = in.readInt(), to = in.readInt(), length = in.readInt();
            // 负值目标是未知标记，保持为 -1 即可。
            if (to < 0) continue;
            // Expands a run to consecutive targets; run (0, 5, 3) fills indexes 0 to 2 with 5, 6
            // and 7.
            for (int i = 0; i < length; i++) remap[from + i] = to + i;
        }
        return remap;
    }
}
