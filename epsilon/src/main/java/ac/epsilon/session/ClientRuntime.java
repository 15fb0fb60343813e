package ac.epsilon.session;

import ac.epsilon.inventory.ItemCodec;
import ac.epsilon.world.WorldRules;

/**
 * Item codec and world rules used by a client session.
 */
public record ClientRuntime(ItemCodec items, WorldRules world) {}
