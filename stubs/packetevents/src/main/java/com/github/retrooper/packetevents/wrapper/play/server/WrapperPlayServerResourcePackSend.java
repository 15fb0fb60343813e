/* Stands in for PacketEvents (not its code): the play resource pack push. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.UUID;
import lombok.Getter;
import net.kyori.adventure.text.Component;

/** Pack UUID, URL, hash, required flag and an optional prompt. */
@Getter
public class WrapperPlayServerResourcePackSend extends PacketWrapper<WrapperPlayServerResourcePackSend> {
    private UUID packId;
    private String url;
    private String hash;
    private boolean required;
    private Component prompt;

    public WrapperPlayServerResourcePackSend(UUID packId, String url, String hash, boolean required, Component prompt) {
        super(PacketType.Play.Server.RESOURCE_PACK_SEND);
        this.packId = packId;
        this.url = url;
        this.hash = hash;
        this.required = required;
        this.prompt = prompt;
    }

    @Override
    public void read() {
        packId = readUUID();
        url = readString();
        hash = readString();
        required = readBoolean();
        prompt = readOptional(PacketWrapper::readComponent);
    }

    @Override
    public void write() {
        writeUUID(packId);
        writeString(url);
        writeString(hash);
        writeBoolean(required);
        writeOptional(prompt, PacketWrapper::writeComponent);
    }
}
