/* Stands in for Minecraft (not its code): something that owns synched entity data. */
package net.minecraft.network.syncher;

import java.util.List;

/** Told when synched values change. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
