/* Stands in for PacketEvents (not its code): a recipe seen in the recipe book. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.recipe.RecipeDisplayId;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The recipe display id, a VarInt. */
@Getter
public class WrapperPlayClientSetDisplayedRecipe extends PacketWrapper<WrapperPlayClientSetDisplayedRecipe> {
    private RecipeDisplayId recipeId;

    public WrapperPlayClientSetDisplayedRecipe(RecipeDisplayId recipeId) {
        super(PacketType.Play.Client.SET_DISPLAYED_RECIPE);
        this.recipeId = recipeId;
    }

    @Override
    public void read() {
        recipeId = new RecipeDisplayId(readVarInt());
    }

    @Override
    public void write() {
        writeVarInt(recipeId.getId());
    }
}
