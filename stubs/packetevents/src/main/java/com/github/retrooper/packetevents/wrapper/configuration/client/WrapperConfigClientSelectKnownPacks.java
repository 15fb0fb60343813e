/* Stands in for PacketEvents (not its code): the client's choice of known packs. */
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.KnownPack;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/** A VarInt count, then namespace, id and version of each pack. */
@Getter
public class WrapperConfigClientSelectKnownPacks extends PacketWrapper<WrapperConfigClientSelectKnownPacks> {
    private List<KnownPack> knownPacks;

    public WrapperConfigClientSelectKnownPacks(List<KnownPack> knownPacks) {
        super(PacketType.Configuration.Client.SELECT_KNOWN_PACKS);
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
