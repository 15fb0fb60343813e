/* Stands in for Minecraft (not its code): recipes picked from a list, such as stonecutting. */
package net.minecraft.world.item.crafting;

import java.util.List;

/** A recipe chosen from a list. */
public interface SelectableRecipe<T> {
    /** The selectable recipes for single inputs. */
    record SingleInputSet<T>(List<T> entries) {
        public static <T> SingleInputSet<T> empty() {
            return new SingleInputSet<>(List.of());
        }
    }
}
