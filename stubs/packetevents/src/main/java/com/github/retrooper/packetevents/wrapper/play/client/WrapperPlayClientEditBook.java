/* Stands in for PacketEvents (not its code): a book edit. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/** The slot (VarInt), the pages, then an optional title (null when absent). */
@Getter
public class WrapperPlayClientEditBook extends PacketWrapper<WrapperPlayClientEditBook> {
    private int slot;
    private List<String> pages;
    private String title;

    public WrapperPlayClientEditBook(int slot, List<String> pages, String title) {
        super(PacketType.Play.Client.EDIT_BOOK);
        this.slot = slot;
        this.pages = pages;
        this.title = title;
    }

    @Override
    public void read() {
        slot = readVarInt();
        pages = readList(PacketWrapper::readString);
        title = readOptional(PacketWrapper::readString);
    }

    @Override
    public void write() {
        writeVarInt(slot);
        writeList(pages, PacketWrapper::writeString);
        writeOptional(title, PacketWrapper::writeString);
    }
}
