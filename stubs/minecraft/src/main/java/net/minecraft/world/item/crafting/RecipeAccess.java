/* Stands in for Minecraft (not its code): the recipes a level knows. */
package net.minecraft.world.item.crafting;

/** Recipe lookups of a level. */
public interface RecipeAccess {
}
