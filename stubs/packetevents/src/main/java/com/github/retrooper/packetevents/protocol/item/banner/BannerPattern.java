/* Stands in for PacketEvents (not its code): a banner pattern. */
package com.github.retrooper.packetevents.protocol.item.banner;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.resources.ResourceLocation;

/** A banner pattern: its asset and translation key. */
public interface BannerPattern extends MappedEntity {

    ResourceLocation getAssetId();

    String getTranslationKey();
}
