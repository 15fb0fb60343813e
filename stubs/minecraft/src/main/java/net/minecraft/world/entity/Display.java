/* Stands in for Minecraft (not its code): display entities (block, item and text). */
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A display: a transformation, rendering settings and a size, all synched; position and rotation
 * move over the synched interpolation duration (0 = at once).
 */
public abstract class Display extends Entity {
    /**
     * Only the synched values and their defaults are imitated here; Minecraft's display also reads
     * and writes these settings in saved data and has getters and setters for them, which this
     * stub lacks.
     */
    private static final EntityDataAccessor<Integer> DATA_TRANSFORMATION_INTERPOLATION_START_DELTA_TICKS_ID = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TRANSFORMATION_INTERPOLATION_DURATION_ID = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_POS_ROT_INTERPOLATION_DURATION_ID = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<EntityDataSerializers.Vector3> DATA_TRANSLATION_ID = define(EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<EntityDataSerializers.Vector3> DATA_SCALE_ID = define(EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<EntityDataSerializers.Quaternion> DATA_LEFT_ROTATION_ID = define(EntityDataSerializers.QUATERNION);
    private static final EntityDataAccessor<EntityDataSerializers.Quaternion> DATA_RIGHT_ROTATION_ID = define(EntityDataSerializers.QUATERNION);
    private static final EntityDataAccessor<Byte> DATA_BILLBOARD_RENDER_CONSTRAINTS_ID = define(EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_BRIGHTNESS_OVERRIDE_ID = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_VIEW_RANGE_ID = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_SHADOW_RADIUS_ID = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_SHADOW_STRENGTH_ID = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_WIDTH_ID = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEIGHT_ID = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_GLOW_COLOR_OVERRIDE_ID = define(EntityDataSerializers.INT);
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 0);

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    private static <T> EntityDataAccessor<T> define(net.minecraft.network.syncher.EntityDataSerializer<T> serializer) {
        return SynchedEntityData.defineId(Display.class, serializer);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        EntityDataSerializers.Quaternion identity = new EntityDataSerializers.Quaternion(0, 0, 0, 1);
        builder.define(DATA_TRANSFORMATION_INTERPOLATION_START_DELTA_TICKS_ID, 0)
                .define(DATA_TRANSFORMATION_INTERPOLATION_DURATION_ID, 0).define(DATA_POS_ROT_INTERPOLATION_DURATION_ID, 0)
                .define(DATA_TRANSLATION_ID, new EntityDataSerializers.Vector3(0, 0, 0))
                .define(DATA_SCALE_ID, new EntityDataSerializers.Vector3(1, 1, 1)).define(DATA_LEFT_ROTATION_ID, identity)
                .define(DATA_RIGHT_ROTATION_ID, identity).define(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID, (byte) 0)
                .define(DATA_BRIGHTNESS_OVERRIDE_ID, -1).define(DATA_VIEW_RANGE_ID, 1.0F).define(DATA_SHADOW_RADIUS_ID, 0.0F)
                .define(DATA_SHADOW_STRENGTH_ID, 1.0F).define(DATA_WIDTH_ID, 0.0F).define(DATA_HEIGHT_ID, 0.0F)
                .define(DATA_GLOW_COLOR_OVERRIDE_ID, -1);
    }

    /**
     * Only a change of the position and rotation interpolation length is acted on here. In
     * Minecraft, a change of width or height also refreshes the culling box, and a change of the
     * transformation, its interpolation timing or a rendering setting marks the render state for
     * an update; this stub ignores all of these.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_POS_ROT_INTERPOLATION_DURATION_ID.equals(accessor)) {
            interpolation.setInterpolationLength(entityData.get(DATA_POS_ROT_INTERPOLATION_DURATION_ID));
        }
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    /** Shows a block state. */
    public static class BlockDisplay extends Display {
        private static final EntityDataAccessor<BlockState> DATA_BLOCK_STATE_ID =
                SynchedEntityData.defineId(BlockDisplay.class, EntityDataSerializers.BLOCK_STATE);

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_BLOCK_STATE_ID, Blocks.AIR.defaultBlockState());
        }
    }

    /** Shows an item stack. */
    public static class ItemDisplay extends Display {
        private static final EntityDataAccessor<ItemStack> DATA_ITEM_STACK_ID =
                SynchedEntityData.defineId(ItemDisplay.class, EntityDataSerializers.ITEM_STACK);
        private static final EntityDataAccessor<Byte> DATA_ITEM_DISPLAY_ID =
                SynchedEntityData.defineId(ItemDisplay.class, EntityDataSerializers.BYTE);

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_ITEM_STACK_ID, ItemStack.EMPTY).define(DATA_ITEM_DISPLAY_ID, (byte) 0);
        }
    }

    /** Shows text. */
    public static class TextDisplay extends Display {
        private static final EntityDataAccessor<Component> DATA_TEXT_ID =
                SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.COMPONENT);
        private static final EntityDataAccessor<Integer> DATA_LINE_WIDTH_ID =
                SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> DATA_BACKGROUND_COLOR_ID =
                SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Byte> DATA_TEXT_OPACITY_ID =
                SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.BYTE);
        private static final EntityDataAccessor<Byte> DATA_STYLE_FLAGS_ID =
                SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.BYTE);

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_TEXT_ID, Component.empty()).define(DATA_LINE_WIDTH_ID, 200)
                    .define(DATA_BACKGROUND_COLOR_ID, 0x40000000).define(DATA_TEXT_OPACITY_ID, (byte) -1)
                    .define(DATA_STYLE_FLAGS_ID, (byte) 0);
        }
    }
}
