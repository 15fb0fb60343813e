/* Stands in for Minecraft (not its code): one villager trade. */
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Costs, result and trade counters. */
public final class MerchantOffer {
    /**
     * Network form: cost A, result, optional cost B, out-of-stock flag, uses, max uses, xp, special
     * price difference, price multiplier, demand.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantOffer> STREAM_CODEC = StreamCodec.of((buffer, offer) -> {
        ItemCost.STREAM_CODEC.encode(buffer, offer.costA);
        ItemStack.STREAM_CODEC.encode(buffer, offer.result);
        buffer.writeOptional(offer.costB, ItemCost.STREAM_CODEC);
        buffer.writeBoolean(offer.uses >= offer.maxUses);
        buffer.writeInt(offer.uses);
        buffer.writeInt(offer.maxUses);
        buffer.writeInt(offer.xp);
        buffer.writeInt(offer.specialPriceDiff);
        buffer.writeFloat(offer.priceMultiplier);
        buffer.writeInt(offer.demand);
    }, buffer -> {
        ItemCost costA = ItemCost.STREAM_CODEC.decode(buffer);
        ItemStack result = ItemStack.STREAM_CODEC.decode(buffer);
        Optional<ItemCost> costB = buffer.readOptional(ItemCost.STREAM_CODEC);
        boolean outOfStock = buffer.readBoolean();
        MerchantOffer offer = new MerchantOffer(costA, costB, result, buffer.readInt(), buffer.readInt(), buffer.readInt(),
                buffer.readInt(), buffer.readFloat(), buffer.readInt());
        if (outOfStock) offer.uses = offer.maxUses;
        return offer;
    });
    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final int specialPriceDiff;
    private final float priceMultiplier;
    private final int demand;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
                         int specialPriceDiff, float priceMultiplier, int demand) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.specialPriceDiff = specialPriceDiff;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
    }

    public ItemCost getItemCostA() {
        return costA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }
}
