/* Stands in for Minecraft (not its code): the painting. */
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.level.Level;

/** A painting; its variant is not modelled. */
public class Painting extends BlockAttachedEntity {
    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }
}
