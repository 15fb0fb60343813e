/* Stands in for PacketEvents (not its code): a merchant's trades. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.recipe.data.MerchantOffer;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/** Container id (VarInt), the offers, villager level and xp (VarInts), show progress, can restock. */
@Getter
public class WrapperPlayServerMerchantOffers extends PacketWrapper<WrapperPlayServerMerchantOffers> {
    private int containerId;
    private List<MerchantOffer> merchantOffers;
    private int villagerLevel;
    private int villagerXp;
    private boolean showProgress;
    private boolean canRestock;

    public WrapperPlayServerMerchantOffers(int containerId, List<MerchantOffer> merchantOffers, int villagerLevel,
            int villagerXp, boolean showProgress, boolean canRestock) {
        super(PacketType.Play.Server.MERCHANT_OFFERS);
        this.containerId = containerId;
        this.merchantOffers = merchantOffers;
        this.villagerLevel = villagerLevel;
        this.villagerXp = villagerXp;
        this.showProgress = showProgress;
        this.canRestock = canRestock;
    }

    @Override
    public void read() {
        containerId = readVarInt();
        merchantOffers = readList(MerchantOffer::read);
        villagerLevel = readVarInt();
        villagerXp = readVarInt();
        showProgress = readBoolean();
        canRestock = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(containerId);
        writeList(merchantOffers, MerchantOffer::write);
        writeVarInt(villagerLevel);
        writeVarInt(villagerXp);
        writeBoolean(showProgress);
        writeBoolean(canRestock);
    }
}
