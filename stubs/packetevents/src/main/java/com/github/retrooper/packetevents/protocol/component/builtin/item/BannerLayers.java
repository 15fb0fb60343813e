/* Stands in for PacketEvents (not its code): the banner_patterns component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.protocol.color.DyeColor;
import com.github.retrooper.packetevents.protocol.item.banner.BannerPattern;
import java.util.List;
import lombok.Value;

/** A banner's pattern layers, bottom first. */
@Value
public class BannerLayers {
    List<Layer> layers;

    /** One layer: a pattern in a colour. */
    @Value
    public static class Layer {
        BannerPattern pattern;
        DyeColor color;
    }
}
