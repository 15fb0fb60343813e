/* Stands in for Minecraft (not its code): the built-in status effects. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/** Built-in effects in their registry order; darkness and nausea fade. */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed");
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> HASTE = register("haste");
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue");

    static {
        // Unlike Minecraft, where each built-in effect has its own public holder field, these
        // effects are only registered in order and cannot be reached by name from code.
        for (String name : new String[] {"strength", "instant_health", "instant_damage", "jump_boost", "nausea",
                "regeneration", "resistance", "fire_resistance", "water_breathing", "invisibility", "blindness",
                "night_vision", "hunger", "weakness", "poison", "wither", "health_boost", "absorption", "saturation",
                "glowing", "levitation", "luck", "unluck", "slow_falling", "conduit_power", "dolphins_grace", "bad_omen",
                "hero_of_the_village", "darkness", "trial_omen", "raid_omen", "wind_charged", "weaving", "oozing",
                "infested", "breath_of_the_nautilus"}) {
            register(name);
        }
    }

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name) {
        int blend = name.equals("darkness") ? 22 : name.equals("nausea") ? 20 : 0;
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(
                BuiltInRegistries.register(BuiltInRegistries.MOB_EFFECT, name, new MobEffect(blend)));
    }

    /** Loads this class, registering the effects. */
    public static void bootstrap() {
    }
}
