/* Stands in for Minecraft (not its code): one state of a block. */
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one value for each of its properties; behaviour is the block's. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        return block.withValue(this, property, value);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public int getLightDampening() {
        return block.getLightDampening(this);
    }

    /**
     * Here the level and position are ignored and the shape comes from the state alone; Minecraft
     * passes them on to the block, with an empty collision context.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this);
    }

    /**
     * The context is ignored too, so shapes here cannot depend on the colliding entity.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getCollisionShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getShape(this);
    }

    /** Light occlusion by face shape; none of these blocks occlude that way. */
    public VoxelShape getFaceOcclusionShape(Direction direction) {
        // Minecraft gives opaque full cubes such as stone a full face shape here; this stub gives
        // an empty one for every state.
        return Shapes.empty();
    }

    public boolean blocksMotion() {
        return !block.getCollisionShape(this).isEmpty();
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return block.isSuffocating(this);
    }

    public boolean isRandomlyTicking() {
        return block.isRandomlyTicking(this);
    }

    public boolean requiresCorrectToolForDrops() {
        return block.requiresCorrectToolForDrops();
    }

    /** Breaking progress per tick: mining speed / hardness / 30 (100 without the right tool); unbreakable is 0. */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = block.getDestroyTime();
        if (hardness < 0.0F) return 0.0F;
        return player.getDestroySpeed(this) / hardness / (player.hasCorrectToolForDrops(this) ? 30 : 100);
    }

    /** Left-clicked; none of these blocks reacts. */
    public void attack(Level level, BlockPos pos, Player player) {
    }

    /** Used with an item; these blocks defer to an empty-hand use. */
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Used with an empty hand; none of these blocks reacts. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /**
     * Always false in this stub; Minecraft answers true for blocks that have a block entity, such
     * as chests.
     */
    public boolean hasBlockEntity() {
        return false;
    }

    public void entityInside(Level level, BlockPos pos, Entity entity) {
        block.entityInside(this, level, pos, entity);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Block{" + block + "}");
        if (!values.isEmpty()) {
            text.append('[');
            block.getProperties().forEach(property -> text.append(property.getName()).append('=')
                    .append(name(property)).append(','));
            text.setCharAt(text.length() - 1, ']');
        }
        return text.toString();
    }

    private <T extends Comparable<T>> String name(Property<T> property) {
        return property.getName(getValue(property));
    }
}
