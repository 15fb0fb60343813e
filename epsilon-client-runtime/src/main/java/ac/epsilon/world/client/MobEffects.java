/*
 * Converts status effects between live MobEffectInstance objects and saved EffectInstance records,
 * keyed by registry name. receive and remove apply remote effect additions and removals to an
 * entity. restore and snapshot replace an entity's whole active-effect map or copy it out. tick
 * advances a saved map by one client tick by restoring each effect, ticking it and snapshotting it
 * again. The private hidden-effect chain and blend state are reached through VarHandles.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.EffectInstance;
import ac.epsilon.entity.Entities;

import java.lang.invoke.VarHandle;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

final class MobEffects {
    private static final VarHandle HIDDEN = EntityState.field(
        MobEffectInstance.class, "hiddenEffect", MobEffectInstance.class
    );
    /**
     * Static fields initialise in the order they are written, so BLEND_TYPE must come before the
     * three handles that use it.
     */
    private static final Class<?> BLEND_TYPE = blendType();
    private static final VarHandle BLEND = EntityState.field(
        MobEffectInstance.class, "blendState", BLEND_TYPE
    );
    private static final VarHandle FACTOR = EntityState.field(BLEND_TYPE, "factor", float.class);
    private static final VarHandle PREVIOUS = EntityState.field(
        BLEND_TYPE, "factorPreviousFrame", float.class
    );
    /**
     * Caches registry holders by name. If a name is not registered, orElseThrow throws and nothing
     * is stored for it.
     */
    private static final Map<String, Holder<MobEffect>> TYPES = new ConcurrentHashMap<>();

    private MobEffects() {}

    private static Holder<MobEffect> type(String name) {
        return TYPES.computeIfAbsent(name, key -> BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(key)).orElseThrow());
    }

    static void receive(LivingEntity entity, Entities.Effect effect) {
        MobEffectInstance instance = new MobEffectInstance(
            type(effect.type()),
            effect.duration(),
            effect.amplifier(),
            effect.ambient(),
            effect.visible(),
            effect.icon()
        );
        // A record with blending off skips the fade-in, so the effect appears at full strength at
        // once.
        if (!effect.blend()) instance.skipBlending();
        // Added with no source entity. forceAddEffect is used here instead of addEffect.
        entity.forceAddEffect(instance, null);
    }

    static void remove(LivingEntity entity, String effect) {
        entity.removeEffectNoUpdate(type(effect));
    }

    static void restore(LivingEntity entity, Map<String, EffectInstance> effects) {
        Map<Holder<MobEffect>, MobEffectInstance> target = entity.getActiveEffectsMap();
        // The map is cleared first, so effects missing from the saved map are removed. Keys come
        // from each restored instance's effect, not from the saved map's keys.
        target.clear();
        for (EffectInstance effect : effects.values()) {
            MobEffectInstance instance = restore(effect);
            target.put(instance.getEffect(), instance);
        }
    }

    static Map<String, EffectInstance> snapshot(LivingEntity entity) {
        // An entity with no effects returns the shared empty immutable map without building
        // anything.
        if (entity.getActiveEffectsMap().isEmpty()) return Map.of();
        Map<String, EffectInstance> effects = new HashMap<>();
        for (MobEffectInstance effect : entity.getActiveEffects()) {
            EffectInstance state = snapshot(effect);
            effects.put(state.type(), state);
        }
        // The result is immutable, and each effect is keyed by its registered name.
        return Map.copyOf(effects);
    }

    static Map<String, EffectInstance> tick(Map<String, EffectInstance> effects) {
        // An empty map is returned as is.
        if (effects.isEmpty()) return effects;
        Map<String, EffectInstance> next = new HashMap<>();
        for (Map.Entry<String, EffectInstance> entry : effects.entrySet()) {
            MobEffectInstance instance = restore(entry.getValue());
            // The live instance advances by one client tick and is snapshotted again under its
            // original key.
            instance.tickClient();
            next.put(entry.getKey(), snapshot(instance));
        }
        return Map.copyOf(next);
    }

    static MobEffectInstance restore(EffectInstance effect) {
        MobEffectInstance instance = new MobEffectInstance(
            type(effect.type()),
            effect.duration(),
            effect.amplifier(),
            effect.ambient(),
            effect.visible(),
            effect.icon()
        );
        // The hidden effect chain is rebuilt recursively, so each level of nesting restores one
        // more instance.
        HIDDEN.set(instance, effect.hidden() == null ? null : restore(effect.hidden()));
        // The blend state object comes from the new instance, and its factors are overwritten with
        // the saved values.
        Object blend = BLEND.get(instance);
        FACTOR.set(blend, effect.blend());
        PREVIOUS.set(blend, effect.previousBlend());
        return instance;
    }

    static EffectInstance snapshot(MobEffectInstance effect) {
        Object blend = BLEND.get(effect);
        // Walks the hidden chain recursively, mirroring restore.
        MobEffectInstance hidden = (MobEffectInstance) HIDDEN.get(effect);
        return new EffectInstance(
            effect.getEffect().getRegisteredName(),
            effect.getDuration(),
            effect.getAmplifier(),
            effect.isAmbient(),
            effect.isVisible(),
            effect.showIcon(),
            hidden == null ? null : snapshot(hidden),
            (float) FACTOR.get(blend),
            (float) PREVIOUS.get(blend)
        );
    }

    /**
     * Finds the private BlendState class by name. A missing class aborts static initialisation of
     * MobEffects.
     */
    private static Class<?> blendType() {
        try {
            return Class.forName("net.minecraft.world.effect.MobEffectInstance$BlendState");
        } catch (ClassNotFoundException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }
}
