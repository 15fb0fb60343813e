/* Stands in for PacketEvents (not its code): the open and filtering state of each recipe book. */
package com.github.retrooper.packetevents.protocol.recipe;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.EnumMap;
import java.util.Map;

/** Each book's state; a book without one is closed and unfiltered. */
public final class RecipeBookSettings {

    private final Map<RecipeBookType, State> states;

    public RecipeBookSettings(Map<RecipeBookType, State> states) {
        this.states = states;
    }

    public State getState(RecipeBookType type) {
        return states.getOrDefault(type, new State(false, false));
    }

    /** For each book in order: open, then filtering. */
    public static RecipeBookSettings read(PacketWrapper<?> packet) {
        Map<RecipeBookType, State> states = new EnumMap<>(RecipeBookType.class);
        for (RecipeBookType type : RecipeBookType.values()) states.put(type, new State(packet.readBoolean(), packet.readBoolean()));
        return new RecipeBookSettings(states);
    }

    public static void write(PacketWrapper<?> packet, RecipeBookSettings settings) {
        for (RecipeBookType type : RecipeBookType.values()) {
            packet.writeBoolean(settings.getState(type).isOpen());
            packet.writeBoolean(settings.getState(type).isFiltering());
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeBookSettings settings
            && java.util.Arrays.stream(RecipeBookType.values()).allMatch(type -> getState(type).equals(settings.getState(type)));
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /** Whether a book is open and whether it filters. */
    @lombok.Value
    public static class State {
        boolean open;
        boolean filtering;
    }
}
