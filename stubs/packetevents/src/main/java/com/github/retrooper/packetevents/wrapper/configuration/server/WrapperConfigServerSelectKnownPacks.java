/* Stands in for PacketEvents (not its code): the server.s offer of known packs. */
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.KnownPack;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/** A VarInt count, then namespace, id and version of each pack. */
@Getter
public class WrapperConfigServerSelectKnownPacks extends PacketWrapper<WrapperConfigServerSelectKnownPacks> {
    private List<KnownPack> knownPacks;

    public WrapperConfigServerSelectKnownPacks(List<KnownPack> knownPacks) {
        super(PacketType.Configuration.Server.SELECT_KNOWN_PACKS);
        this.knownPacks = knownPacks;
    }

    @Override
    public void read() {
        knownPacks = readList(KnownPack::read);
    }

    @Override
    public void write() {
        writeList(knownPacks, KnownPack::write);
    }
}
