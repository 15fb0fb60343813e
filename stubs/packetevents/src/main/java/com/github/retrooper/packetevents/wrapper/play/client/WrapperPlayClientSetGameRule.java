/* Stands in for PacketEvents (not its code): game rule changes from the game rule screen. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/** A VarInt count, then each rule's identifier and value string. */
@Getter
public class WrapperPlayClientSetGameRule extends PacketWrapper<WrapperPlayClientSetGameRule> {
    private List<Entry> entries;

    public WrapperPlayClientSetGameRule(List<Entry> entries) {
        super(PacketType.Play.Client.SET_GAME_RULE);
        this.entries = entries;
    }

    @Override
    public void read() {
        entries = readList(packet -> new Entry(packet.readIdentifier(), packet.readString()));
    }

    @Override
    public void write() {
        writeList(entries, (packet, entry) -> {
            packet.writeIdentifier(entry.getGameRule());
            packet.writeString(entry.getValue());
        });
    }

    /** One rule and its new value. */
    @lombok.Value
    public static class Entry {
        ResourceLocation gameRule;
        String value;
    }
}
