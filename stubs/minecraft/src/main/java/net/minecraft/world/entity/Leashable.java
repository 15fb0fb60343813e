/* Stands in for Minecraft (not its code): an entity that can be leashed. */
package net.minecraft.world.entity;

/** Leash state: the holder, or the holder's entity id while it is not yet known. */
public interface Leashable {
    LeashData getLeashData();

    void setLeashData(LeashData data);

    default void setDelayedLeashHolderId(int id) {
        LeashData data = new LeashData();
        data.delayedLeashHolderId = id;
        setLeashData(data);
    }

    default boolean isLeashed() {
        return getLeashData() != null && getLeashData().leashHolder != null;
    }

    /** Who holds the leash. */
    final class LeashData {
        private int delayedLeashHolderId;
        public Entity leashHolder;

        public int delayedLeashHolderId() {
            return delayedLeashHolderId;
        }
    }
}
