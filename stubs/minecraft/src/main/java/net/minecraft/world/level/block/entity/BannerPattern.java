/* Stands in for Minecraft (not its code): a banner pattern definition. */
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A banner pattern: its texture and its name's translation key. */
public record BannerPattern(Identifier assetId, String translationKey) {
    /**
     * A missing translation_key decodes to null in this stub, whereas Minecraft's record codec
     * reports the field as missing.
     */
    public static final Codec<BannerPattern> CODEC = Codec.of((ops, pattern) -> {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("asset_id", pattern.assetId.toString());
        out.put("translation_key", pattern.translationKey);
        return out;
    }, (ops, plain) -> new BannerPattern(Identifier.parse((String) Codec.map(plain).get("asset_id")),
            (String) Codec.map(plain).get("translation_key")));
    public static final StreamCodec<FriendlyByteBuf, BannerPattern> STREAM_CODEC = StreamCodec.of((buffer, pattern) -> {
        buffer.writeIdentifier(pattern.assetId);
        buffer.writeUtf(pattern.translationKey);
    }, buffer -> new BannerPattern(buffer.readIdentifier(), buffer.readUtf()));
}
