/* Stands in for Minecraft (not its code): a merchant's trades. */
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** The offers in order. */
public final class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantOffers> STREAM_CODEC =
            ByteBufCodecs.<RegistryFriendlyByteBuf, MerchantOffer>list(MerchantOffer.STREAM_CODEC).map(offers -> {
                MerchantOffers out = new MerchantOffers();
                out.addAll(offers);
                return out;
            }, offers -> offers);
}
