/* Stands in for PacketEvents (not its code): the stack on the cursor. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The stack. */
@Getter
public class WrapperPlayServerSetCursorItem extends PacketWrapper<WrapperPlayServerSetCursorItem> {
    private ItemStack stack;

    public WrapperPlayServerSetCursorItem(ItemStack stack) {
        super(PacketType.Play.Server.SET_CURSOR_ITEM);
        this.stack = stack;
    }

    @Override
    public void read() {
        stack = readItemStack();
    }

    @Override
    public void write() {
        writeItemStack(stack);
    }
}
