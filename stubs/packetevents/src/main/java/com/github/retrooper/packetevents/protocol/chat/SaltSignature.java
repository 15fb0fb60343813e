/* Stands in for PacketEvents (not its code): a chat signature with its salt. */
package com.github.retrooper.packetevents.protocol.chat;

import lombok.Value;

/** A salt and a signature (empty when unsigned). */
@Value
public class SaltSignature {
    long salt;
    byte[] signature;
}
