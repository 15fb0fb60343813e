/*
 * Mirrors a saved InteractionEntity record as a live Interaction entity. The constructor copies
 * id, UUID, metadata, transform, tick count, boarding cooldown and the last attack from the record
 * into the entity. save writes those same values back into the same record. apply sends each
 * remote update to the motion handler first and only then to metadata. The superclass keeps its
 * attack in a private nested record, so ActionAccess binds method handles to it once, when the
 * class is initialised.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.entity.InteractionEntity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.AABB;

final class InteractionActor extends Interaction implements ModeledActor {
    private static final ActionAccess ATTACK = ActionAccess.bind();
    private final InteractionEntity data;

    InteractionActor(WorldView level, InteractionEntity data) {
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("interaction")), level);
        this.data = data;
        setId(data.id);
        setUUID(data.uuid);
        // A record without metadata gets only its id and UUID, and every later restore step is
        // skipped. The entity then keeps the superclass defaults for transform, ticks, cooldown
        // and attack.
        if (data.metadata == null) return;
        EntityState.restoreMetadata(this, data.metadata);
        EntityTransforms.restore(this, data.transform);
        tickCount = data.ticks;
        boardingCooldown = data.boardingCooldown;
        ATTACK.restore(this, data.attack);
    }

    @Override
    public Entity entity() {
        return this;
    }

    static AABB box(InteractionEntity data) {
        return EntityTransforms.box(data.transform);
    }

    @Override
    public void apply(Entities.RemoteUpdate update) {
        // When EntityMotion.receive returns true it has handled the update, so the update is not
        // also checked as metadata. Any update that neither handler matches is ignored.
        if (EntityMotion.receive(this, update)) return;
        if (update instanceof Entities.Data metadata) EntityState.receiveMetadata(this, metadata);
    }

    @Override
    public void save() {
        // The previous metadata and transform stored in the record are passed in next to the
        // entity when each new snapshot is taken.
        data.metadata = EntityState.metadataSnapshot(this, data.metadata);
        data.transform = EntityTransforms.snapshot(this, data.transform);
        data.ticks = tickCount;
        data.boardingCooldown = boardingCooldown;
        data.attack = ATTACK.snapshot(this);
    }

    // Reflective access to the private Interaction.PlayerAction record behind the "attack" field.
    private record ActionAccess(VarHandle field, MethodHandle create, MethodHandle player, MethodHandle timestamp) {
        /**
         * Finds the nested PlayerAction class by name and opens a private lookup into it. That
         * lookup yields the (UUID, long) constructor and the player and timestamp accessors. Any
         * failed lookup throws ExceptionInInitializerError, so InteractionActor itself fails to
         * initialise.
         */
        private static ActionAccess bind() {
            try {
                Class<?> action = Class.forName("net.minecraft.world.entity.Interaction$PlayerAction");
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(action, MethodHandles.lookup());
                return new ActionAccess(
                    EntityState.field(Interaction.class, "attack", action),
                    lookup.findConstructor(action, MethodType.methodType(void.class, UUID.class, long.class)),
                    lookup.findVirtual(action, "player", MethodType.methodType(UUID.class)),
                    lookup.findVirtual(action, "timestamp", MethodType.methodType(long.class))
                );
            } catch (ReflectiveOperationException failure) {
                throw new ExceptionInInitializerError(failure);
            }
        }

        private void restore(Entity entity, InteractionEntity.Action action) {
            try {
                // A null saved action clears the attack field. Otherwise a new PlayerAction is
                // built from the saved player and timestamp.
                field.set(entity, action == null ? null : create.invoke(action.player(), action.timestamp()));
            } catch (Throwable failure) {
                throw new IllegalStateException("restore interaction attack", failure);
            }
        }

        private InteractionEntity.Action snapshot(Entity entity) {
            Object action = field.get(entity);
            // An entity with no recorded attack saves null, which restore turns back into a
            // cleared field.
            if (action == null) return null;
            try {
                return new InteractionEntity.Action((UUID) player.invoke(action), (long) timestamp.invoke(action));
            } catch (Throwable failure) {
                throw new IllegalStateException("read interaction attack", failure);
            }
        }
    }
}
