/* Stands in for PacketEvents (not its code): a recipe book state change. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.item.book.BookType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The book type (VarInt), then whether it is open and whether it filters. */
@Getter
public class WrapperPlayClientSetRecipeBookState extends PacketWrapper<WrapperPlayClientSetRecipeBookState> {
    private BookType bookType;
    private boolean bookOpen;
    private boolean filterActive;

    public WrapperPlayClientSetRecipeBookState(BookType bookType, boolean bookOpen, boolean filterActive) {
        super(PacketType.Play.Client.SET_RECIPE_BOOK_STATE);
        this.bookType = bookType;
        this.bookOpen = bookOpen;
        this.filterActive = filterActive;
    }

    @Override
    public void read() {
        bookType = readEnum(BookType.values());
        bookOpen = readBoolean();
        filterActive = readBoolean();
    }

    @Override
    public void write() {
        writeEnum(bookType);
        writeBoolean(bookOpen);
        writeBoolean(filterActive);
    }
}
