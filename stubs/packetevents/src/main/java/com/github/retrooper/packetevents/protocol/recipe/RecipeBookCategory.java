/* Stands in for PacketEvents (not its code): a recipe book category and its registry. */
package com.github.retrooper.packetevents.protocol.recipe;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;

/** A recipe book category; network id = position in vanilla's registry. */
public final class RecipeBookCategory extends MappedEntry {

    public static final IRegistry<RecipeBookCategory> REGISTRY = SimpleRegistry.of("recipe_book_category", SimpleRegistry.words("""
        crafting_building_blocks crafting_redstone crafting_equipment crafting_misc furnace_food furnace_blocks
        furnace_misc blast_furnace_blocks blast_furnace_misc smoker_food stonecutter smithing campfire"""),
        RecipeBookCategory::new);

    public RecipeBookCategory(ResourceLocation name, int id) {
        super(name, id);
    }
}
