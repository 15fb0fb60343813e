/* Stands in for PacketEvents (not its code): tags (the configuration update has the same body). */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import java.util.Map;
import lombok.Getter;

/** A VarInt count of registries; each its key, then a VarInt count of tags, each a name and a list of VarInt ids. */
@Getter
public class WrapperPlayServerTags extends PacketWrapper<WrapperPlayServerTags> {
    private Map<ResourceLocation, List<Tag>> tagMap;

    public WrapperPlayServerTags(Map<ResourceLocation, List<Tag>> tagMap) {
        super(PacketType.Play.Server.TAGS);
        this.tagMap = tagMap;
    }

    @Override
    public void read() {
        tagMap = readMap(PacketWrapper::readIdentifier, packet -> packet.readList(Tag::read));
    }

    @Override
    public void write() {
        writeMap(tagMap, PacketWrapper::writeIdentifier, (packet, tags) -> packet.writeList(tags, Tag::write));
    }

    /** A tag: its name and its entries' ids. */
    @lombok.Value
    public static class Tag {
        ResourceLocation key;
        List<Integer> values;

        static Tag read(PacketWrapper<?> packet) {
            return new Tag(packet.readIdentifier(), packet.readList(PacketWrapper::readVarInt));
        }

        static void write(PacketWrapper<?> packet, Tag tag) {
            packet.writeIdentifier(tag.key);
            packet.writeList(tag.values, PacketWrapper::writeVarInt);
        }
    }
}
