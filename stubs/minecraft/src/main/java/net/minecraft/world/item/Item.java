/* Stands in for Minecraft (not its code): an item kind. */
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;

/** An item kind; its default components are bound to its registry holders at load time. */
public class Item {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return (Holder.Reference<Item>) BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public DataComponentMap components() {
        return builtInRegistryHolder().components();
    }

    /** Default components, as the initializers bind them. */
    public DataComponentMap defaultComponents() {
        return properties.components.build();
    }

    /** What stays in the crafting grid after this item is used up, or null. */
    public ItemStackTemplate getCraftingRemainder() {
        if (properties.remainder == null) return null;
        Item remainder = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(properties.remainder));
        return new ItemStackTemplate(BuiltInRegistries.ITEM.wrapAsHolder(remainder), 1,
                net.minecraft.core.component.DataComponentPatch.EMPTY);
    }

    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return properties.useDuration;
    }

    /** The tool's speed on blocks of its tag, 1 otherwise. */
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return properties.mineable != null && state.is(properties.mineable) ? properties.toolSpeed : 1.0F;
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return properties.mineable != null && state.is(properties.mineable);
    }

    /** Used in the air: items with a use time start being used; others do nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (properties.useDuration <= 0) return InteractionResult.PASS;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /**
     * Used on a block: an item named like a block places that block against the clicked face (or in
     * the clicked block when that is air or fluid) if nothing is in the way; a ladder needs a side
     * face with a full block behind it. Other items do nothing.
     */
    public InteractionResult useOn(UseOnContext context) {
        Block block = BuiltInRegistries.BLOCK.getValue(BuiltInRegistries.ITEM.getKey(this));
        if (block == null || block.defaultBlockState().isAir()) return InteractionResult.PASS;
        Level level = context.getLevel();
        BlockHitResult hit = context.getHitResult();
        BlockPos pos = hit.getBlockPos();
        if (!replaceable(level.getBlockState(pos))) pos = pos.relative(hit.getDirection());
        if (!level.isInValidBounds(pos) || !replaceable(level.getBlockState(pos))) return InteractionResult.FAIL;
        BlockState state = block.defaultBlockState();
        if (block instanceof LadderBlock) {
            Direction face = hit.getDirection();
            BlockPos behind = pos.relative(face.getOpposite());
            if (face.getAxis() == Direction.Axis.Y
                    || !level.getBlockState(behind).getCollisionShape(level, behind).equals(Shapes.block())) {
                return InteractionResult.FAIL;
            }
            state = state.setValue(LadderBlock.FACING, face);
        }
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED, level.getFluidState(pos).is(Fluids.WATER));
        }
        if (!level.isUnobstructed(null, state.getCollisionShape(level, pos).move(pos)) || !level.setBlock(pos, state, 11, 512)) {
            return InteractionResult.FAIL;
        }
        if (context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    private static boolean replaceable(BlockState state) {
        return state.isAir() || state.getBlock() instanceof LiquidBlock;
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    /** Item settings: default components, crafting remainder and use time. */
    public static final class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, 64)
                .set(DataComponents.REPAIR_COST, 0)
                .set(DataComponents.ENCHANTMENTS, DataComponents.ItemEnchantments.EMPTY);
        private String remainder;
        private int useDuration;
        private TagKey<Block> mineable;
        private float toolSpeed;

        public Properties tool(TagKey<Block> mineable, float speed) {
            this.mineable = mineable;
            this.toolSpeed = speed;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            return stacksTo(1).component(DataComponents.MAX_DAMAGE, maxDamage).component(DataComponents.DAMAGE, 0);
        }

        public Properties craftRemainder(String item) {
            remainder = item;
            return this;
        }

        public Properties useDuration(int ticks) {
            useDuration = ticks;
            return this;
        }
    }
}
