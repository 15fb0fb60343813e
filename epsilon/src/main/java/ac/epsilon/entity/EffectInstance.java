/*
 * Immutable status effect values, where hidden nests a further instance of the same record.
 */
package ac.epsilon.entity;

public record EffectInstance(
        String type,
        int duration,
        int amplifier,
        boolean ambient,
        boolean visible,
        boolean icon,
        EffectInstance hidden,
        float blend,
        float previousBlend
) {
}
