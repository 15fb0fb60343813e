/* Stands in for PacketEvents (not its code): the provides_banner_patterns component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.protocol.item.banner.BannerPattern;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import lombok.Value;

/** The banner patterns a pattern item provides in a loom: a tag. */
@Value
public class ItemProvidesBannerPatterns {
    MappedEntitySet<BannerPattern> set;
}
