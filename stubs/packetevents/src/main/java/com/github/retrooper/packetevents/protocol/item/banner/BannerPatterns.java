/* Stands in for PacketEvents (not its code): the banner patterns, vanilla's as fallback for the synced ones. */
package com.github.retrooper.packetevents.protocol.item.banner;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;
import java.util.Map;

/** Vanilla's banner patterns in registry order, used when a server synchronised none. */
public final class BannerPatterns {

    /**
     * Ids here are positions in this fixed name list, the same for every client version, whereas
     * PacketEvents takes banner pattern ids from per-version mappings; this stub also declares no
     * pattern constants.
     */
    private static final SimpleRegistry<BannerPattern> REGISTRY = SimpleRegistry.of("banner_pattern", SimpleRegistry.words("""
        base border bricks circle creeper cross curly_border diagonal_left diagonal_right diagonal_up_left
        diagonal_up_right flow flower globe gradient gradient_up guster half_horizontal half_horizontal_bottom
        half_vertical half_vertical_right mojang piglin rhombus skull small_stripes square_bottom_left
        square_bottom_right square_top_left square_top_right straight_cross stripe_bottom stripe_center
        stripe_downleft stripe_downright stripe_left stripe_middle stripe_right stripe_top triangle_bottom
        triangle_top triangles_bottom triangles_top"""), (name, id) -> of(name, id, null));

    private BannerPatterns() {
    }

    /** A pattern from a registry element's NBT (asset_id, translation_key), or vanilla's naming without data. */
    public static BannerPattern of(ResourceLocation name, int id, Object data) {
        if (data instanceof Map<?, ?> map) {
            return new Entry(name, id, new ResourceLocation((String) map.get("asset_id")), (String) map.get("translation_key"));
        }
        return new Entry(name, id, name, "block.minecraft.banner." + name.getKey());
    }

    public static IRegistry<BannerPattern> getRegistry() {
        return REGISTRY;
    }

    private static final class Entry extends MappedEntry implements BannerPattern {
        private final ResourceLocation assetId;
        private final String translationKey;

        Entry(ResourceLocation name, int id, ResourceLocation assetId, String translationKey) {
            super(name, id);
            this.assetId = assetId;
            this.translationKey = translationKey;
        }

        @Override
        public ResourceLocation getAssetId() {
            return assetId;
        }

        @Override
        public String getTranslationKey() {
            return translationKey;
        }
    }
}
