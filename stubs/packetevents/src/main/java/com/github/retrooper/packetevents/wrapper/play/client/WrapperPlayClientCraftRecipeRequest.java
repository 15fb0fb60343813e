/* Stands in for PacketEvents (not its code): a recipe placement request. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.recipe.RecipeDisplayId;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Container id, recipe display id (VarInts) and whether to place all. */
@Getter
public class WrapperPlayClientCraftRecipeRequest extends PacketWrapper<WrapperPlayClientCraftRecipeRequest> {
    private int windowId;
    private RecipeDisplayId recipeId;
    private boolean makeAll;

    public WrapperPlayClientCraftRecipeRequest(int windowId, int recipeId, boolean makeAll) {
        super(PacketType.Play.Client.CRAFT_RECIPE_REQUEST);
        this.windowId = windowId;
        this.recipeId = new RecipeDisplayId(recipeId);
        this.makeAll = makeAll;
    }

    /**
     * Always reads a numeric display id, whereas PacketEvents reads a recipe identifier instead
     * from client versions that send one.
     */
    @Override
    public void read() {
        windowId = readVarInt();
        recipeId = new RecipeDisplayId(readVarInt());
        makeAll = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(recipeId.getId());
        writeBoolean(makeAll);
    }
}
