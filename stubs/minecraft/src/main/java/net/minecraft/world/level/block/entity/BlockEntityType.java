/* Stands in for Minecraft (not its code): a block entity kind, in the shared registry order. */
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity kind and the blocks that have it. Kinds are registered in the order of
 * {@code /registries/block_entity_types.txt}; none of this stand-in's blocks has one.
 */
public class BlockEntityType<T extends BlockEntity> {
    static {
        for (String name : Bootstrap.lines("block_entity_types.txt")) {
            // Each kind gets a plain block entity and no valid blocks, unlike Minecraft, where
            // each kind has its own class and blocks.
            BuiltInRegistries.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, name,
                    new BlockEntityType<BlockEntity>((type, pos, state) -> new BlockEntity(type, pos, state) {}, Set.of()));
        }
    }

    private final Factory<T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(Factory<T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    /** Loads this class, registering the kinds. */
    public static void bootstrap() {
    }

    public static BlockEntityType<?> forBlock(Block block) {
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) if (type.validBlocks.contains(block)) return type;
        return null;
    }

    public static Identifier getKey(BlockEntityType<?> type) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(this, pos, state);
    }

    /** Makes a block entity of a kind. */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<T> type, BlockPos pos, BlockState state);
    }
}
