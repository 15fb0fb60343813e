/* Stands in for PacketEvents (not its code): a kind of slot display with its codec. */
package com.github.retrooper.packetevents.protocol.recipe.display.slot;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A slot display kind; read decodes one display of this kind (after its type id). */
public interface SlotDisplayType<T> extends MappedEntity {

    T read(PacketWrapper<?> packet);
}
