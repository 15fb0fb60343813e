/* Stands in for PacketEvents (not its code): a signed chat command. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.chat.LastSeenMessages;
import com.github.retrooper.packetevents.protocol.chat.MessageSignData;
import com.github.retrooper.packetevents.protocol.chat.SaltSignature;
import com.github.retrooper.packetevents.protocol.chat.SignedCommandArgument;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.time.Instant;
import java.util.List;
import lombok.Getter;

/**
 * Command, timestamp (long millis), salt (long), the argument signatures (VarInt count; name and 256 bytes each), then
 * the last-seen update.
 */
@Getter
public class WrapperPlayClientChatCommand extends PacketWrapper<WrapperPlayClientChatCommand> {
    private String command;
    private MessageSignData messageSignData;
    private List<SignedCommandArgument> signedArguments;
    private LastSeenMessages.Update lastSeenMessages;

    public WrapperPlayClientChatCommand(String command, MessageSignData messageSignData,
            List<SignedCommandArgument> signedArguments, LastSeenMessages.Update lastSeenMessages) {
        super(PacketType.Play.Client.CHAT_COMMAND);
        this.command = command;
        this.messageSignData = messageSignData;
        this.signedArguments = signedArguments;
        this.lastSeenMessages = lastSeenMessages;
    }

    /**
     * Reads one fixed layout for every protocol version, whereas PacketEvents branches on the
     * version, so command packets from older clients would not parse the same way here.
     */
    @Override
    public void read() {
        command = readString();
        Instant timestamp = Instant.ofEpochMilli(readLong());
        messageSignData = new MessageSignData(new SaltSignature(readLong(), new byte[0]), timestamp);
        signedArguments = readList(packet -> new SignedCommandArgument(packet.readString(), packet.readBytes(256)));
        lastSeenMessages = LastSeenMessages.Update.read(this);
    }

    @Override
    public void write() {
        writeString(command);
        writeLong(messageSignData.getTimestamp().toEpochMilli());
        writeLong(messageSignData.getSaltSignature().getSalt());
        writeList(signedArguments, (packet, argument) -> {
            packet.writeString(argument.getArgument());
            packet.writeBytes(argument.getSignature());
        });
        LastSeenMessages.Update.write(this, lastSeenMessages);
    }
}
