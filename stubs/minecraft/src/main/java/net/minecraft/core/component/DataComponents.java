/* Stands in for Minecraft (not its code): the item data component kinds and their values. */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.saveddata.maps.MapId;

/**
 * Component kinds, each with its data form (for patches in NBT and hashing) and its network form.
 * Registration order comes from the shared {@code data_component_types.txt}.
 */
public final class DataComponents {
    /**
     * Codec.INT takes any int here, where Minecraft's max stack size codec accepts only 1 to 99.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = integer();
    /**
     * Any int passes these three here, where Minecraft's codecs require damage and repair cost to
     * be zero or more and max damage to be positive.
     */
    public static final DataComponentType<Integer> DAMAGE = integer();
    public static final DataComponentType<Integer> MAX_DAMAGE = integer();
    public static final DataComponentType<Integer> REPAIR_COST = integer();
    public static final DataComponentType<Unit> UNBREAKABLE = unit();
    public static final DataComponentType<Component> CUSTOM_NAME =
            DataComponentType.of(ComponentSerialization.CODEC, ComponentSerialization.STREAM_CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = ItemEnchantments.TYPE;
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS =
            DataComponentType.of(ItemEnchantments.CODEC, ItemEnchantments.STREAM_CODEC);
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS =
            DataComponentType.of(BannerPatternLayers.CODEC, BannerPatternLayers.STREAM_CODEC);
    public static final DataComponentType<DyeColor> DYE = DataComponentType.of(DyeColor.CODEC, DyeColor.STREAM_CODEC);
    public static final DataComponentType<Bees> BEES = DataComponentType.of(Bees.CODEC, Bees.STREAM_CODEC);
    public static final DataComponentType<Equippable> EQUIPPABLE =
            DataComponentType.of(Equippable.CODEC, Equippable.STREAM_CODEC);
    public static final DataComponentType<Repairable> REPAIRABLE = DataComponentType.of(
            RegistryCodecs.holderSet(Registries.ITEM).xmap(Repairable::new, Repairable::items)
                    .fieldOf("items"),
            ByteBufCodecs.holderSet(Registries.ITEM).map(Repairable::new, Repairable::items));
    public static final DataComponentType<TagKey<BannerPattern>> PROVIDES_BANNER_PATTERNS = DataComponentType.of(
            RegistryCodecs.tagKey(Registries.BANNER_PATTERN), StreamCodec.<FriendlyByteBuf, TagKey<BannerPattern>>of(
                    (buffer, tag) -> buffer.writeIdentifier(tag.location()),
                    buffer -> TagKey.create(Registries.BANNER_PATTERN, buffer.readIdentifier())));
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT =
            DataComponentType.of(WrittenBookContent.CODEC, WrittenBookContent.STREAM_CODEC);
    /**
     * Pages and page lengths are unbounded here, where Minecraft's codecs allow at most 100 pages
     * of at most 1024 characters each.
     */
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = DataComponentType.of(
            Filterable.codec(Codec.STRING).listOf().xmap(WritableBookContent::new, WritableBookContent::pages)
                    .fieldOf("pages"),
            ByteBufCodecs.<FriendlyByteBuf, Filterable<String>>list(Filterable.streamCodec(ByteBufCodecs.STRING_UTF8))
                    .map(WritableBookContent::new, WritableBookContent::pages));
    public static final DataComponentType<UseEffects> USE_EFFECTS = DataComponentType.of(UseEffects.CODEC,
            StreamCodec.<FriendlyByteBuf, UseEffects>of((buffer, value) -> {
                buffer.writeBoolean(value.canSprint());
                buffer.writeBoolean(value.interactVibrations());
                buffer.writeFloat(value.speedMultiplier());
            }, buffer -> new UseEffects(buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat())));
    public static final DataComponentType<UseCooldown> USE_COOLDOWN = DataComponentType.of(UseCooldown.CODEC,
            StreamCodec.<FriendlyByteBuf, UseCooldown>of((buffer, value) -> {
                buffer.writeFloat(value.seconds());
                buffer.writeOptional(value.cooldownGroup(), FriendlyByteBuf::writeIdentifier);
            }, buffer -> new UseCooldown(buffer.readFloat(), buffer.readOptional(FriendlyByteBuf::readIdentifier))));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS =
            DataComponentType.of(BundleContents.CODEC, BundleContents.STREAM_CODEC);
    /**
     * Any int passes here, where Minecraft requires an enchantable value to be positive.
     */
    public static final DataComponentType<Enchantable> ENCHANTABLE = DataComponentType.of(
            Codec.INT.xmap(Enchantable::new, Enchantable::value).fieldOf("value"),
            ByteBufCodecs.VAR_INT.map(Enchantable::new, Enchantable::value));
    public static final DataComponentType<Unit> GLIDER = unit();
    public static final DataComponentType<MapId> MAP_ID = DataComponentType.of(Codec.INT.xmap(MapId::new, MapId::id),
            ByteBufCodecs.VAR_INT.map(MapId::new, MapId::id));
    /**
     * Minecraft gives this kind only a network form and no data form, so it never appears in saved
     * patches; here it reads and writes the lower-case enum name.
     */
    public static final DataComponentType<MapPostProcessing> MAP_POST_PROCESSING = DataComponentType.of(
            Codec.STRING.xmap(name -> MapPostProcessing.valueOf(name.toUpperCase(Locale.ROOT)),
                    value -> value.name().toLowerCase(Locale.ROOT)),
            ByteBufCodecs.VAR_INT.map(id -> MapPostProcessing.values()[id], Enum::ordinal));
    public static final DataComponentType<PiercingWeapon> PIERCING_WEAPON =
            DataComponentType.of(PiercingWeapon.CODEC, PiercingWeapon.STREAM_CODEC);
    /** Kinds by registry path, for bootstrap. */
    public static final Map<String, DataComponentType<?>> BY_NAME = byName();

    private DataComponents() {
    }

    private static Map<String, DataComponentType<?>> byName() {
        Map<String, DataComponentType<?>> names = new LinkedHashMap<>();
        for (var field : DataComponents.class.getFields()) {
            try {
                if (field.get(null) instanceof DataComponentType<?> type) {
                    names.put(field.getName().toLowerCase(Locale.ROOT), type);
                }
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return Map.copyOf(names);
    }

    /** A kind this stand-in cannot read or write; it keeps the shared ids aligned. */
    public static DataComponentType<Object> opaque(String name) {
        Codec<Object> codec = Codec.of((ops, value) -> {
            throw new UnsupportedOperationException("component " + name + " is not modelled");
        }, (ops, plain) -> {
            throw new UnsupportedOperationException("component " + name + " is not modelled");
        });
        return DataComponentType.of(codec, StreamCodec.<FriendlyByteBuf, Object>of((buffer, value) -> codec.write(null, value),
                buffer -> codec.read(null, null)));
    }

    private static DataComponentType<Integer> integer() {
        return DataComponentType.of(Codec.INT, ByteBufCodecs.VAR_INT);
    }

    private static DataComponentType<Unit> unit() {
        return DataComponentType.of(Codec.of((ops, value) -> Map.of(), (ops, plain) -> Unit.INSTANCE),
                StreamCodec.<FriendlyByteBuf, Unit>of((buffer, value) -> {}, buffer -> Unit.INSTANCE));
    }

    /** Builds a map of fields, leaving out null values. */
    public static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    static <T> T field(Object plain, String name, Codec<T> codec, DynamicOps<?> ops, T fallback) {
        Object value = Codec.map(plain).get(name);
        return value == null ? fallback : codec.read(ops, value);
    }

    static <T> Optional<T> optional(Object plain, String name, Codec<T> codec, DynamicOps<?> ops) {
        return Optional.ofNullable(field(plain, name, codec, ops, null));
    }

    static <T> Object write(Optional<T> value, Codec<T> codec, DynamicOps<?> ops) {
        return value.map(present -> codec.write(ops, present)).orElse(null);
    }

    private static Codec<Identifier> identifier() {
        return Codec.STRING.xmap(Identifier::parse, Identifier::toString);
    }

    /** Enchantments and their levels; holders are registry entries, sent by id. */
    public record ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
        static final Codec<ItemEnchantments> CODEC = Codec.of((ops, value) -> {
            Map<String, Object> out = new LinkedHashMap<>();
            value.levels.forEach((holder, level) -> out.put(holder.getRegisteredName(), level));
            return out;
        }, (ops, plain) -> {
            Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
            Codec<Holder<Enchantment>> holder = RegistryCodecs.holder(Registries.ENCHANTMENT);
            // Any number is taken as a level here, where Minecraft's codec rejects levels above
            // 255.
            Codec.map(plain).forEach((name, level) -> levels.put(holder.read(ops, name), Codec.number(level).intValue()));
            return new ItemEnchantments(levels);
        });
        static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
            var holders = ByteBufCodecs.holderRegistry(Registries.ENCHANTMENT);
            buffer.writeVarInt(value.levels.size());
            value.levels.forEach((holder, level) -> {
                holders.encode(buffer, holder);
                buffer.writeVarInt(level);
            });
        }, buffer -> {
            var holders = ByteBufCodecs.holderRegistry(Registries.ENCHANTMENT);
            int size = buffer.readVarInt();
            Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) levels.put(holders.decode(buffer), buffer.readVarInt());
            return new ItemEnchantments(levels);
        });
        static final DataComponentType<ItemEnchantments> TYPE = DataComponentType.of(CODEC, STREAM_CODEC);

