/* Stands in for PacketEvents (not its code): a chat message. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.chat.LastSeenMessages;
import com.github.retrooper.packetevents.protocol.chat.MessageSignData;
import com.github.retrooper.packetevents.protocol.chat.SaltSignature;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.time.Instant;
import java.util.Optional;
import lombok.Getter;

/** Message, timestamp (long millis), salt (long), optional 256-byte signature, then the last-seen update. */
@Getter
public class WrapperPlayClientChatMessage extends PacketWrapper<WrapperPlayClientChatMessage> {
    private String message;
    private MessageSignData messageSignData;
    private LastSeenMessages.Update lastSeenMessages;

    public WrapperPlayClientChatMessage(String message, MessageSignData messageSignData,
            LastSeenMessages.Update lastSeenMessages) {
        super(PacketType.Play.Client.CHAT_MESSAGE);
        this.message = message;
        this.messageSignData = messageSignData;
        this.lastSeenMessages = lastSeenMessages;
    }

    /**
     * Reads one fixed layout for all protocol versions; PacketEvents branches on the client
     * version for chat signing data.
     */
    @Override
    public void read() {
        message = readString();
        Instant timestamp = Instant.ofEpochMilli(readLong());
        long salt = readLong();
        byte[] signature = readOptional(packet -> packet.readBytes(256));
        messageSignData = new MessageSignData(new SaltSignature(salt, signature == null ? new byte[0] : signature), timestamp);
        lastSeenMessages = LastSeenMessages.Update.read(this);
    }

    @Override
    public void write() {
        writeString(message);
        writeLong(messageSignData.getTimestamp().toEpochMilli());
        writeLong(messageSignData.getSaltSignature().getSalt());
        byte[] signature = messageSignData.getSaltSignature().getSignature();
        writeOptional(signature.length == 0 ? null : signature, PacketWrapper::writeBytes);
        LastSeenMessages.Update.write(this, lastSeenMessages);
    }

    /**
     * After read this is never empty here, whereas PacketEvents leaves it empty for versions
     * without signing data.
     */
    public Optional<MessageSignData> getMessageSignData() {
        return Optional.ofNullable(messageSignData);
    }
}
