/* Stands in for Minecraft (not its code): a sound by name, with an optional fixed range. */
package net.minecraft.sounds;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A sound. This stand-in has no sound registry, so sounds travel as direct values. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static final StreamCodec<FriendlyByteBuf, SoundEvent> DIRECT_STREAM_CODEC = StreamCodec.of((buffer, sound) -> {
        buffer.writeIdentifier(sound.location);
        buffer.writeOptional(sound.fixedRange, FriendlyByteBuf::writeFloat);
    }, buffer -> new SoundEvent(buffer.readIdentifier(), buffer.readOptional(FriendlyByteBuf::readFloat)));
    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<SoundEvent>> HOLDER_STREAM_CODEC =
            ByteBufCodecs.holder(Registries.SOUND_EVENT, DIRECT_STREAM_CODEC);
    /** A sound name, or {@code {sound_id, range}}; a name reads as a direct sound without range. */
    public static final Codec<Holder<SoundEvent>> HOLDER_CODEC = Codec.of((ops, holder) -> {
        SoundEvent sound = holder.value();
        // A bare name is read back as a direct sound here, not as a registry reference as in
        // Minecraft.
        if (sound.fixedRange.isEmpty()) return sound.location.toString();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sound_id", sound.location.toString());
        out.put("range", sound.fixedRange.get());
        return out;
    }, (ops, plain) -> plain instanceof String name ? Holder.direct(new SoundEvent(Identifier.parse(name), Optional.empty()))
            : Holder.direct(new SoundEvent(Identifier.parse((String) Codec.map(plain).get("sound_id")),
            Optional.ofNullable(Codec.map(plain).get("range")).map(range -> Codec.number(range).floatValue()))));

    public static Holder<SoundEvent> direct(String name) {
        return Holder.direct(new SoundEvent(Identifier.withDefaultNamespace(name), Optional.empty()));
    }
}
