/* Stands in for PacketEvents (not its code): command suggestions. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import java.util.Optional;
import lombok.Getter;
import net.kyori.adventure.text.Component;

/** Transaction id, start and length (VarInts), then the matches (text and optional tooltip each). */
@Getter
public class WrapperPlayServerTabComplete extends PacketWrapper<WrapperPlayServerTabComplete> {
    private int transactionId;
    private CommandRange commandRange;
    private List<CommandMatch> commandMatches;

    public WrapperPlayServerTabComplete(int transactionId, CommandRange commandRange,
            List<CommandMatch> commandMatches) {
        super(PacketType.Play.Server.TAB_COMPLETE);
        this.transactionId = transactionId;
        this.commandRange = commandRange;
        this.commandMatches = commandMatches;
    }

    @Override
    public void read() {
        transactionId = readVarInt();
        commandRange = new CommandRange(readVarInt(), readVarInt());
        commandMatches = readList(packet -> new CommandMatch(packet.readString(), packet.readOptional(PacketWrapper::readComponent)));
    }

    @Override
    public void write() {
        writeVarInt(transactionId);
        writeVarInt(commandRange.getStart());
        writeVarInt(commandRange.getLength());
        writeList(commandMatches, (packet, match) -> {
            packet.writeString(match.getText());
            packet.writeOptional(match.getTooltip(), PacketWrapper::writeComponent);
        });
    }

    /**
     * Always present in this stub; PacketEvents leaves it empty on versions without a transaction
     * id.
     */
    public Optional<Integer> getTransactionId() {
        return Optional.of(transactionId);
    }

    /** The replaced part of the input: start and length. */
    @lombok.Value
    public static class CommandRange {
        int start;
        int length;
    }

    /** A suggestion and its tooltip (null when none). */
    @lombok.Value
    public static class CommandMatch {
        String text;
        Component tooltip;
    }
}
