/* Stands in for Minecraft (not its code): data attached to a block, such as a chest's contents. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.ValueTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;

/** A block entity; its saved fields are kept as NBT. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private final BlockState blockState;
    private Level level;
    private CompoundTag data = new CompoundTag();

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    /** The block entity the state's block has, loaded from the tag if given; null if it has none. */
    public static BlockEntity create(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        BlockEntityType<?> type = BlockEntityType.forBlock(state.getBlock());
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        if (tag != null) entity.loadWithComponents(TagValueInput.create(null, registries, tag));
        return entity;
    }

    public static BlockPos getPosFromTag(CompoundTag tag) {
        return new BlockPos(integer(tag.get("x")), integer(tag.get("y")), integer(tag.get("z")));
    }

    private static int integer(Tag tag) {
        return tag instanceof ValueTag value && value.value() instanceof Number number ? number.intValue() : 0;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Takes the saved fields (without id and position). */
    public void loadWithComponents(ValueInput input) {
        // Fields stay raw NBT here; Minecraft's block entities read them into typed fields of
        // their own class.
        data = input.tag().copy();
        for (String key : new String[] {"id", "x", "y", "z"}) data.remove(key);
    }

    /** The saved fields with id and position. */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = data.copy();
        tag.putString("id", String.valueOf(BlockEntityType.getKey(type)));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }
}
