/*
 * Tracks one item use in progress (item, hand and remaining count) together with per-group
 * cooldowns, all measured against a tick counter that only tick() advances. A use starts with
 * set(). Each tick keeps the use going only while the same hand still holds an item of the same
 * type; otherwise the use is released. Cooldowns are stored as start and end ticks, and onCooldown
 * compares them with the current count.
 */
package ac.epsilon.inventory;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseCooldown;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseEffects;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * Equality covers every field, including tickCount and the cooldown map, so a fresh copy equals
 * its source until either one changes.
 */
@EqualsAndHashCode
final class ItemUse {

    private Item item = Item.EMPTY;
    private boolean using;
    private InteractionHand hand = InteractionHand.MAIN_HAND;
    private int remaining;
    private int tickCount;
    private final Map<String, Cooldown> cooldowns = new HashMap<>();


    void set(Item item, InteractionHand hand, int remaining) {
        this.item = item;
        this.hand = hand;
        this.remaining = remaining;
        this.using = true;
    }

    void release() {
        using = false;
        item = Item.EMPTY;
        remaining = 0;
    }

    // Ticks a continuing use, then ages the cooldowns and drops expired ones.
    void tick(Inventory inventory, Runnable useItem) {
        if (using) {
            if (!continues(inventory)) {
                release();
            } else {
                // The item is re-read from the hand so that component changes on an item of the
                // same type are seen before useItem runs.
                item = held(inventory, hand);
                useItem.run();
            }
        }
        tickCount++;
        // A cooldown set at tick 10 with duration 5 ends at 15 and is dropped on the tick that
        // raises the count to 15.
        cooldowns.values().removeIf(cooldown -> cooldown.end <= tickCount);
    }

    boolean continues(Inventory inventory) {
        return using && held(inventory, hand).type() == item.type();
    }

    float speedMultiplier() {
        if (!using) return 1;
        // An item being used without use effects slows movement to 0.2.
        return item.component(ComponentTypes.USE_EFFECTS)
                .map(ItemUseEffects::getSpeedMultiplier).orElse(.2f);
    }

    // Using an item prevents sprinting unless its use effects allow it.
    boolean preventsSprinting() {
        return using && !item.component(ComponentTypes.USE_EFFECTS)
                .map(ItemUseEffects::isCanSprint).orElse(false);
    }

    void cooldown(String group, int duration) {
        // A duration of zero clears the group instead of storing an empty cooldown.
        if (duration == 0) {
            cooldowns.remove(group);
        } else {
            cooldowns.put(group, new Cooldown(tickCount, tickCount + duration));
        }
    }

    // The cooldown is looked up by the item's cooldown group, or by its type
    // name when it has none.
    boolean onCooldown(Item held) {
        String group = held.component(ComponentTypes.USE_COOLDOWN)
                .flatMap(ItemUseCooldown::getCooldownGroup)
                .map(Object::toString)
                .orElse(held.type().getName().toString());
        Cooldown cooldown = cooldowns.get(group);
        if (cooldown == null) return false;
        float duration = cooldown.end - cooldown.start;
        float remaining = cooldown.end - (tickCount + 0f);
        // With start 10 and end 15, at tick 12 this gives 3/5 = 0.6, so it is true; at tick 15 it
        // gives 0, so it is false.
        return Math.clamp(remaining / duration, 0f, 1f) > 0f;
    }

    private static Item held(Inventory inventory, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.mainHand() : inventory.offhand();
    }

    boolean using() {
        return using;
    }

    Item item() {
        return item;
    }

    InteractionHand hand() {
        return hand;
    }

    int remaining() {
        return remaining;
    }

    ItemUse copy(Item.Copies copies) {
        var copy = new ItemUse();
        copy.item = copies.copy(item);
        copy.using = using;
        copy.hand = hand;
        copy.remaining = remaining;
        copy.tickCount = tickCount;
        // Cooldown records are immutable, so the copy can share them.
        copy.cooldowns.putAll(cooldowns);
        return copy;
    }

    private record Cooldown(int start, int end) {}
}
