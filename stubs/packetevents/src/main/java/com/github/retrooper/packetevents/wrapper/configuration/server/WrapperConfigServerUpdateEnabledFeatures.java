/* Stands in for PacketEvents (not its code): the enabled feature flags. */
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.LinkedHashSet;
import java.util.Set;
import lombok.Getter;

/** A VarInt count, then the feature identifiers. */
@Getter
public class WrapperConfigServerUpdateEnabledFeatures extends PacketWrapper<WrapperConfigServerUpdateEnabledFeatures> {
    private Set<ResourceLocation> features;

    public WrapperConfigServerUpdateEnabledFeatures(Set<ResourceLocation> features) {
        super(PacketType.Configuration.Server.UPDATE_ENABLED_FEATURES);
        this.features = features;
    }

    @Override
    public void read() {
        features = readCollection(LinkedHashSet::new, PacketWrapper::readIdentifier);
    }

    @Override
    public void write() {
        writeList(features, PacketWrapper::writeIdentifier);
    }
}
