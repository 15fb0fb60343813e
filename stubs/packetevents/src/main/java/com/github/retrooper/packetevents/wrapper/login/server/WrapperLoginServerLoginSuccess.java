/* Stands in for PacketEvents (not its code): the login success that carries the player's profile. */
package com.github.retrooper.packetevents.wrapper.login.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The game profile: UUID, name, then a VarInt count of properties (name, value, optional signature). */
@Getter
public class WrapperLoginServerLoginSuccess extends PacketWrapper<WrapperLoginServerLoginSuccess> {
    private UserProfile userProfile;

    public WrapperLoginServerLoginSuccess(PacketSendEvent event) {
        super(event);
    }

    public WrapperLoginServerLoginSuccess(UserProfile userProfile) {
        super(PacketType.Login.Server.LOGIN_SUCCESS);
        this.userProfile = userProfile;
    }

    @Override
    public void read() {
        userProfile = new UserProfile(readUUID(), readString(), readList(packet -> new UserProfile.Property(
            packet.readString(), packet.readString(), packet.readOptional(PacketWrapper::readString))));
    }

    @Override
    public void write() {
        writeUUID(userProfile.getUUID());
        writeString(userProfile.getName());
        writeList(userProfile.getProperties(), (packet, property) -> {
            packet.writeString(property.name());
            packet.writeString(property.value());
            packet.writeOptional(property.signature(), PacketWrapper::writeString);
        });
    }
}
