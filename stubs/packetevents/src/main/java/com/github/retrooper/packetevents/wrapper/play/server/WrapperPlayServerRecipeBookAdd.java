/* Stands in for PacketEvents (not its code): recipes added to the recipe book. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.recipe.RecipeDisplayEntry;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/**
 * A VarInt count of entries (recipe display entry, then flags byte: 0x01 notification, 0x02 highlight), then whether
 * to replace the book.
 */
@Getter
public class WrapperPlayServerRecipeBookAdd extends PacketWrapper<WrapperPlayServerRecipeBookAdd> {
    private List<AddEntry> entries;
    private boolean replace;

    public WrapperPlayServerRecipeBookAdd(List<AddEntry> entries, boolean replace) {
        super(PacketType.Play.Server.RECIPE_BOOK_ADD);
        this.entries = entries;
        this.replace = replace;
    }

    @Override
    public void read() {
        entries = readList(AddEntry::read);
        replace = readBoolean();
    }

    @Override
    public void write() {
        writeList(entries, AddEntry::write);
        writeBoolean(replace);
    }

    /** One added recipe and its flags. */
    @lombok.Value
    public static class AddEntry {
        RecipeDisplayEntry contents;
        boolean notification;
        boolean highlight;

        static AddEntry read(PacketWrapper<?> packet) {
            RecipeDisplayEntry contents = RecipeDisplayEntry.read(packet);
            int flags = packet.readByte();
            return new AddEntry(contents, (flags & 1) != 0, (flags & 2) != 0);
        }

        static void write(PacketWrapper<?> packet, AddEntry entry) {
            RecipeDisplayEntry.write(packet, entry.contents);
            packet.writeByte((entry.notification ? 1 : 0) | (entry.highlight ? 2 : 0));
        }
    }
}
