/* Stands in for Minecraft (not its code): a block kind with its states. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block kind. Its states enumerate every combination of property values, properties sorted by
 * name and the last one varying fastest; that order gives the global state ids.
 */
public class Block {
    /** Global block state ids, in block registration order. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    private final boolean solid;
    private final boolean air;
    private final List<Property<?>> properties;
    private final List<BlockState> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> byValues = new HashMap<>();
    private BlockState defaultState;
    private float destroyTime;
    private boolean requiresCorrectToolForDrops;

    /** A solid block is a full, opaque, suffocating cube; otherwise it has no shape unless a subclass gives one. */
    public Block(boolean solid, boolean air, Property<?>... properties) {
        this.solid = solid;
        this.air = air;
        List<Property<?>> sorted = new ArrayList<>(List.of(properties));
        sorted.sort(Comparator.comparing(Property::getName));
        this.properties = List.copyOf(sorted);
        enumerate(0, new LinkedHashMap<>());
        defaultState = states.getFirst();
    }

    private void enumerate(int index, Map<Property<?>, Comparable<?>> values) {
        if (index == properties.size()) {
            BlockState state = new BlockState(this, values);
            states.add(state);
            byValues.put(state.getValues(), state);
            return;
        }
        for (Comparable<?> value : properties.get(index).getPossibleValues()) {
            values.put(properties.get(index), value);
            enumerate(index + 1, values);
        }
        values.remove(properties.get(index));
    }

    /** Sets the hardness (negative: unbreakable) and whether breaking drops only with the right tool. */
    public Block strength(float destroyTime, boolean requiresCorrectToolForDrops) {
        this.destroyTime = destroyTime;
        this.requiresCorrectToolForDrops = requiresCorrectToolForDrops;
        return this;
    }

    public float getDestroyTime() {
        return destroyTime;
    }

    public boolean requiresCorrectToolForDrops() {
        return requiresCorrectToolForDrops;
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : Math.max(BLOCK_STATE_REGISTRY.getId(state), 0);
    }

    /** The state with the id, or air for an unknown id. */
    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return (Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }

    public <T extends Comparable<T>, V extends T> BlockState withValue(BlockState state, Property<T> property, V value) {
        if (!state.hasProperty(property)) throw new IllegalArgumentException("Cannot set property " + property + " on " + state);
        Map<Property<?>, Comparable<?>> values = new HashMap<>(state.getValues());
        values.put(property, value);
        BlockState result = byValues.get(Map.copyOf(values));
        if (result == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        return result;
    }

    public boolean isAir() {
        return air;
    }

    public VoxelShape getCollisionShape(BlockState state) {
        return solid ? Shapes.block() : Shapes.empty();
    }

    /** The outline shape, used by ray traces; the collision shape unless a block differs. */
    public VoxelShape getShape(BlockState state) {
        return getCollisionShape(state);
    }

    /** Waterlogged states hold still water. */
    public FluidState getFluidState(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    /** Opaque blocks stop all sky light, fluids reduce it by one, everything else lets it through. */
    public int getLightDampening(BlockState state) {
        return solid ? 15 : getFluidState(state).isEmpty() ? 0 : 1;
    }

    public boolean isSuffocating(BlockState state) {
        return solid;
    }

    public boolean isRandomlyTicking(BlockState state) {
        return false;
    }

    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /**
     * Every block here has friction 0.6 and speed and jump factors of 1. In Minecraft, blocks such
     * as ice and honey set their own.
     */
    public float getFriction() {
        return 0.6F;
    }

    public float getSpeedFactor() {
        return 1.0F;
    }

    public float getJumpFactor() {
        return 1.0F;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }
}
