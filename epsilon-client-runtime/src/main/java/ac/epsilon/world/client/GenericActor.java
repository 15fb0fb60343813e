/*
 * Backs a GenericEntity record with a real Minecraft Entity and moves state between the two. The
 * constructor builds the entity through its type's factory, read by VarHandle, then sets id and
 * UUID. When metadata exists, it also restores transform, interpolation, physics, living, mob,
 * kind and equipment state. apply feeds remote updates into the entity, tick advances it, and save
 * writes its state back into the record. park and take let an actor be reused, but only while the
 * record's Facts still equal those saved at park time.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.EffectInstance;
import ac.epsilon.entity.Entities;
import ac.epsilon.entity.EntityAttributes;
import ac.epsilon.entity.EntityLerp;
import ac.epsilon.entity.EntityTransform;
import ac.epsilon.entity.GenericEntity;
import ac.epsilon.inventory.Item;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;

final class GenericActor implements ModeledActor {
    /**
     * These VarHandles reach private Minecraft fields: the type's factory, the item being used,
     * its remaining use ticks, the spin-attack item and the entity's level.
     */
    private static final VarHandle FACTORY = EntityState.field(
            EntityType.class,
            "factory",
            EntityType.EntityFactory.class
    );
    private static final VarHandle USED_ITEM = EntityState.field(
            LivingEntity.class, "useItem", ItemStack.class
    );
    private static final VarHandle USE_REMAINING = EntityState.field(
            LivingEntity.class, "useItemRemaining", int.class
    );
    private static final VarHandle SPIN_ITEM = EntityState.field(
            LivingEntity.class, "autoSpinAttackItemStack", ItemStack.class
    );
    private static final VarHandle LEVEL = EntityState.field(Entity.class, "level", Level.class);

    /**
     * Caches registry lookups by type name. The map is static and concurrent, so all actors share
     * it.
     */
    private static final Map<String, EntityType<?>> TYPES = new ConcurrentHashMap<>();

    private WorldView view;
    private GenericEntity data;
    final Entity entity;
    private boolean parked;
    private Facts saved;
    /**
     * Set when a metadata update arrives. It forces the next save to take a fresh metadata
     * snapshot.
     */
    private boolean metadataReceived;

    // State captured at park time; a parked actor is only reused while these still match.
    private record Facts(
            Entities.Metadata metadata,
            EntityTransform transform,
            EntityLerp interpolation,
            GenericEntity.Physics physics,
            int ticks,
            int boardingCooldown,
            EntityAttributes attributes,
            GenericEntity.Motion motion,
            GenericEntity.Head head,
            Map<String, EffectInstance> effects,
            int useRemaining,
            boolean baby,
            GenericEntity.BodyControl bodyControl,
            GenericEntity.Leash leash,
            GenericEntity.Kind kind
    ) {
        /**
         * A record with no living part yields null living fields, zero use ticks and baby false.
         * Equipment is not among the facts, which is why take restores equipment itself.
         */
        static Facts of(GenericEntity data) {
            GenericEntity.Living living = data.living;
            return new Facts(
                    data.metadata,
                    data.transform,
                    data.interpolation,
                    data.physics,
                    data.ticks,
                    data.boardingCooldown,
                    living == null ? null : living.attributes,
                    living == null ? null : living.motion,
                    living == null ? null : living.head,
                    living == null ? null : living.effects,
                    living == null ? 0 : living.useRemaining,
                    living != null && living.baby,
                    data.bodyControl,
                    data.leash,
                    data.kind
            );
        }
    }

    GenericActor(WorldView view, GenericEntity data) {
        this.view = view;
        this.data = data;
        entity = create(data.type, view);
        entity.setId(data.id);
        entity.setUUID(data.uuid);
        // Without metadata, only id and UUID are set and everything else stays at the factory's
        // defaults. Because data.metadata is null, the first save will snapshot metadata.
        if (data.metadata == null) {
            return;
        }
        EntityState.restoreMetadata(entity, data.metadata);
        if (entity instanceof LivingEntity living) {
            // For a living entity, data.living must be non-null here and in the calls below,
            // because its fields are read without a check.
            NativeAttributes.restore(living.getAttributes(), data.living.attributes);
        }
        EntityTransforms.restore(entity, data.transform);
        if (data.interpolation != null) {
            EntityInterpolation.restore(entity.getInterpolation(), data.interpolation);
        }
        entity.tickCount = data.ticks;
        EntityState.boardingCooldown(entity, data.boardingCooldown);
        EntityFields.restore(entity, data.physics);
        if (entity instanceof LivingEntity living) {
            LivingFields.restore(living, data.living.motion, data.living.head);
            MobEffects.restore(living, data.living.effects);
        }
        if (entity instanceof Mob mob) {
            LivingFields.restore(mob, data.bodyControl);
        }
        EntityKinds.restore(entity, data.kind, view);
        restoreEquipment();
    }

    static Entity create(String name, WorldView view) {
        return create(TYPES.computeIfAbsent(
                name,
                key -> BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(key))
        ), view);
    }

    private static <T extends Entity> T create(EntityType<T> type, WorldView view) {
        // The factory is called directly with the view as the level.
        return ((EntityType.EntityFactory<T>) FACTORY.get(type)).create(type, view);
    }

    void restoreEquipment() {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        // Every slot is written, and slots missing from the map get Item.EMPTY, so items from
        // earlier state are cleared. data.living must be non-null.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            living.setItemSlot(
                    slot(slot),
                    view.stack(data.living.equipment.getOrDefault(slot, Item.EMPTY))
            );
        }
        USED_ITEM.set(living, view.stack(data.living.usedItem));
        USE_REMAINING.set(living, data.living.useRemaining);
        SPIN_ITEM.set(
                living,
                data.living.spinItem == null ? null : view.stack(data.living.spinItem)
        );
    }

    void restoreLeash() {
        if (entity instanceof Leashable leashable) {
            Leashes.restore(leashable, data.leash, view);
        }
    }

    void park() {
        parked = true;
        saved = Facts.of(data);
        // The record points back at this actor, which is how take finds it.
        data.parked = this;
    }

    // Reuses the parked actor when the entity data has not changed since it was parked.
    static GenericActor take(WorldView view, GenericEntity data) {
        // Returns null unless the record's parked actor is a GenericActor, is still marked parked,
        // and has saved Facts equal to those of the current record. For example, a tick count that
        // changed since parking makes Facts unequal and prevents reuse.
        if (!(data.parked instanceof GenericActor parked)
                || !parked.parked
                || !parked.saved.equals(Facts.of(data))) {
            return null;
        }
        parked.parked = false;
        parked.data = data;
        parked.view = view;
        // A reused entity is rebound to the new view. Its level callback is cleared, its riding
        // links are emptied and its kind is rebound, and equipment is restored because Facts do
        // not compare it.
        LEVEL.set(parked.entity, view);
        parked.entity.setLevelCallback(EntityInLevelCallback.NULL);
        EntityState.riding(parked.entity, null, List.of());
        EntityKinds.bind(parked.entity, data.kind, view);
        parked.restoreEquipment();
        return parked;
    }

    @Override
    public Entity entity() {
        return entity;
    }

    @Override
    public void apply(Entities.RemoteUpdate update) {
        // EntityMotion gets the first chance at each update. Only updates it does not consume
        // reach the switch below.
        if (EntityMotion.receive(entity, update)) {
            return;
        }
        switch (update) {
            // The head yaw is approached over 3 interpolation steps.
            case Entities.Head head -> entity.lerpHeadTo(head.yaw(), 3);
            case Entities.Data metadata -> {
                EntityState.receiveMetadata(entity, metadata);
                metadataReceived = true;
            }
            case Entities.Event event -> EntityMotion.event(entity, event.event());
            case Entities.AttributeUpdate attributes -> {
                if (entity instanceof LivingEntity living) {
                    NativeAttributes.receive(living.getAttributes(), attributes.attributes());
                }
            }
            case Entities.Equipment equipment -> {
                if (entity instanceof LivingEntity living) {
                    equipment.items().forEach((slot, item) ->
                            living.setItemSlot(slot(slot), view.stack(item)));
                }
            }
            case Entities.Effect effect -> {
                if (entity instanceof LivingEntity living) {
                    MobEffects.receive(living, effect);
                }
            }
            case Entities.RemoveEffect effect -> {
                if (entity instanceof LivingEntity living) {
                    MobEffects.remove(living, effect.type());
                }
            }
            case Entities.LeashLink leash -> {
                if (entity instanceof Leashable leashable) {
                    leashable.setDelayedLeashHolderId(leash.holder());
                }
            }
            case Entities.Animation animation -> {
                if (!(entity instanceof LivingEntity living)) {
                    // Only living entities swing. Action 0 swings the main hand, 3 swings the off
                    // hand, and other actions are ignored.
                    return;
                }
                if (animation.action() == 0) {
                    living.swing(InteractionHand.MAIN_HAND);
                } else if (animation.action() == 3) {
                    living.swing(InteractionHand.OFF_HAND);
                }
            }
            case Entities.Power power -> {
                if (entity instanceof AbstractHurtingProjectile projectile) {
                    projectile.accelerationPower = power.acceleration();
                }
            }
            // Any update type not matched above is treated as a motion update that EntityMotion
            // should have consumed.
            default -> throw new IllegalArgumentException("movement packets belong to EntityMotion");
        }
    }

    void tick() {
        // The old position and rotation are recorded before the tick. Passengers advance through
        // rideTick instead of tick.
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (entity.isPassenger()) {
            entity.rideTick();
        } else {
            entity.tick();
        }
    }

    @Override
    public void save() {
        // Metadata is snapshotted only when an update arrived, when the entity's data is dirty, or
        // when none was ever saved. packDirty clears the dirty flags, so an unchanged entity skips
        // this on its next save.
        if (metadataReceived || entity.getEntityData().isDirty() || data.metadata == null) {
            data.metadata = EntityState.metadataSnapshot(entity, data.metadata);
            entity.getEntityData().packDirty();
            metadataReceived = false;
        }
        // The previous transform is passed in so its dimensions can be compared with the current
        // ones.
        data.transform = EntityTransforms.snapshot(entity, data.transform);
        InterpolationHandler interpolation = entity.getInterpolation();
        data.interpolation = interpolation == null ? null : EntityInterpolation.snapshot(interpolation);
        data.ticks = entity.tickCount;
        data.boardingCooldown = EntityState.boardingCooldown(entity);
        data.physics = EntityFields.snapshot(entity);
        if (entity instanceof LivingEntity living) {
            saveLiving(living);
        }
        if (entity instanceof Mob mob) {
            data.bodyControl = LivingFields.bodyControl(mob);
        }
        if (entity instanceof Leashable leashable) {
            data.leash = Leashes.snapshot(leashable, view);
        }
        data.kind = EntityKinds.snapshot(entity, view);
    }

    private void saveLiving(LivingEntity entity) {
        // The living part is created on first save for a living entity.
        if (data.living == null) {
            data.living = new GenericEntity.Living();
        }
        GenericEntity.Living living = data.living;
        living.attributes = NativeAttributes.snapshot(entity.getAttributes(), living.attributes);
        living.motion = LivingFields.motion(entity);
        living.head = LivingFields.head(entity);
        living.effects = MobEffects.snapshot(entity);
        living.usedItem = view.own(entity.getUseItem());
        living.useRemaining = entity.getUseItemRemainingTicks();
        ItemStack spinItem = (ItemStack) SPIN_ITEM.get(entity);
        living.spinItem = spinItem == null ? null : view.own(spinItem);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = entity.getItemBySlot(slot(slot));
            // Empty slots are removed from the map rather than stored. An absent entry means
            // empty, which matches the Item.EMPTY default that restoreEquipment uses.
            if (item.isEmpty()) {
                living.equipment.remove(slot);
            } else {
                living.equipment.put(slot, view.own(item));
            }
        }
        living.baby = entity.isBaby();
    }

    /**
     * Maps the packetevents equipment slots to Minecraft's. The switch covers every listed
     * constant, so each packet slot has exactly one target.
     */
    private static net.minecraft.world.entity.EquipmentSlot slot(EquipmentSlot slot) {
        return switch (slot) {
            case MAIN_HAND -> net.minecraft.world.entity.EquipmentSlot.MAINHAND;
            case OFF_HAND -> net.minecraft.world.entity.EquipmentSlot.OFFHAND;
            case BOOTS -> net.minecraft.world.entity.EquipmentSlot.FEET;
            case LEGGINGS -> net.minecraft.world.entity.EquipmentSlot.LEGS;
            case CHEST_PLATE -> net.minecraft.world.entity.EquipmentSlot.CHEST;
            case HELMET -> net.minecraft.world.entity.EquipmentSlot.HEAD;
            case BODY -> net.minecraft.world.entity.EquipmentSlot.BODY;
            case SADDLE -> net.minecraft.world.entity.EquipmentSlot.SADDLE;
        };
    }
}
