/* Stands in for PacketEvents (not its code): the recipe book settings. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.recipe.RecipeBookSettings;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** For each book (crafting, furnace, blast furnace, smoker): open, then filtering. */
@Getter
public class WrapperPlayServerRecipeBookSettings extends PacketWrapper<WrapperPlayServerRecipeBookSettings> {
    private RecipeBookSettings settings;

    public WrapperPlayServerRecipeBookSettings(RecipeBookSettings settings) {
        super(PacketType.Play.Server.RECIPE_BOOK_SETTINGS);
        this.settings = settings;
    }

    @Override
    public void read() {
        settings = RecipeBookSettings.read(this);
    }

    @Override
    public void write() {
        RecipeBookSettings.write(this, settings);
    }
}
