/* Stands in for PacketEvents (not its code): recipe book removals. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.recipe.RecipeDisplayId;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/** A VarInt count, then the recipe display ids (VarInts). */
@Getter
public class WrapperPlayServerRecipeBookRemove extends PacketWrapper<WrapperPlayServerRecipeBookRemove> {
    private List<RecipeDisplayId> recipeIds;

    public WrapperPlayServerRecipeBookRemove(List<RecipeDisplayId> recipeIds) {
        super(PacketType.Play.Server.RECIPE_BOOK_REMOVE);
        this.recipeIds = recipeIds;
    }

    @Override
    public void read() {
        recipeIds = readList(packet -> new RecipeDisplayId(packet.readVarInt()));
    }

    @Override
    public void write() {
        writeList(recipeIds, (packet, id) -> packet.writeVarInt(id.getId()));
    }
}
