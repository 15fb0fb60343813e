/* Stands in for PacketEvents (not its code): game rule values. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Map;
import lombok.Getter;

/** A VarInt count, then each rule's identifier and value string. */
@Getter
public class WrapperPlayServerGameRuleValues extends PacketWrapper<WrapperPlayServerGameRuleValues> {
    private Map<ResourceLocation, String> values;

    /** The type argument is always GAME_RULE_VALUES. */
    public WrapperPlayServerGameRuleValues(PacketTypeCommon type, Map<ResourceLocation, String> values) {
        super(PacketType.Play.Server.GAME_RULE_VALUES);
        this.values = values;
    }

    @Override
    public void read() {
        values = readMap(PacketWrapper::readIdentifier, PacketWrapper::readString);
    }

    @Override
    public void write() {
        writeMap(values, PacketWrapper::writeIdentifier, PacketWrapper::writeString);
    }
}
