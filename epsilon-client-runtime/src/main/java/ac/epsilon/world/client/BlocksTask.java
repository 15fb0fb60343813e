package ac.epsilon.world.client;

import ac.epsilon.inventory.client.VanillaItems;
import ac.epsilon.session.Client;
import ac.epsilon.world.Blocks;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/// The build's `blocks` step: reads every block state's collision shape, flags and surface values
/// from the Minecraft runtime on the class path and writes them with [Blocks#write], one
/// `<protocol>.bin` per [Client], plus an identity `<server>-<client>.map` for each older server
/// protocol, since one runtime serves every client here.
public final class BlocksTask {
    private BlocksTask() {
    }

    /// @param args the output directory
    public static void main(String[] args) throws IOException {
        // The factory boots the registries and binds the built-in tags the flags read.
        VanillaItems.factory();
        // A state's position in this list is the state id used by every per-state array below and
        // by the identity maps, so the registry's iteration order fixes the file layout.
        var states = new ArrayList<BlockState>();
        for (var state : Block.BLOCK_STATE_REGISTRY) states.add(state);
        var blocks = new ArrayList<Block>();
        var shapes = new ArrayList<VoxelShape>();
        int[] stateShape = new int[states.size()], stateBlock = new int[states.size()];
        short[] stateFlags = new short[states.size()];
        for (int id = 0; id < states.size(); id++) {
            var state = states.get(id);
            // Blocks and shapes are numbered in first-seen order. Each distinct value, as contains
            // and indexOf see it, is stored once, and states share it by index.
            if (!blocks.contains(state.getBlock())) blocks.add(state.getBlock());
            stateBlock[id] = blocks.indexOf(state.getBlock());
            var shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (!shapes.contains(shape)) shapes.add(shape);
            stateShape[id] = shapes.indexOf(shape);
            stateFlags[id] = flags(state, shape);
        }

        // Each shape becomes a grid: the distinct box bounds along each axis, and a cell per grid
        // box, filled when a box covers it. An empty shape has one point per axis and no cells.
        int[] coordStart = new int[shapes.size() * 3 + 1], fillStart = new int[shapes.size() + 1];
        // coordStart holds, per shape and axis, where that axis's points start in coords. Slot 0
        // stays 0, and slot s * 3 + axis + 1 is the end. A full cube adds 0 and 1 on each axis:
        // six coordinates and a single cell.
        var coords = new ArrayList<Double>();
        var fill = new ArrayList<Boolean>();
        for (int s = 0; s < shapes.size(); s++) {
            var boxes = shapes.get(s).toAabbs();
            var points = new List<?>[3];
            for (int axis = 0; axis < 3; axis++) {
                var bounds = new TreeSet<Double>();
                for (var box : boxes) {
                    bounds.add(axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ);
                    bounds.add(axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ);
                }
                // With one point on an axis, size() - 1 is 0, so the cell loops below add nothing
                // for an empty shape.
                if (bounds.isEmpty()) bounds.add(0.0);
                points[axis] = List.copyOf(bounds);
                coords.addAll(bounds);
                coordStart[s * 3 + axis + 1] = coords.size();
            }
            // Cells are laid out with x varying fastest, then y, then z. With nx and ny cells
            // along x and y, cell (x, y, z) sits at fillStart[s] + x + nx * (y + ny * z).
            for (int z = 0; z < points[2].size() - 1; z++) {
                for (int y = 0; y < points[1].size() - 1; y++) {
                    for (int x = 0; x < points[0].size() - 1; x++) {
                        // The midpoint lies strictly between two neighbouring bounds and never on
                        // a box face, so the strict test in covers holds for the whole cell or for
                        // none of it.
                        double cx = middle(points[0], x), cy = middle(points[1], y), cz = middle(points[2], z);
                        fill.add(boxes.stream().anyMatch(box -> covers(box, cx, cy, cz)));
                    }
                }
            }
            fillStart[s + 1] = fill.size();
        }

        String[] blockName = new String[blocks.size()];
        float[] friction = new float[blocks.size()], speedFactor = new float[blocks.size()],
                jumpFactor = new float[blocks.size()], bounce = new float[blocks.size()];
        for (int b = 0; b < blocks.size(); b++) {
            blockName[b] = BuiltInRegistries.BLOCK.getKey(blocks.get(b)).toString();
            friction[b] = blocks.get(b).getFriction();
            speedFactor[b] = blocks.get(b).getSpeedFactor();
            jumpFactor[b] = blocks.get(b).getJumpFactor();
        }

        var out = Path.of(args[0]);
        Files.createDirectories(out);
        // Every client gets the same tables from this one runtime; only client.jar() differs
        // between the files.
        for (var client : Client.values()) {
            try (var file = new DataOutputStream(Files.newOutputStream(out.resolve(client.protocol() + ".bin")))) {
                Blocks.write(file, client.jar(), coordStart, coords.stream().mapToDouble(Double::doubleValue).toArray(),
                        fillStart, booleans(fill), blockName, friction, speedFactor, jumpFactor, bounce,
                        stateShape, stateBlock, stateFlags);
            }
            for (var older : Client.values()) {
                // Maps are written only from a lower protocol to this one.
                if (older.protocol() >= client.protocol()) continue;
                // State ids are the same on both sides of every map here, so each id maps to
                // itself.
                int[] identity = new int[states.size()];
                for (int id = 0; id < identity.length; id++) identity[id] = id;
                try (var file = new DataOutputStream(Files.newOutputStream(
                        out.resolve(older.protocol() + "-" + client.protocol() + ".map")))) {
                    Blocks.writeMap(file, identity);
                }
            }
        }
    }

