/*
 * Reads one of the client's block-editor or command-minecart packets into the edit target it
 * names. A minecart is named by entity id; every other type gives a block position paired with an
 * editor kind chosen from the packet type. Test-instance actions carry one more varint, and init
 * records whether it equals INIT. edits() lists the seven types this reader handles.
 */
package ac.epsilon.session;

import ac.epsilon.inventory.Inventory;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The block and minecart editor packets, read for the target they edit. */
final class EditPacket extends PacketWrapper<EditPacket> {
    private static final int INIT = 0;

    private final PacketTypeCommon type;
    private Inventory.EditTarget target;
    /**
     * Stays false except for a test-instance action whose extra varint equals INIT.
     */
    private boolean init;

    EditPacket(PacketTypeCommon type) {
        super(type);
        this.type = type;
    }

    static boolean edits(PacketTypeCommon type) {
        return type == PacketType.Play.Client.UPDATE_COMMAND_BLOCK
            || type == PacketType.Play.Client.UPDATE_COMMAND_BLOCK_MINECART
            || type == PacketType.Play.Client.UPDATE_STRUCTURE_BLOCK
            || type == PacketType.Play.Client.UPDATE_JIGSAW_BLOCK
            || type == PacketType.Play.Client.GENERATE_STRUCTURE
            || type == PacketType.Play.Client.SET_TEST_BLOCK
            || type == PacketType.Play.Client.TEST_INSTANCE_BLOCK_ACTION;
    }

    Inventory.EditTarget target() { return target; }
    boolean init() { return init; }

    @Override
    public void read() {
        if (type == PacketType.Play.Client.UPDATE_COMMAND_BLOCK_MINECART) {
            // The minecart is named by its entity id rather than a block position.
            target = new Inventory.MinecartTarget(readVarInt());
            return;
        }
        Vector3i pos = readBlockPosition();
        target = new Inventory.BlockTarget(editor(), pos.x, pos.y, pos.z);
        // Only test-instance actions carry the extra varint after the position; the && leaves it
        // unread for every other type, and init stays false.
        init = type == PacketType.Play.Client.TEST_INSTANCE_BLOCK_ACTION && readVarInt() == INIT;
    }

    private Inventory.Editor editor() {
        if (type == PacketType.Play.Client.UPDATE_COMMAND_BLOCK) return Inventory.Editor.COMMAND_BLOCK;
        if (type == PacketType.Play.Client.UPDATE_STRUCTURE_BLOCK) return Inventory.Editor.STRUCTURE_BLOCK;
        if (type == PacketType.Play.Client.SET_TEST_BLOCK) return Inventory.Editor.TEST_BLOCK;
        if (type == PacketType.Play.Client.TEST_INSTANCE_BLOCK_ACTION) return Inventory.Editor.TEST_INSTANCE_BLOCK;
        // Both UPDATE_JIGSAW_BLOCK and GENERATE_STRUCTURE reach this fallback, so both map to
        // JIGSAW.
        return Inventory.Editor.JIGSAW;
    }
}
