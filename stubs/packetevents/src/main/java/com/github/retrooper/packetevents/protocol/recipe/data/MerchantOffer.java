/* Stands in for PacketEvents (not its code): one merchant trade. */
package com.github.retrooper.packetevents.protocol.recipe.data;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Value;

/**
 * First cost, result stack, optional second cost, out of stock, then uses, max uses, xp, special price
 * (ints), price multiplier (float) and demand (int).
 */
@Value
public class MerchantOffer {
    MerchantItemCost firstInputCost;
    ItemStack output;
    MerchantItemCost secondInputCost;
    boolean outOfStock;
    int uses;
    int maxUses;
    int xp;
    int specialPrice;
    float priceMultiplier;
    int demand;

    public static MerchantOffer read(PacketWrapper<?> packet) {
        return new MerchantOffer(MerchantItemCost.read(packet), packet.readItemStack(), packet.readOptional(MerchantItemCost::read),
            packet.readBoolean(), packet.readInt(), packet.readInt(), packet.readInt(), packet.readInt(), packet.readFloat(),
            packet.readInt());
    }

    public static void write(PacketWrapper<?> packet, MerchantOffer offer) {
        MerchantItemCost.write(packet, offer.firstInputCost);
        packet.writeItemStack(offer.output);
        packet.writeOptional(offer.secondInputCost, MerchantItemCost::write);
        packet.writeBoolean(offer.outOfStock);
        packet.writeInt(offer.uses);
        packet.writeInt(offer.maxUses);
        packet.writeInt(offer.xp);
        packet.writeInt(offer.specialPrice);
        packet.writeFloat(offer.priceMultiplier);
        packet.writeInt(offer.demand);
    }
}
