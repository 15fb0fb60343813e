package ac.epsilon.sim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.epsilon.world.Blocks;
import ac.epsilon.world.World;
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Collision checked against a small four-chunk world and a block table built in memory.
 */
class CollideTest {

    /**
     * The state ids index the name and shape tables written below.
     */
    private static final int AIR = 0, STONE = 1, SLAB = 2, COBWEB = 3;

    /** Air, a full cube, a bottom slab, and an empty block that resets fall distance. */
    private static Blocks blocks() throws IOException {
        var bytes = new ByteArrayOutputStream();
        // Shapes: empty (no cells), the unit cube, and the lower half of a block.
        Blocks.write(new DataOutputStream(bytes), "test",
                new int[] {0, 1, 2, 3, 5, 7, 9, 11, 13, 15},
                new double[] {0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0.5, 0, 1},
                new int[] {0, 0, 1, 2}, new boolean[] {true, true},
                new String[] {"minecraft:air", "minecraft:stone", "minecraft:stone_slab", "minecraft:cobweb"},
                new float[] {0.6f, 0.6f, 0.6f, 0.6f}, new float[] {1, 1, 1, 1}, new float[] {1, 1, 1, 1},
                new float[] {0, 0, 0, 0},
                new int[] {0, 1, 2, 0}, new int[] {0, 1, 2, 3},
                new short[] {0, 0, 0, Blocks.RESETS_FALL_DISTANCE});
        return Blocks.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    }

    /**
     * A stone floor at y 0, a stone wall at x -3 (y 1 and 2), a slab at (2, 1, 0), a stone at (2, 1, -1)
     * and a cobweb at (-5, 2, -5).
     */
    private static int block(int x, int y, int z) {
        // && binds tighter than ||, so the wall clause means x -3 at any y up to 2. Its y 0 part
        // overlaps the floor.
        if (y == 0 || x == -3 && y <= 2 || x == 2 && y == 1 && z == -1) return STONE;
        if (x == 2 && y == 1 && z == 0) return SLAB;
        return x == -5 && y == 2 && z == -5 ? COBWEB : AIR;
    }

    private static Collide collide() throws IOException {
        var world = new World();
        world.apply(new World.Dimension("minecraft:overworld", "minecraft:overworld", 0, 16, 2, 0, 63, true, false));
        // Four chunks cover x and z from -16 to 15, so the wall and the cobweb at negative
        // coordinates lie in chunk -1.
        for (int cx = -1; cx <= 0; cx++) {
            for (int cz = -1; cz <= 0; cz++) {
                // Local section coordinates are shifted by the chunk origin. y is passed through
                // unchanged.
                int ox = cx * 16, oz = cz * 16;
                var section = new World.Section() {
                    @Override
                    public int state(int x, int y, int z) {
                        return block(ox + x, y, oz + z);
                    }

                    @Override
                    public int biome(int x, int y, int z) {
                        return 0;
                    }
                };
                world.apply(new World.Chunk(cx, cz, new World.Column(cx, cz, List.of(section), Map.of(), Map.of())));
            }
        }
        return new Collide(world, blocks());
    }

    private static AABB standing(double x, double y, double z) {
        // The standing box is centred on x and z.
        return Body.box(x, y, z, EntityPose.STANDING);
    }

    @Test
    void landsIsStoppedByWallsAndStepsUpOnlyLowBlocks() throws IOException {
        Collide collide = collide();
        // Falling onto the floor stops at its top.
        assertArrayEquals(new double[] {0, 1 - 1.2, 0}, collide.collide(0, -0.5, 0, standing(0.5, 1.2, 0.5), 0.6f, false));
        // Walking west into the wall, on negative coordinates, stops at its face.
        AABB west = standing(-1.5, 1, 0.5);
        // The wall block spans x -3 to -2, so the move is clipped to end at its face at -2.
        assertArrayEquals(new double[] {-2 - west.minX(), 0, 0}, collide.collide(-1, 0, 0, west, 0.6f, true));
        // On the ground a slab is stepped onto; a full block is not, and in the air nothing is.
        AABB slab = standing(1.5, 1, 0.5), stone = standing(1.5, 1, -0.5);
        // Stepping onto the slab keeps the full 0.3 and lifts the box by the slab's height of 0.5.
        assertArrayEquals(new double[] {0.3, 0.5, 0}, collide.collide(0.3, 0, 0, slab, 0.6f, true));
        // The box at z -0.5 overlaps only the stone's column, so the move stops at x 2 short of
        // the full 0.3.
        assertArrayEquals(new double[] {2 - stone.maxX(), 0, 0}, collide.collide(0.3, 0, 0, stone, 0.6f, true));
        // Off the ground there is no step-up, so the slab clips the move like a full block.
        assertArrayEquals(new double[] {2 - slab.maxX(), 0, 0}, collide.collide(0.3, 0, 0, slab, 0.6f, false));
    }

    @Test
    void resetsFallDistanceOnlyWhereTheMoveEntersTheBlock() throws IOException {
        Collide collide = collide();
        // Falling into the cobweb's top, starting inside it, and stopping exactly on its top.
        assertTrue(collide.resetsFallDistance(new Vec3(-4.5, 3.5, -4.5), new Vec3(-4.5, 2.5, -4.5)));
        assertTrue(collide.resetsFallDistance(new Vec3(-4.5, 2.5, -4.5), new Vec3(-4.5, 2.4, -4.5)));
        assertFalse(collide.resetsFallDistance(new Vec3(-4.5, 3.5, -4.5), new Vec3(-4.5, 3.0, -4.5)));
    }
}
