/* Stands in for Minecraft (not its code): how deep an entity is in each fluid. */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/** Per fluid tag: the fluid surface height above the box bottom, and whether the eyes are inside. */
public class EntityFluidInteraction {
    private final Map<TagKey<Fluid>, Tracker> trackerByFluid = new HashMap<>();

    public EntityFluidInteraction(Set<TagKey<Fluid>> fluids) {
        fluids.forEach(fluid -> trackerByFluid.put(fluid, new Tracker()));
    }

    public double getFluidHeight(TagKey<Fluid> fluid) {
        Tracker tracker = trackerByFluid.get(fluid);
        return tracker == null ? 0.0 : tracker.height;
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        Tracker tracker = trackerByFluid.get(fluid);
        return tracker != null && tracker.eyesInside;
    }

    /** Scans the blocks the box touches; fluid surfaces below the box bottom do not count. */
    public void update(Level level, AABB box, double eyeY) {
        trackerByFluid.values().forEach(tracker -> {
            tracker.height = 0.0;
            tracker.eyesInside = false;
        });
        if (box == null) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    FluidState fluid = level.getFluidState(pos.set(x, y, z));
                    if (fluid.isEmpty()) continue;
                    double top = y + fluid.getHeight(level, pos);
                    if (top < box.minY) continue;
                    trackerByFluid.forEach((tag, tracker) -> {
                        if (!fluid.is(tag)) return;
                        tracker.height = Math.max(tracker.height, top - box.minY);
                        if (eyeY >= pos.getY() && eyeY <= top) tracker.eyesInside = true;
                    });
                }
            }
        }
    }

    /** One fluid's contact. */
    static final class Tracker {
        double height;
        boolean eyesInside;
    }
}
