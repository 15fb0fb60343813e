/* Stands in for PacketEvents (not its code): the attribute registry in vanilla order. */
package com.github.retrooper.packetevents.protocol.attribute;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;

/** The entity attributes; network id = position in vanilla's attribute registry. */
public final class Attributes {

    /**
     * One fixed name list serves every version here, whereas PacketEvents reads attribute ids per
     * client version from its mapping files.
     */
    private static final SimpleRegistry<Attribute> REGISTRY = SimpleRegistry.of("attribute", SimpleRegistry.words("""
        armor armor_toughness attack_damage attack_knockback attack_speed block_break_speed block_interaction_range
        burning_time camera_distance explosion_knockback_resistance entity_interaction_range fall_damage_multiplier
        flying_speed follow_range gravity jump_strength knockback_resistance luck max_absorption max_health
        mining_efficiency movement_efficiency movement_speed oxygen_bonus safe_fall_distance scale sneaking_speed
        spawn_reinforcements step_height submerged_mining_speed sweeping_damage_ratio tempt_range
        water_movement_efficiency waypoint_transmit_range waypoint_receive_range"""), Entry::new);

    private Attributes() {
    }

    private static final class Entry extends MappedEntry implements Attribute {
        Entry(ResourceLocation name, int id) {
            super(name, id);
        }
    }

    public static IRegistry<Attribute> getRegistry() {
        return REGISTRY;
    }
}
