/* Stands in for Minecraft (not its code): the stack on the cursor. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Network form: one optional stack. */
public record ClientboundSetCursorItemPacket(ItemStack contents) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetCursorItemPacket> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.map(ClientboundSetCursorItemPacket::new, ClientboundSetCursorItemPacket::contents);
}
