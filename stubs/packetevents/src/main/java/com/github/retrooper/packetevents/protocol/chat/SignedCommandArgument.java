/* Stands in for PacketEvents (not its code): a signed command argument. */
package com.github.retrooper.packetevents.protocol.chat;

import lombok.Value;

/** An argument name and its 256-byte signature. */
@Value
public class SignedCommandArgument {
    String argument;
    byte[] signature;
}
