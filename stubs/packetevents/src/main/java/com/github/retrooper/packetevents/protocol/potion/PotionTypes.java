/* Stands in for PacketEvents (not its code): the mob effect registry in vanilla order. */
package com.github.retrooper.packetevents.protocol.potion;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;

/** The mob effects; network id = position in vanilla's effect registry. */
public final class PotionTypes {

    private static final SimpleRegistry<PotionType> REGISTRY = SimpleRegistry.of("mob_effect", SimpleRegistry.words("""
        speed slowness haste mining_fatigue strength instant_health instant_damage jump_boost nausea regeneration
        resistance fire_resistance water_breathing invisibility blindness night_vision hunger weakness poison wither
        health_boost absorption saturation glowing levitation luck unluck slow_falling conduit_power dolphins_grace
        bad_omen hero_of_the_village darkness trial_omen raid_omen wind_charged weaving oozing infested
        breath_of_the_nautilus"""), Entry::new);

    /**
     * Only this effect has a constant here, while the PacketEvents class defines a constant for
     * each effect; reach the others through getRegistry.
     */
    public static final PotionType SPEED = REGISTRY.getByName("speed");

    private PotionTypes() {
    }

    private static final class Entry extends MappedEntry implements PotionType {
        Entry(ResourceLocation name, int id) {
            super(name, id);
        }
    }

    public static IRegistry<PotionType> getRegistry() {
        return REGISTRY;
    }
}
