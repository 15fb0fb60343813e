package ac.epsilon.text;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.TextComponent;

/**
 * Builds the plugin's chat lines: each opens with the brand mark, and {@code ∙} separates the facts on a line.
 */
@UtilityClass
public final class Chat {

    /**
     * Every line built by line() begins with this mark.
     */
    private static final Component MARK = Component.text("ε ", Palette.BRAND);
    private static final Component DOT = Component.text(" \u2219 ", Palette.FAINT);
    private static final String INDENT = "  ";

    /**
     * Opens a line with the eps.
     *
     * @param parts whatever follows it
     * @return one assembled line
     */
    public static Component line(ComponentLike... parts) {
        // parts are appended in order after the mark; with no parts the line is just the mark.
        return Component.text().append(MARK).append(parts).build();
    }

    /**
     * The shining name followed by the version.
     *
     * @param version the jar version
     * @return the opening line
     */
    public static Component masthead(String version) {
        return line(Palette.shine("Epsilon", Palette.BRAND, Palette.TEXT), DOT, muted(version));
    }

    /**
     * One outcome, nothing else.
     *
     * @param outcome what happened
     * @return one line
     */
    public static Component say(String outcome) {
        return line(text(outcome));
    }

    /**
     * An outcome and one detail about it, in muted.
     *
     * @param outcome  what happened
     * @param detail   the detail
     * @return one line
     */
    public static Component say(String outcome, String detail) {
        // The leading space separates the detail from the outcome, since no DOT goes between them.
        return line(text(outcome), muted(" " + detail));
    }

    /**
     * A failure in {@link Palette#FLAG} red, followed by the reason in muted when one is given.
     *
     * @param outcome what couldn't happen
     * @param reason  why, or null or blank for none
     * @return one line
     */
    public static Component fail(String outcome, String reason) {
        // A null or blank reason yields the outcome alone, with no trailing space.
        if (reason != null && !reason.isBlank()) {
            return line(flag(outcome), muted(" " + reason));
        }
        return line(flag(outcome));
    }

    /**
     * A line that leads a block of indented rows.
     *
     * @param title  what the block is
     * @param detail its shape, as one bullet's worth of muted text
     * @return one line
     */
    public static Component heading(String title, String detail) {
        return line(text(title), DOT, muted(detail));
    }

    /**
     * A name and one thing about it, indented under a {@link #heading}, with a bullet between the two.
     *
     * @param name   the thing
     * @param detail one thing about it
     * @return one indented line
     */
    public static Component row(String name, String detail) {
        // Unlike heading(), rows start with the indent rather than the mark.
        return row(text(name), DOT, muted(detail));
    }

    /**
     * An indented line without the eps.
     *
     * @param parts what follows the indent
     * @return one indented line
     */
    public static Component row(ComponentLike... parts) {
        // The indent is the builder's own content, so parts follow it directly.
        return Component.text().content(INDENT).append(parts).build();
    }

    /**
     * The separator between the facts on a line — {@code ∙}.
     *
     * @return the bullet, faint
     */
    public static Component dot() {
        // Returns the shared constant; components are immutable, so reuse is harmless.
        return DOT;
    }

    /**
     * {@link Palette#TEXT}.
     *
     * @param text the words
     * @return them, primary
     */
    public static Component text(String text) {
        return Component.text(text, Palette.TEXT);
    }

    /**
     * {@link Palette#MUTED}.
     *
     * @param text the words
     * @return them, muted
     */
    public static Component muted(String text) {
        return Component.text(text, Palette.MUTED);
    }

    /**
     * {@link Palette#FLAG}.
     *
     * @param text the words
     * @return them, in the red a flag means
     */
    public static Component flag(String text) {
        return Component.text(text, Palette.FLAG);
    }
}
