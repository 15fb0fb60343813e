/* Stands in for Minecraft (not its code): item use cooldowns by cooldown group. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;

/** Remaining cooldown ticks per group; a stack's group is its use_cooldown group or its item name. */
public class ItemCooldowns {
    /**
     * Entries stay until removed or set to zero ticks, unlike Minecraft, where cooldowns run out
     * as ticks pass.
     */
    private final Map<Identifier, Integer> cooldowns = new HashMap<>();

    public boolean isOnCooldown(ItemStack stack) {
        return cooldowns.containsKey(getCooldownGroup(stack));
    }

    public Identifier getCooldownGroup(ItemStack stack) {
        DataComponents.UseCooldown cooldown = stack.get(DataComponents.USE_COOLDOWN);
        Identifier item = Identifier.parse(stack.typeHolder().getRegisteredName());
        return cooldown == null ? item : cooldown.cooldownGroup().orElse(item);
    }

    public void addCooldown(ItemStack stack, int ticks) {
        addCooldown(getCooldownGroup(stack), ticks);
    }

    public void addCooldown(Identifier group, int ticks) {
        if (ticks > 0) cooldowns.put(group, ticks);
        else cooldowns.remove(group);
    }

    public void removeCooldown(Identifier group) {
        cooldowns.remove(group);
    }
}
