/* Stands in for Minecraft (not its code): the glow item frame. */
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An item frame that glows. */
public class GlowItemFrame extends ItemFrame {
    public GlowItemFrame(EntityType<? extends GlowItemFrame> type, Level level) {
        super(type, level);
    }
}
