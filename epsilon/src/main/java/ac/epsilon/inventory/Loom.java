package ac.epsilon.inventory;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.BannerLayers;
import com.github.retrooper.packetevents.protocol.item.banner.BannerPattern;
import com.github.retrooper.packetevents.protocol.item.banner.BannerPatterns;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
final class Loom {

    // The patterns offered for the current inputs.
    private List<BannerPattern> selectable = List.of();
    // Whether the pattern buttons are shown.
    private boolean displayPatterns;
    // The inputs as of the last container change.
    private Item bannerSeen = Item.EMPTY;
    private Item dyeSeen = Item.EMPTY;
    private Item patternSeen = Item.EMPTY;

    boolean mayPlace(Inventory inventory, int slot, Item item) {
        return switch (slot) {
            case 0 -> ItemRules.banner(item);
            // Dyes and pattern items must both carry the component and be in the matching item
            // tag.
            case 1 -> item.has(ComponentTypes.DYE)
                    && inventory.tagged("item", "loom_dyes", item.type().getName().toString());
            case 2 -> item.has(ComponentTypes.PROVIDES_BANNER_PATTERNS)
                    && inventory.tagged("item", "loom_patterns", item.type().getName().toString());
            default -> false;
        };
    }

    // Recomputes the patterns and the result, then the button display.
    void update(Inventory inventory, Menu menu) {
        // Slots are recomputed first so the button display sees the new selectable list.
        slotsChanged(inventory, menu);
        containerChanged(menu);
    }

    // The button display is only recomputed when an input changed.
    private void containerChanged(Menu menu) {
        var banner = menu.items[0];
        var dye = menu.items[1];
        var pattern = menu.items[2];
        if (!banner.matches(bannerSeen) || !dye.matches(dyeSeen) || !pattern.matches(patternSeen)) {
            // Buttons show only with a banner and dye present, fewer than six layers and at least
            // one offered pattern.
            displayPatterns = !banner.empty() && !dye.empty() && layers(banner) < 6 && !selectable.isEmpty();
        }
        // Copies are kept so later changes to the menu items cannot alter the remembered inputs.
        bannerSeen = banner.copy();
        dyeSeen = dye.copy();
        patternSeen = pattern.copy();
    }

    private static int layers(Item banner) {
        return banner.component(ComponentTypes.BANNER_PATTERNS).map(patterns -> patterns.getLayers().size()).orElse(0);
    }

    // Recomputes the selectable patterns, the selection and the result from the inputs.
    private void slotsChanged(Inventory inventory, Menu menu) {
        var banner = menu.items[0];
        if (banner.empty() || menu.items[1].empty()) {
            menu.items[3] = Item.EMPTY;
            selectable = List.of();
            // With either input missing the selection is reset to -1 along with the result.
            menu.data.put(0, -1);
            return;
        }
        int selected = menu.data.getOrDefault(0, -1);
        // The selection is resolved against the old list before it is replaced, so it can be found
        // again by pattern in the new list.
        var previous = selected >= 0 && selected < selectable.size() ? selectable.get(selected) : null;
        var pattern = menu.items[2];
        if (pattern.empty()) {
            // The patterns usable without a pattern item.
            selectable = inventory.tag("banner_pattern", "no_item_required").stream()
                    .map(key -> banner.registered(BannerPatterns.getRegistry(), key)).toList();
        } else {
            var provided = pattern.component(ComponentTypes.PROVIDES_BANNER_PATTERNS);
            if (provided.isEmpty()) selectable = List.of();
            else {
                var set = provided.get().getSet();
                // A pattern item names either fixed patterns or a tag, which is resolved through
                // the inventory's tag data.
                selectable = set.getTagKey() == null
                        ? List.copyOf(set.getEntities())
                        : inventory.tag("banner_pattern", set.getTagKey().toString()).stream()
                        .map(key -> banner.registered(BannerPatterns.getRegistry(), key)).toList();
            }
        }
        // A single pattern is selected automatically; otherwise the previous
        // selection is kept if it is still offered.
        int button = selectable.size() == 1 ? 0 : previous == null ? -1 : selectable.indexOf(previous);
        menu.data.put(0, button);
        if (button < 0 || layers(banner) >= 6) {
            // No result without a selection or at the six-layer limit.
            menu.items[3] = Item.EMPTY;
            // At the layer limit a valid selection is cleared, so data 0 ends at -1.
            if (button >= 0) menu.data.put(0, -1);
        } else {
            result(menu, selectable.get(button));
        }
    }

    // Selects a shown pattern button and recomputes the result.
    boolean button(Menu menu, int index) {
        // Buttons are refused while hidden, even if the index is in range.
        if (!displayPatterns || index < 0 || index >= selectable.size()) {
            return false;
        }
        menu.data.put(0, index);
        result(menu, selectable.get(index));
        return true;
    }

    // The result slot is only written when the new result differs from it.
    private static void result(Menu menu, BannerPattern pattern) {
        var banner = menu.items[0];
        var dye = menu.items[1];
        var color = dye.component(ComponentTypes.DYE);
        var result = Item.EMPTY;
        if (!banner.empty() && color.isPresent()) {
            // The result is a single banner with the dye's color as a new top layer after the
            // existing ones.
            result = banner.withCount(1);
            var layers = new ArrayList<>(banner.component(ComponentTypes.BANNER_PATTERNS)
                    .map(BannerLayers::getLayers).orElse(List.of()));
            layers.add(new BannerLayers.Layer(pattern, color.get()));
            result.component(ComponentTypes.BANNER_PATTERNS, new BannerLayers(layers));
        }
        // An equal result is not written, so the existing slot item is kept.
        if (!result.matches(menu.items[3])) {
            menu.items[3] = result;
        }
    }

    Loom copy() {
        var copy = new Loom();
        // The list is immutable and the seen items are not modified in place, so the copy shares
        // them.
        copy.selectable = selectable;
        copy.displayPatterns = displayPatterns;
        copy.bannerSeen = bannerSeen;
        copy.dyeSeen = dyeSeen;
        copy.patternSeen = patternSeen;
        return copy;
    }
}
