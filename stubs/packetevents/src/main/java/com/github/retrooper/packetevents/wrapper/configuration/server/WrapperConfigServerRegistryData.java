/* Stands in for PacketEvents (not its code): one registry's synchronised entries. */
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

/** The registry key, then a VarInt count of entries, each an identifier and optional NBT data. */
@Getter
@Setter
public class WrapperConfigServerRegistryData extends PacketWrapper<WrapperConfigServerRegistryData> {
    private ResourceLocation registryKey;
    private List<RegistryElement> elements;

    public WrapperConfigServerRegistryData(ResourceLocation registryKey, List<RegistryElement> elements) {
        super(PacketType.Configuration.Server.REGISTRY_DATA);
        this.registryKey = registryKey;
        this.elements = elements;
    }

    @Override
    public void read() {
        registryKey = readIdentifier();
        elements = readList(packet -> new RegistryElement(packet.readIdentifier(), packet.readOptional(PacketWrapper::readNBT)));
    }

    @Override
    public void write() {
        writeIdentifier(registryKey);
        writeList(elements, (packet, element) -> {
            packet.writeIdentifier(element.getId());
            packet.writeOptional(element.getData(), PacketWrapper::writeNBT);
        });
    }

    /** One entry: its name and its NBT data (null when the client has it from a known pack). */
    @lombok.Value
    public static class RegistryElement {
        ResourceLocation id;
        Object data;
    }
}
