/* Stands in for Minecraft (not its code): the built-in blocks, in the shared registry order. */
package net.minecraft.world.level.block;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A small block set. Blocks and their state ids are registered in the order of
 * {@code /registries/blocks.txt} ({@code name stateCount} per line).
 */
public final class Blocks {
    public static final Block AIR = new Block(false, true);
    public static final Block STONE = new Block(true, false).strength(1.5F, true);
    public static final Block GRASS_BLOCK = new Block(true, false, BlockStateProperties.SNOWY) {
        {
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.SNOWY, false));
        }

        @Override
        public boolean isRandomlyTicking(BlockState state) {
            return true;
        }
    }.strength(0.6F, false);
    public static final Block DIRT = new Block(true, false).strength(0.5F, false);
    public static final Block BEDROCK = new Block(true, false).strength(-1.0F, false);
    public static final Block WATER = new LiquidBlock(Fluids.WATER).strength(100.0F, false);
    public static final Block LADDER = new LadderBlock().strength(0.4F, false);
    /** A full invisible cube that lets light through. */
    public static final Block BARRIER = new Block(false, false, BlockStateProperties.WATERLOGGED) {
        {
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
        }

        @Override
        public VoxelShape getCollisionShape(BlockState state) {
            return Shapes.block();
        }

        @Override
        public boolean isSuffocating(BlockState state) {
            return true;
        }
    }.strength(-1.0F, false);
    public static final Block NETHER_PORTAL = new NetherPortalBlock().strength(-1.0F, false);
    public static final Block VOID_AIR = new Block(false, true);
    public static final Block LAVA = new LiquidBlock(Fluids.LAVA).strength(100.0F, false);

    static {
        // Unlike Minecraft's Blocks, which holds every vanilla block, this stub holds only these
        // few. It registers them and their state ids in the order blocks.txt lists them, and fails
        // on an unknown name or a different state count.
        for (String line : Bootstrap.lines("blocks.txt")) {
            String[] parts = line.split(" ");
            Block block;
            try {
                block = (Block) Blocks.class.getField(parts[0].toUpperCase(Locale.ROOT)).get(null);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("blocks.txt names an unknown block " + parts[0], failure);
            }
            if (parts.length < 2 || Integer.parseInt(parts[1]) != block.getPossibleStates().size()) {
                throw new IllegalStateException("blocks.txt: " + parts[0] + " has " + block.getPossibleStates().size() + " states");
            }
            BuiltInRegistries.register(BuiltInRegistries.BLOCK, parts[0], block);
            block.getPossibleStates().forEach(Block.BLOCK_STATE_REGISTRY::add);
        }
    }

    private Blocks() {
    }

    /** Loads this class, registering the blocks. */
    public static void bootstrap() {
    }
}
