/* Stands in for PacketEvents (not its code): the use_effects component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import lombok.Value;

/** How using the item affects its user: sprinting allowed, vibrations on interaction, speed factor. */
@Value
public class ItemUseEffects {
    boolean canSprint;
    boolean interactVibrations;
    float speedMultiplier;
}