    /// The [Blocks] flags this runtime can tell for a state.
    private static short flags(BlockState state, VoxelShape shape) {
        int flags = 0;
        if (!state.getFluidState().isEmpty()) flags |= Blocks.FLUID;
        if (state.isSuffocating(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) flags |= Blocks.SUFFOCATING;
        // Only a non-empty shape has bounds to test.
        if (!shape.isEmpty()) {
            AABB bounds = shape.bounds();
            // Any part of the shape outside the unit cube sets LARGE, for example a shape reaching
            // y = 1.5.
            if (bounds.minX < 0 || bounds.minY < 0 || bounds.minZ < 0
                    || bounds.maxX > 1 || bounds.maxY > 1 || bounds.maxZ > 1) flags |= Blocks.LARGE;
        }
        if (state.is(BlockTags.CLIMBABLE)) flags |= Blocks.CLIMBABLE;
        if (overrides(state.getBlock(), "entityInside")) flags |= Blocks.INTERACTS;
        return (short) flags;
    }

    /// Whether the block's class gives its own behaviour to a [Block] method, such as an effect on
    /// entities inside it.
    private static boolean overrides(Block block, String method) {
        // The walk stops before Block, so a method declared on Block itself never counts. Names
        // are matched without parameter types, so any overload of that name counts.
        for (Class<?> type = block.getClass(); type != Block.class; type = type.getSuperclass()) {
            for (var declared : type.getDeclaredMethods()) if (declared.getName().equals(method)) return true;
        }
        return false;
    }

    private static double middle(List<?> points, int cell) {
        return ((Double) points.get(cell) + (Double) points.get(cell + 1)) / 2;
    }

    private static boolean covers(AABB box, double x, double y, double z) {
        // The comparisons are strict, so a point on a box face is not covered.
        return x > box.minX && x < box.maxX && y > box.minY && y < box.maxY && z > box.minZ && z < box.maxZ;
    }

    private static boolean[] booleans(List<Boolean> values) {
        boolean[] array = new boolean[values.size()];
        for (int i = 0; i < array.length; i++) array[i] = values.get(i);
        return array;
    }
}
