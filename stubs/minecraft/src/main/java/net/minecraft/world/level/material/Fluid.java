/* Stands in for Minecraft (not its code): a fluid kind (still or flowing). */
package net.minecraft.world.level.material;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** Water, lava or no fluid; the still and flowing variants of one fluid are "the same". */
public class Fluid {
    private final String kind;
    private final boolean source;
    // Sessions on several threads share the fluids.
    private final Map<Integer, FluidState> states = new ConcurrentHashMap<>();
    private Fluid flowing = this;

    Fluid(String kind, boolean source) {
        this.kind = kind;
        this.source = source;
    }

    Fluid withFlowing(Fluid flowing) {
        this.flowing = flowing;
        return this;
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return (Holder.Reference<Fluid>) BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    public FluidState defaultFluidState() {
        return kind.equals("empty") ? state(0, false) : state(8, false);
    }

    public Fluid getFlowing() {
        return flowing;
    }

    /** A state of this fluid's flowing variant: amount 1 to 8, optionally falling. */
    public FluidState getFlowing(int amount, boolean falling) {
        // Any amount is accepted here; Minecraft throws for a level outside 1 to 8.
        return flowing.state(amount, falling);
    }

    private FluidState state(int amount, boolean falling) {
        return states.computeIfAbsent(amount * 2 + (falling ? 1 : 0), key -> new FluidState(this, amount, falling));
    }

    boolean isSource() {
        return source;
    }

    boolean isEmpty() {
        return kind.equals("empty");
    }

    boolean isRandomlyTicking() {
        return kind.equals("lava");
    }

    public boolean isSame(Fluid other) {
        return kind.equals(other.kind);
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}
