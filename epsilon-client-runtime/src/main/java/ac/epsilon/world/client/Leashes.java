/*
 * Converts leash state between a Leashable entity and a GenericEntity.Leash. restore clears the
 * leash data when nothing was saved. Otherwise it sets the delayed holder id and resolves the
 * saved holder reference through the world view. snapshot reads the private delayed id through a
 * VarHandle and turns the holder entity back into a reference with level.identity.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.GenericEntity;

import java.lang.invoke.VarHandle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;

final class Leashes {
    private static final VarHandle DELAYED_HOLDER = EntityState.field(
        Leashable.LeashData.class,
        "delayedLeashHolderId",
        int.class
    );

    private Leashes() {}

    static void restore(Leashable entity, GenericEntity.Leash saved, WorldView level) {
        if (saved == null) {
            entity.setLeashData(null);
            return;
        }
        entity.setDelayedLeashHolderId(saved.delayedHolder());
        // A null saved holder leaves the leash with only the delayed holder id.
        entity.getLeashData().leashHolder = saved.holder() == null ? null : level.referenced(saved.holder());
    }

    static GenericEntity.Leash snapshot(Leashable entity, WorldView level) {
        Leashable.LeashData data = entity.getLeashData();
        if (data == null) return null;
        Entity holder = data.leashHolder;
        return new GenericEntity.Leash(
            (int) DELAYED_HOLDER.get(data),
            holder == null ? null : level.identity(holder)
        );
    }
}
