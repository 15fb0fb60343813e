/*
 * Validates the client's advancement-screen reports against the trees it was sent. update folds
 * tree packets into the current roots and into the tabs shown since the last close, while
 * tabOpened and screenClosed return a violation message or null. The sets are unmodifiable and
 * only ever replaced, so copy's shallow clone can share them.
 */
package ac.epsilon.player;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class Advancements implements Cloneable {

    private Set<String> roots, tabs, heldTabs;
    private boolean heldSinceClose, tabReported, treeEmptiedSinceClose;

    public Advancements() {
        roots = Set.of();
        tabs = Set.of();
        heldTabs = Set.of();
        // Starts true so that a close before any tree or tab report is accepted.
        treeEmptiedSinceClose = true;
    }

    void update(Updates.AdvancementTree tree) {
        Set<String> next = tree.reset() ? new HashSet<>() : new HashSet<>(roots);
        next.removeAll(tree.removed());
        next.addAll(tree.roots());
        roots = Set.copyOf(next);
        // Shown tabs only grow until the next close, so a root removed while the screen is open
        // still counts as shown.
        Set<String> shown = tree.reset() ? new HashSet<>() : new HashSet<>(tabs);
        shown.addAll(tree.roots());
        tabs = Set.copyOf(shown);
        if (roots.isEmpty()) {
            treeEmptiedSinceClose = true;
        }
    }

    void screenHeld() {
        heldSinceClose = true;
    }

    public String tabOpened(String tab) {
        boolean held = heldTabs.contains(tab);
        if (!held && !tabs.contains(tab)) {
            return "advancement tab the client never showed";
        }
        // Opening a shown tab that is not in the held set drops every held tab.
        if (!held) {
            heldTabs = Set.of();
        }
        tabReported = true;
        return null;
    }

    public String screenClosed() {
        if (!tabReported && !treeEmptiedSinceClose) {
            return "advancements screen closed without a tab";
        }
        // After screenHeld, the tabs shown in this session stay valid for the next opening;
        // otherwise all carried state resets.
        if (heldSinceClose) {
            Set<String> held = new HashSet<>(heldTabs);
            held.addAll(tabs);
            heldTabs = Set.copyOf(held);
            heldSinceClose = false;
            if (roots.isEmpty()) {
                treeEmptiedSinceClose = true;
            }
        } else {
            heldTabs = Set.of();
            tabReported = false;
            treeEmptiedSinceClose = roots.isEmpty();
        }
        tabs = roots;
        return null;
    }

    Advancements copy() {
        try {
            return (Advancements) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
