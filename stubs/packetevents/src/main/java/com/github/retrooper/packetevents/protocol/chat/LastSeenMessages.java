/* Stands in for PacketEvents (not its code): the acknowledgement of chat messages a client has seen. */
package com.github.retrooper.packetevents.protocol.chat;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Arrays;
import java.util.BitSet;

/** The last-seen messages of signed chat. */
public final class LastSeenMessages {

    private LastSeenMessages() {
    }

    /** An update: VarInt offset, a 20-bit set in 3 bytes, and a checksum byte. */
    public static final class Update {
        private final int offset;
        private final BitSet acknowledged;
        private final byte checksum;

        public Update(int offset, BitSet acknowledged, byte checksum) {
            this.offset = offset;
            this.acknowledged = acknowledged;
            this.checksum = checksum;
        }

        public static Update read(PacketWrapper<?> packet) {
            return new Update(packet.readVarInt(), BitSet.valueOf(packet.readBytes(3)), packet.readByte());
        }

        public static void write(PacketWrapper<?> packet, Update update) {
            packet.writeVarInt(update.offset);
            packet.writeBytes(Arrays.copyOf(update.acknowledged.toByteArray(), 3));
            packet.writeByte(update.checksum);
        }

        public int getOffset() {
            return offset;
        }

        public BitSet getAcknowledged() {
            return acknowledged;
        }

        public byte getChecksum() {
            return checksum;
        }
    }
}
