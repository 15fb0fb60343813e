/* Stands in for Minecraft (not its code): a minecart with a command block. */
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A command block minecart. */
public class MinecartCommandBlock extends Entity {
    public MinecartCommandBlock(EntityType<? extends MinecartCommandBlock> type, Level level) {
        super(type, level);
    }
}
