/* Stands in for Minecraft (not its code): a data-driven enchantment definition. */
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;

import java.util.Map;

/** An enchantment as its data pack or the server defines it; the fields are kept as read. */
public record Enchantment(Map<String, Object> definition) {
    public static final Codec<Enchantment> CODEC = Codec.of((ops, value) -> value.definition,
            (ops, plain) -> new Enchantment(Codec.map(plain)));
}
