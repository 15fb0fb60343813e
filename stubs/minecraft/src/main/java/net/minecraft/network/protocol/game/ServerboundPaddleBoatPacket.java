/* Stands in for Minecraft (not its code): the client reporting its boat paddles. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** Which paddles move. */
public class ServerboundPaddleBoatPacket implements Packet<Object> {
    /**
     * Unlike Minecraft's class, this stub declares no stream codec.
     */
    private static final PacketType<ServerboundPaddleBoatPacket> TYPE =
            new PacketType<>("serverbound", Identifier.withDefaultNamespace("paddle_boat"));
    private final boolean left;
    private final boolean right;

    public ServerboundPaddleBoatPacket(boolean left, boolean right) {
        this.left = left;
        this.right = right;
    }

    public boolean getLeft() {
        return left;
    }

    public boolean getRight() {
        return right;
    }

    public PacketType<ServerboundPaddleBoatPacket> type() {
        return TYPE;
    }
}