        public ItemEnchantments {
            levels = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(levels));
        }
    }

    /** Banner layers from bottom to top. */
    public record BannerPatternLayers(List<Layer> layers) {
        public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());
        static final Codec<Holder<BannerPattern>> PATTERN = RegistryCodecs.holder(Registries.BANNER_PATTERN, BannerPattern.CODEC);
        static final Codec<BannerPatternLayers> CODEC = Codec.of((ops, value) -> {
            List<Object> out = new ArrayList<>();
            for (Layer layer : value.layers) {
                out.add(fields("pattern", PATTERN.write(ops, layer.pattern()), "color", DyeColor.CODEC.write(ops, layer.color())));
            }
            return out;
        }, (ops, plain) -> {
            List<Layer> layers = new ArrayList<>();
            for (Object layer : (List<?>) plain) {
                // A layer missing its pattern or color gets null here, where Minecraft's codec
                // requires both fields.
                layers.add(new Layer(field(layer, "pattern", PATTERN, ops, null), field(layer, "color", DyeColor.CODEC, ops, null)));
            }
            return new BannerPatternLayers(layers);
        });
        static final StreamCodec<RegistryFriendlyByteBuf, BannerPatternLayers> STREAM_CODEC = ByteBufCodecs.<RegistryFriendlyByteBuf, Layer>list(
                StreamCodec.of((buffer, layer) -> {
                    ByteBufCodecs.holder(Registries.BANNER_PATTERN, BannerPattern.STREAM_CODEC).encode(buffer, layer.pattern());
                    DyeColor.STREAM_CODEC.encode(buffer, layer.color());
                }, buffer -> new Layer(ByteBufCodecs.holder(Registries.BANNER_PATTERN, BannerPattern.STREAM_CODEC).decode(buffer),
                        DyeColor.STREAM_CODEC.decode(buffer)))).map(BannerPatternLayers::new, BannerPatternLayers::layers);

        public BannerPatternLayers {
            layers = List.copyOf(layers);
        }

        /** One pattern in one color. */
        public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
        }
    }

    /** Bees kept in a hive item. */
    public record Bees(List<Occupant> bees) {
        static final Codec<Bees> CODEC = Codec.of((ops, value) -> {
            List<Object> out = new ArrayList<>();
            for (Occupant bee : value.bees) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("id", EntityType.key(bee.type()).toString());
                data.putAll(Codec.map(NbtOps.INSTANCE.plain(bee.data())));
                out.add(fields("entity_data", data, "ticks_in_hive", bee.ticksInHive(), "min_ticks_in_hive", bee.minTicksInHive()));
            }
            return out;
        }, (ops, plain) -> {
            List<Occupant> bees = new ArrayList<>();
            for (Object bee : (List<?>) plain) {
                Map<String, Object> data = new LinkedHashMap<>(Codec.map(Codec.map(bee).get("entity_data")));
                EntityType<?> type = EntityType.byName(Identifier.parse((String) data.remove("id")));
                bees.add(new Occupant(type, (CompoundTag) NbtOps.INSTANCE.create(data),
                        field(bee, "ticks_in_hive", Codec.INT, ops, 0), field(bee, "min_ticks_in_hive", Codec.INT, ops, 0)));
            }
            return new Bees(bees);
        });
        static final StreamCodec<RegistryFriendlyByteBuf, Bees> STREAM_CODEC = ByteBufCodecs.<RegistryFriendlyByteBuf, Occupant>list(
                StreamCodec.of((buffer, bee) -> {
                    buffer.writeVarInt(ByteBufCodecs.registry(buffer, Registries.ENTITY_TYPE).getId(bee.type()));
                    buffer.writeNbt(bee.data());
                    buffer.writeVarInt(bee.ticksInHive());
                    buffer.writeVarInt(bee.minTicksInHive());
                }, buffer -> new Occupant(ByteBufCodecs.registry(buffer, Registries.ENTITY_TYPE).byId(buffer.readVarInt()),
                        buffer.readNbt(), buffer.readVarInt(), buffer.readVarInt()))).map(Bees::new, Bees::bees);

        public Bees {
            bees = List.copyOf(bees);
        }

        /** One bee: its entity type and data, and its time in the hive. */
        public record Occupant(EntityType<?> type, CompoundTag data, int ticksInHive, int minTicksInHive) {
        }
    }

    /** How an item is worn. */
    public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<Identifier> assetId,
                             Optional<Identifier> cameraOverlay, Optional<HolderSet<EntityType<?>>> allowedEntities,
                             boolean dispensable, boolean swappable, boolean damageOnHurt, boolean equipOnInteract,
                             boolean canBeSheared, Holder<SoundEvent> shearingSound) {
        static final Codec<HolderSet<EntityType<?>>> ENTITIES = RegistryCodecs.holderSet(Registries.ENTITY_TYPE);
        static final Codec<Equippable> CODEC = Codec.of((ops, value) -> fields(
                "slot", value.slot.getSerializedName(),
                "equip_sound", SoundEvent.HOLDER_CODEC.write(ops, value.equipSound),
                "asset_id", write(value.assetId, identifier(), ops),
                "camera_overlay", write(value.cameraOverlay, identifier(), ops),
                "allowed_entities", write(value.allowedEntities, ENTITIES, ops),
                "dispensable", value.dispensable, "swappable", value.swappable, "damage_on_hurt", value.damageOnHurt,
                "equip_on_interact", value.equipOnInteract, "can_be_sheared", value.canBeSheared,
                "shearing_sound", SoundEvent.HOLDER_CODEC.write(ops, value.shearingSound)), (ops, plain) -> new Equippable(
                EquipmentSlot.bySerializedName((String) Codec.map(plain).get("slot")),
                field(plain, "equip_sound", SoundEvent.HOLDER_CODEC, ops, SoundEvent.direct("item.armor.equip_generic")),
                optional(plain, "asset_id", identifier(), ops), optional(plain, "camera_overlay", identifier(), ops),
                optional(plain, "allowed_entities", ENTITIES, ops),
                field(plain, "dispensable", Codec.BOOL, ops, true), field(plain, "swappable", Codec.BOOL, ops, true),
                field(plain, "damage_on_hurt", Codec.BOOL, ops, true), field(plain, "equip_on_interact", Codec.BOOL, ops, false),
                field(plain, "can_be_sheared", Codec.BOOL, ops, false),
                field(plain, "shearing_sound", SoundEvent.HOLDER_CODEC, ops, SoundEvent.direct("item.shears.snip"))));
        static final StreamCodec<RegistryFriendlyByteBuf, Equippable> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.slot.ordinal());
            SoundEvent.HOLDER_STREAM_CODEC.encode(buffer, value.equipSound);
            buffer.writeOptional(value.assetId, FriendlyByteBuf::writeIdentifier);
            buffer.writeOptional(value.cameraOverlay, FriendlyByteBuf::writeIdentifier);
            buffer.writeOptional(value.allowedEntities, ByteBufCodecs.holderSet(Registries.ENTITY_TYPE));
            buffer.writeBoolean(value.dispensable);
            buffer.writeBoolean(value.swappable);
            buffer.writeBoolean(value.damageOnHurt);
            buffer.writeBoolean(value.equipOnInteract);
            buffer.writeBoolean(value.canBeSheared);
            SoundEvent.HOLDER_STREAM_CODEC.encode(buffer, value.shearingSound);
        }, buffer -> new Equippable(EquipmentSlot.values()[buffer.readVarInt()], SoundEvent.HOLDER_STREAM_CODEC.decode(buffer),
                buffer.readOptional(FriendlyByteBuf::readIdentifier), buffer.readOptional(FriendlyByteBuf::readIdentifier),
                buffer.readOptional(ByteBufCodecs.holderSet(Registries.ENTITY_TYPE)), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                SoundEvent.HOLDER_STREAM_CODEC.decode(buffer)));

        public static Equippable of(EquipmentSlot slot) {
            return new Equippable(slot, SoundEvent.direct("item.armor.equip_generic"), Optional.empty(), Optional.empty(),
                    Optional.empty(), true, true, true, false, false, SoundEvent.direct("item.shears.snip"));
        }
    }

    /** Items that repair this one in an anvil. */
    public record Repairable(HolderSet<Item> items) {
    }

    /** A raw value with an optional filtered replacement. */
    public record Filterable<T>(T raw, Optional<T> filtered) {
        static <T> Codec<Filterable<T>> codec(Codec<T> value) {
            return Codec.of((ops, filterable) -> fields("raw", value.write(ops, filterable.raw),
                    "filtered", write(filterable.filtered, value, ops)), (ops, plain) -> plain instanceof Map<?, ?>
                    ? new Filterable<>(field(plain, "raw", value, ops, null), optional(plain, "filtered", value, ops))
                    : new Filterable<>(value.read(ops, plain), Optional.empty()));
        }

        static <B extends FriendlyByteBuf, T> StreamCodec<B, Filterable<T>> streamCodec(StreamCodec<? super B, T> value) {
            return StreamCodec.of((buffer, filterable) -> {
                value.encode(buffer, filterable.raw);
                ByteBufCodecs.<B, T>optional(value).encode(buffer, filterable.filtered);
            }, buffer -> new Filterable<>(value.decode(buffer), ByteBufCodecs.<B, T>optional(value).decode(buffer)));
        }
    }

    /** A signed book. */
    public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                     List<Filterable<Component>> pages, boolean resolved) {
        static final Codec<Filterable<Component>> PAGE = Filterable.codec(ComponentSerialization.CODEC);
        /**
         * A missing title gives null and a missing author an empty string here, and any generation
         * passes, where Minecraft requires title and author, limits the title to 32 characters and
         * the generation to 0 to 3.
         */
        static final Codec<WrittenBookContent> CODEC = Codec.of((ops, value) -> fields(
                "title", Filterable.codec(Codec.STRING).write(ops, value.title), "author", value.author,
                "generation", value.generation, "pages", PAGE.listOf().write(ops, value.pages), "resolved", value.resolved),
                (ops, plain) -> new WrittenBookContent(field(plain, "title", Filterable.codec(Codec.STRING), ops, null),
                        field(plain, "author", Codec.STRING, ops, ""), field(plain, "generation", Codec.INT, ops, 0),
                        field(plain, "pages", PAGE.listOf(), ops, List.of()), field(plain, "resolved", Codec.BOOL, ops, false)));
        static final StreamCodec<RegistryFriendlyByteBuf, WrittenBookContent> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
            Filterable.<FriendlyByteBuf, String>streamCodec(ByteBufCodecs.STRING_UTF8).encode(buffer, value.title);
            buffer.writeUtf(value.author);
            buffer.writeVarInt(value.generation);
            ByteBufCodecs.<FriendlyByteBuf, Filterable<Component>>list(Filterable.streamCodec(ComponentSerialization.STREAM_CODEC))
                    .encode(buffer, value.pages);
            buffer.writeBoolean(value.resolved);
        }, buffer -> new WrittenBookContent(Filterable.<FriendlyByteBuf, String>streamCodec(ByteBufCodecs.STRING_UTF8).decode(buffer),
                buffer.readUtf(), buffer.readVarInt(), ByteBufCodecs.<FriendlyByteBuf, Filterable<Component>>list(
                Filterable.streamCodec(ComponentSerialization.STREAM_CODEC)).decode(buffer), buffer.readBoolean()));
    }

    /** An unsigned book's pages. */
    public record WritableBookContent(List<Filterable<String>> pages) {
    }

    /** How using the item affects its user. */
    public record UseEffects(boolean canSprint, boolean interactVibrations, float speedMultiplier) {
        static final Codec<UseEffects> CODEC = Codec.of((ops, value) -> fields("can_sprint", value.canSprint,
                "interact_vibrations", value.interactVibrations, "speed_multiplier", value.speedMultiplier),
                (ops, plain) -> new UseEffects(field(plain, "can_sprint", Codec.BOOL, ops, false),
                        field(plain, "interact_vibrations", Codec.BOOL, ops, true),
                        field(plain, "speed_multiplier", Codec.FLOAT, ops, 0.2F)));
    }

    /** The cooldown using the item starts. */
    public record UseCooldown(float seconds, Optional<Identifier> cooldownGroup) {
        /**
         * A missing seconds field reads as 0 here, where Minecraft requires it and accepts only a
         * positive value.
         */
        static final Codec<UseCooldown> CODEC = Codec.of((ops, value) -> fields("seconds", value.seconds,
                "cooldown_group", write(value.cooldownGroup, identifier(), ops)),
                (ops, plain) -> new UseCooldown(field(plain, "seconds", Codec.FLOAT, ops, 0.0F),
                        optional(plain, "cooldown_group", identifier(), ops)));
    }

    /** How well the item takes enchantments. */
    public record Enchantable(int value) {
    }

    /** What happens to a map item when crafted. */
    public enum MapPostProcessing { LOCK, SCALE }

    /** A weapon that pierces through what it hits. */
    public record PiercingWeapon(boolean dealsKnockback, boolean dismounts, Optional<Holder<SoundEvent>> sound,
                                 Optional<Holder<SoundEvent>> hitSound) {
        static final Codec<PiercingWeapon> CODEC = Codec.of((ops, value) -> fields("deals_knockback", value.dealsKnockback,
                "dismounts", value.dismounts, "sound", write(value.sound, SoundEvent.HOLDER_CODEC, ops),
                "hit_sound", write(value.hitSound, SoundEvent.HOLDER_CODEC, ops)), (ops, plain) -> new PiercingWeapon(
                field(plain, "deals_knockback", Codec.BOOL, ops, true), field(plain, "dismounts", Codec.BOOL, ops, false),
                optional(plain, "sound", SoundEvent.HOLDER_CODEC, ops), optional(plain, "hit_sound", SoundEvent.HOLDER_CODEC, ops)));
        static final StreamCodec<RegistryFriendlyByteBuf, PiercingWeapon> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.dealsKnockback);
            buffer.writeBoolean(value.dismounts);
            buffer.writeOptional(value.sound, SoundEvent.HOLDER_STREAM_CODEC);
            buffer.writeOptional(value.hitSound, SoundEvent.HOLDER_STREAM_CODEC);
        }, buffer -> new PiercingWeapon(buffer.readBoolean(), buffer.readBoolean(),
                buffer.readOptional(SoundEvent.HOLDER_STREAM_CODEC), buffer.readOptional(SoundEvent.HOLDER_STREAM_CODEC)));
    }
}
