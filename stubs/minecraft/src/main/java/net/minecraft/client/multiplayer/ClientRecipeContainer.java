/* Stands in for Minecraft (not its code): the recipes the server told the client about. */
package net.minecraft.client.multiplayer;

import java.util.Map;

import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.item.crafting.SelectableRecipe;

/** Recipe property sets and stonecutter recipes, kept as given. */
public class ClientRecipeContainer implements RecipeAccess {
    private final Map<?, ?> itemSets;
    private final SelectableRecipe.SingleInputSet<?> stonecutterRecipes;

    /**
     * Unlike Minecraft, the property sets and stonecutter recipes are only held; no method returns
     * them.
     */
    public ClientRecipeContainer(Map<?, ?> itemSets, SelectableRecipe.SingleInputSet<?> stonecutterRecipes) {
        this.itemSets = itemSets;
        this.stonecutterRecipes = stonecutterRecipes;
    }
}
