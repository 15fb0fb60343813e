/* Stands in for Minecraft (not its code): a villager's trades. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.trading.MerchantOffers;

/** Network form: VarInt container id, offers, VarInt villager level and xp, show-progress and can-restock flags. */
public class ClientboundMerchantOffersPacket {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundMerchantOffersPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                MerchantOffers.STREAM_CODEC.encode(buffer, packet.offers);
                buffer.writeVarInt(packet.villagerLevel);
                buffer.writeVarInt(packet.villagerXp);
                buffer.writeBoolean(packet.showProgress);
                buffer.writeBoolean(packet.canRestock);
            }, buffer -> new ClientboundMerchantOffersPacket(buffer.readVarInt(), MerchantOffers.STREAM_CODEC.decode(buffer),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean()));
    private final int containerId;
    private final MerchantOffers offers;
    private final int villagerLevel;
    private final int villagerXp;
    private final boolean showProgress;
    private final boolean canRestock;

    public ClientboundMerchantOffersPacket(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp,
                                           boolean showProgress, boolean canRestock) {
        this.containerId = containerId;
        this.offers = offers;
        this.villagerLevel = villagerLevel;
        this.villagerXp = villagerXp;
        this.showProgress = showProgress;
        this.canRestock = canRestock;
    }

    /**
     * Only the offers can be read back in this stub. Minecraft's class also has getters for the
     * container id, the villager level and xp, and the show-progress and can-restock flags.
     */
    public MerchantOffers getOffers() {
        return offers;
    }
}
