/* Stands in for Minecraft (not its code): the sixteen dye colors. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Dye colors in id order; written by lowercase name in data and by id on the network. */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public static final Codec<DyeColor> CODEC = Codec.STRING.xmap(name -> valueOf(name.toUpperCase(Locale.ROOT)),
            DyeColor::getSerializedName);
    /**
     * A bad id throws; Minecraft's gives white.
     */
    public static final StreamCodec<FriendlyByteBuf, DyeColor> STREAM_CODEC =
            StreamCodec.of((buffer, color) -> buffer.writeVarInt(color.ordinal()), buffer -> values()[buffer.readVarInt()]);

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
