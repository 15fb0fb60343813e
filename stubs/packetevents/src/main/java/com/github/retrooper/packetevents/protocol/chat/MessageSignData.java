/* Stands in for PacketEvents (not its code): the signing data of a chat message or command. */
package com.github.retrooper.packetevents.protocol.chat;

import java.time.Instant;
import lombok.Value;

/** Salt and signature, and the message's timestamp. */
@Value
public class MessageSignData {
    SaltSignature saltSignature;
    Instant timestamp;
}
