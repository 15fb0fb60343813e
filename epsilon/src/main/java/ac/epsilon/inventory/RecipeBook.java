/*
 * Tracks the client's recipe-book flags and the server's recipe categories, display shapes and
 * highlights, and answers whether a recipe placement, a seen report or a book-state report is
 * allowed. The add and remove methods rebuild the collections as immutable copies rather than
 * mutating them. The settings word holds both flags per book type, while visible holds only the
 * open flags and is re-derived from settings on each screen tick. The placed and screenChanged
 * methods set and clear the one recipe exempt from checks.
 */
package ac.epsilon.inventory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

/**
 * Per-session client recipe-book settings and the server's recipe display list, reduced to the
 * state that gates which recipes may be placed.
 */
@EqualsAndHashCode
final class RecipeBook implements Cloneable {
    /**
     * Each book type owns two adjacent bits at 2*type+flag, so type 1 filtering is bit 3.
     */
    private static final int OPEN = 0, FILTERING = 1;
    private static final int CRAFTING = 0;

    /**
     * Bits 0, 2, 4 and 6: the open flag of book types 0 to 3.
     */
    private static final int OPEN_BITS = 0x55;

    private Map<Integer, String> categories = Map.of();
    private Map<Integer, Inventory.Display> displays = Map.of();
    private Set<Integer> highlights = Set.of();
    private int settings;
    /**
     * Only open bits; it can differ from settings until screenTicked copies them back.
     */
    private int visible;
    // The last placed recipe; re-placing it is always allowed.
    private int lastRecipe = -1;

    void add(Inventory.RecipeBookAdd add) {
        // With replace set, earlier entries are dropped instead of merged.
        Map<Integer, String> merged = add.replace() ? new HashMap<>() : new HashMap<>(categories);
        merged.putAll(add.entries());
        this.categories = Map.copyOf(merged);

        Map<Integer, Inventory.Display> shapes = add.replace() ? new HashMap<>() : new HashMap<>(displays);
        shapes.putAll(add.displays());
        this.displays = Map.copyOf(shapes);

        Set<Integer> highlighted = add.replace() ? new HashSet<>() : new HashSet<>(highlights);
        highlighted.addAll(add.highlights());
        this.highlights = Set.copyOf(highlighted);
    }

    void remove(Inventory.RecipeBookRemove remove) {
        Map<Integer, String> kept = new HashMap<>(categories);
        remove.ids().forEach(kept::remove);
        this.categories = Map.copyOf(kept);

        Map<Integer, Inventory.Display> shapesKept = new HashMap<>(displays);
        remove.ids().forEach(shapesKept::remove);
        this.displays = Map.copyOf(shapesKept);

        Set<Integer> highlightsKept = new HashSet<>(highlights);
        remove.ids().forEach(highlightsKept::remove);
        this.highlights = Set.copyOf(highlightsKept);
    }

    /** Whether {@code recipe} is shown under the active menu's recipe-category tabs. */
    private boolean shows(int recipe, Menu.Kind menu) {
        return menu.showsRecipes(categories.get(recipe));
    }

    boolean mayPlace(int recipe, Menu.Kind menu) {
        // A negative book type means the menu has no recipe book.
        if (menu.bookType() < 0 || !visible(menu.bookType())) return false;
        Inventory.Display display = displays.get(recipe);
        // The last placed recipe skips the category and fit checks; a recipe without a display
        // entry passes the fit check.
        return recipe == lastRecipe
                || (shows(recipe, menu)
                    && (display == null || display.fits(menu)));
    }

    void placed(int recipe) {
        lastRecipe = recipe;
    }

    void screenChanged() {
        lastRecipe = -1;
    }

    void screenTicked() {
        // Visibility is reset to exactly the stored open flags, so a book closed in settings stops
        // counting as visible here.
        visible = settings & OPEN_BITS;
    }

    boolean mayReportSeen(int recipe, Menu.Kind menu) {
        return highlights.contains(recipe) && (shows(recipe, Menu.Kind.PLAYER) || shows(recipe, menu));
    }

    void seen(int recipe) {
        Set<Integer> kept = new HashSet<>(highlights);
        kept.remove(recipe);
        highlights = Set.copyOf(kept);
    }

    void settingsReceived(int flags) {
        settings = flags;
        // OR-ing means received settings can make a book visible but not hide it before the next
        // tick.
        visible |= flags & OPEN_BITS;
    }

    boolean mayReport(Inventory.RecipeBookState state, Menu.Kind menu) {
        // At least one of the open and filtering flags must equal the stored value, so a state
        // changing both at once is refused.
        return (state.filtering() == flag(settings, state.type(), FILTERING)
                || state.open() == flag(settings, state.type(), OPEN))
                && (state.type() == CRAFTING || state.type() == menu.bookType())
                && (!togglesFilter(state) || visible(state.type()));
    }

    void reported(Inventory.RecipeBookState state) {
        settings = withFlag(settings, state.type(), OPEN, state.open());
        settings = withFlag(settings, state.type(), FILTERING, state.filtering());
        visible = withFlag(visible, state.type(), OPEN, state.open());
    }

    /** Whether {@code toggle} changes the stored filtering flag of its book type. */
    boolean togglesFilter(Inventory.RecipeBookState toggle) {
        return toggle.filtering() != flag(settings, toggle.type(), FILTERING);
    }

    private boolean visible(int type) {
        return flag(visible, type, OPEN);
    }

    private static boolean flag(int settings, int type, int flag) {
        return ((settings >> (2 * type + flag)) & 1) != 0;
    }

    private static int withFlag(int settings, int type, int flag, boolean value) {
        // For type 2, flag OPEN the mask is 1 << 4 = 16; true sets that bit, false clears it.
        int mask = 1 << (2 * type + flag);
        return value ? settings | mask : settings & ~mask;
    }

    RecipeBook copy() {
        try {
            // A shallow clone suffices because the collection fields are only ever replaced with
            // immutable copies, never modified.
            return (RecipeBook) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
