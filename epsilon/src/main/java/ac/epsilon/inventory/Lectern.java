package ac.epsilon.inventory;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;

@EqualsAndHashCode
final class Lectern {

    private List<Set<Integer>> targets = List.of();
    private int currentPage;
    // Each view remembers the book targets its page was clamped against.
    private Set<View> heldViews = Set.of();
    private boolean mayBuild;

    Lectern() {
    }

    /**
     * The lists and sets are immutable, so the copy shares them with the source.
     */
    private Lectern(Lectern source) {
        this.targets = source.targets;
        this.currentPage = source.currentPage;
        this.heldViews = source.heldViews;
        this.mayBuild = source.mayBuild;
    }

    Lectern copy() {
        return new Lectern(this);
    }

    void mayBuild(boolean value) {
        // Build permission only accumulates; a false value never withdraws it.
        mayBuild |= value;
    }

    void screenHeld() {
        // An identical repeat changes no view.
        var views = new HashSet<>(heldViews);
        // Records the current page with the targets it was shown against, so a jump offered there
        // stays valid after the book or page changes.
        views.add(new View(targets, currentPage));
        heldViews = Set.copyOf(views);
    }

    void bookChanged(Item book) {
        targets = pages(book);
        // Held views are re-clamped against the new book as well.
        currentPage = clamp(currentPage, 0, targets.size() - 1);
        var views = new HashSet<>(heldViews);
        // Old views are kept alongside their re-clamped versions, so a view only ever adds
        // accepted buttons.
        for (var view : heldViews) views.add(new View(targets, clamp(view.page, 0, targets.size() - 1)));
        heldViews = Set.copyOf(views);
    }

    void pageChanged(int page) {
        // With an empty book the bound is -1 and the page becomes 0, which offers no jumps.
        currentPage = clamp(page, 0, targets.size() - 1);
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    boolean button(int button, int menuPage) {
        // 1 and 2 are always allowed, 3 needs build permission; any other button
        // must be a page jump offered by the current page or a held view.
        if (button == 1 || button == 2) return true;
        if (button == 3) return mayBuild;
        if (jumps(targets, currentPage, button, menuPage)) return true;
        for (var view : heldViews) {
            if (jumps(view.targets, view.page, button, menuPage)) return true;
        }
        return false;
    }

    // A jump button is 100 plus the target page, and only counts when it
    // changes the page.
    private static boolean jumps(List<Set<Integer>> targets, int shown, int button, int menuPage) {
        if (shown < 0 || shown >= targets.size()) return false;
        for (var target : targets.get(shown)) {
            // Change-page targets count from 1 while page indexes count from 0, so target 3 is
            // accepted as button 102 unless the menu is already on page 2.
            int page = target - 1;
            if (page != menuPage && 100 + page == button) return true;
        }
        return false;
    }

    // Per page, the pages its change-page clicks target, gathered from both the
    // raw and the filtered text.
    private static List<Set<Integer>> pages(Item book) {
        var written = book.component(ComponentTypes.WRITTEN_BOOK_CONTENT);
        if (written.isPresent()) {
            var pages = new ArrayList<Set<Integer>>();
            for (var page : written.get().getPages()) {
                var found = new HashSet<Integer>();
                changePages(page.getRaw(), found);
                if (page.getFiltered() != null) changePages(page.getFiltered(), found);
                pages.add(Set.copyOf(found));
            }
            return List.copyOf(pages);
        }
        var writable = book.component(ComponentTypes.WRITABLE_BOOK_CONTENT);
        // Writable books carry no click events, so each page gets an empty target set, keeping the
        // list the same length as the page list.
        return writable.map(content -> Collections.<Set<Integer>>nCopies(content.getPages().size(), Set.of()))
                .orElse(List.of());
    }

    private static void changePages(Component component, Set<Integer> found) {
        var click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.CHANGE_PAGE
                && click.payload() instanceof ClickEvent.Payload.Int target) {
            found.add(target.integer());
        }
        if (component instanceof TranslatableComponent translatable) {
            // Click events nested in translation arguments count as well as those in children.
            for (var argument : translatable.arguments()) changePages(argument.asComponent(), found);
        }
        for (var child : component.children()) changePages(child, found);
    }

    private record View(List<Set<Integer>> targets, int page) {
    }
}
