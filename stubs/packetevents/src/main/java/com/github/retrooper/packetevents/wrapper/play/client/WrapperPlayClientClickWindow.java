/* Stands in for PacketEvents (not its code): a menu click. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.item.HashedStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Map;
import java.util.Optional;
import lombok.Getter;

/**
 * Container id and state id (VarInts), slot (short), button (byte), click type (VarInt), the changed slots (VarInt
 * count; short slot and optional hashed stack each), then the optional hashed carried stack.
 */
@Getter
public class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {
    private int windowId;
    private int stateId;
    private int slot;
    private int button;
    private WindowClickType windowClickType;
    private Map<Integer, Optional<HashedStack>> hashedSlots;
    private Optional<HashedStack> carriedHashedStack;

    public WrapperPlayClientClickWindow(int windowId, int stateId, int slot, int button,
            WindowClickType windowClickType, Map<Integer, Optional<HashedStack>> hashedSlots,
            Optional<HashedStack> carriedHashedStack) {
        super(PacketType.Play.Client.CLICK_WINDOW);
        this.windowId = windowId;
        this.stateId = stateId;
        this.slot = slot;
        this.button = button;
        this.windowClickType = windowClickType;
        this.hashedSlots = hashedSlots;
        this.carriedHashedStack = carriedHashedStack;
    }

    /**
     * One fixed layout, while PacketEvents branches on version for the container id width, an
     * older action number and full item stacks instead of hashed ones.
     */
    @Override
    public void read() {
        windowId = readVarInt();
        stateId = readVarInt();
        slot = readShort();
        button = readByte();
        windowClickType = readEnum(WindowClickType.values());
        hashedSlots = readMap(packet -> (int) packet.readShort(), WrapperPlayClientClickWindow::hashed);
        carriedHashedStack = hashed(this);
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(stateId);
        writeShort(slot);
        writeByte(button);
        writeEnum(windowClickType);
        writeMap(hashedSlots, PacketWrapper::writeShort, WrapperPlayClientClickWindow::writeHashed);
        writeHashed(this, carriedHashedStack);
    }

    /**
     * Always present here, while PacketEvents returns an empty Optional for older versions that
     * send no state id.
     */
    public Optional<Integer> getStateId() {
        return Optional.of(stateId);
    }

    private static Optional<HashedStack> hashed(PacketWrapper<?> packet) {
        return Optional.ofNullable(packet.readOptional(HashedStack::read));
    }

    private static void writeHashed(PacketWrapper<?> packet, Optional<HashedStack> stack) {
        packet.writeOptional(stack.orElse(null), HashedStack::write);
    }

    /** The click types in wire order. */
    public enum WindowClickType {
        PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
    }
}
