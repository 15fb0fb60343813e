/* Stands in for Minecraft (not its code): an active status effect. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * An effect with duration (-1 = infinite), amplifier and display flags. A weaker effect it
 * replaced waits as the hidden effect. Fading effects blend their strength in and out.
 */
public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;
    private MobEffectInstance hiddenEffect;
    private final BlendState blendState = new BlendState();

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        if (effect.value().getBlendDurationTicks() == 0) skipBlending();
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    /** Starts at full strength instead of fading in. */
    public void skipBlending() {
        blendState.factor = 1.0F;
        blendState.factorPreviousFrame = 1.0F;
    }

    /** One client tick: the time runs down (also for the hidden effect) and the blend moves on. */
    public void tickClient() {
        if (!isInfiniteDuration() && duration > 0) duration--;
        if (hiddenEffect != null) hiddenEffect.tickClient();
        int blend = effect.value().getBlendDurationTicks();
        blendState.factorPreviousFrame = blendState.factor;
        if (blend > 0) {
            float target = isInfiniteDuration() || duration > blend ? 1.0F : 0.0F;
            float step = 1.0F / blend;
            blendState.factor += Math.clamp(target - blendState.factor, -step, step);
        }
    }

    /** Current and previous strength of a fading effect. */
    static final class BlendState {
        private float factor;
        private float factorPreviousFrame;
    }
}
