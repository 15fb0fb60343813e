package ac.epsilon.text;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

/**
 * The colours the plugin's chat lines draw from.
 *
 * <pre>
 *   brand  the eps and the name
 *   text   what should be read
 *   muted  the scaffolding: details beside the text
 *   flag   failures
 * </pre>
 */
@UtilityClass
public final class Palette {

    public static final TextColor BRAND = TextColor.color(0x96A6FF);
    public static final TextColor TEXT = TextColor.color(0xE9ECF4);
    public static final TextColor MUTED = TextColor.color(0xA5ACBC);

    /**
     * The ∙ dividers that faintly separate adjacent facts — dimmer than {@link #MUTED} so they structure a
     * line without competing with it.
     */
    public static final TextColor FAINT = TextColor.color(0x646B7B);

    /**
     * Failure.
     */
    public static final TextColor FLAG = TextColor.color(0xFF8699);

    /**
     * A wave peaking at the text's centre and falling to its edges, one character at a time.
     *
     * @param text  the word the wave passes over
     * @param edge  the colour it leaves from
     * @param peak  the colour it crests in
     * @return the text, shone
     */
    public static Component shine(String text, TextColor edge, TextColor peak) {
        int n = text.length();
        // One character would make mid zero and the division below divide by zero, so it takes the
        // peak colour directly; an empty string yields an empty component.
        if (n <= 1) {
            return Component.text(text, peak);
        } else {
            Component out = Component.empty();
            float mid = (n - 1) / 2.0f;
            for (int i = 0; i < n; i++) {
                // t is 1 at the centre and 0 at both ends; for "Epsilon" (n 7, mid 3) the
                // characters get t 0, 1/3, 2/3, 1, 2/3, 1/3, 0.
                float t = 1 - Math.abs(i - mid) / mid;
                // charAt works on UTF-16 units, so a surrogate pair would be split across two
                // components.
                out = out.append(Component.text(text.charAt(i), TextColor.lerp(t, edge, peak)));
            }

            return out;
        }
    }
}
