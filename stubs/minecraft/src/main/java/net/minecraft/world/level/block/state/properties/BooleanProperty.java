/* Stands in for Minecraft (not its code): a true/false block state property. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** Values true, then false. */
public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, List.of(true, false));
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    public String getName(Boolean value) {
        return value.toString();
    }
}
