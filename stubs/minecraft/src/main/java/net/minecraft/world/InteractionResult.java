/* Stands in for Minecraft (not its code): the outcome of using an item, block or entity. */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Success (with who swings and what the held item became), fail, pass, or "try with an empty hand". */
public sealed interface InteractionResult {
    Success SUCCESS = new Success(SwingSource.CLIENT, null);
    Success SUCCESS_SERVER = new Success(SwingSource.SERVER, null);
    Success CONSUME = new Success(SwingSource.NONE, null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    /** The action happened. */
    record Success(SwingSource swingSource, ItemStack heldItemTransformedTo) implements InteractionResult {
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(swingSource, stack);
        }

        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** The action was refused; nothing else is tried. */
    record Fail() implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** Nothing happened; the next way of interacting is tried. */
    record Pass() implements InteractionResult {
    }

    /** The block wants to be used with an empty hand instead. */
    record TryEmptyHandInteraction() implements InteractionResult {
    }

    /** Which side swings the arm for a success. */
    enum SwingSource { NONE, CLIENT, SERVER }
}
