/* Stands in for PacketEvents (not its code): the data component types, from the shared list data_component_types.txt. */
package com.github.retrooper.packetevents.protocol.component;

import com.github.retrooper.packetevents.protocol.color.DyeColor;
import com.github.retrooper.packetevents.protocol.component.builtin.item.BannerLayers;
import com.github.retrooper.packetevents.protocol.component.builtin.item.Filterable;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemBees;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEquippable;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemProvidesBannerPatterns;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemRepairable;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseCooldown;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseEffects;
import com.github.retrooper.packetevents.protocol.component.builtin.item.WritableBookContent;
import com.github.retrooper.packetevents.protocol.component.builtin.item.WrittenBookContent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.banner.BannerPattern;
import com.github.retrooper.packetevents.protocol.item.banner.BannerPatterns;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.PacketWrapper.Codec;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import net.kyori.adventure.text.Component;

/**
 * The data component types, network id = line of /registries/data_component_types.txt, each with the
 * real network codec of its value. Values the project never inspects whole (sounds, the piercing weapon)
 * are kept as their wire bytes.
 */
public final class ComponentTypes {

    private static final Map<String, Codec<?>> CODECS = new HashMap<>();

    static {
        Codec<Integer> varInt = new Codec<>(PacketWrapper::readVarInt, PacketWrapper::writeVarInt);
        Codec<Boolean> unit = new Codec<>(packet -> true, (packet, value) -> { });
        Codec<ItemEnchantments> enchantments = new Codec<>(packet -> {
            IRegistry<EnchantmentType> registry = packet.registry(EnchantmentTypes.getRegistry());
            return new ItemEnchantments(packet.readMap(p -> p.readMappedEntity(registry), PacketWrapper::readVarInt));
        }, (packet, value) -> packet.writeMap(value.getEnchantments(), PacketWrapper::writeMappedEntity, PacketWrapper::writeVarInt));
        for (String name : List.of("max_stack_size", "damage", "max_damage", "repair_cost", "enchantable", "map_id",
                "map_post_processing")) {
            CODECS.put(name, varInt);
        }
        CODECS.put("unbreakable", unit);
        CODECS.put("glider", unit);
        CODECS.put("custom_name", new Codec<>(PacketWrapper::readComponent, PacketWrapper::writeComponent));
        CODECS.put("enchantments", enchantments);
        CODECS.put("stored_enchantments", enchantments);
        CODECS.put("banner_patterns", new Codec<>(
            packet -> new BannerLayers(packet.readList(p -> new BannerLayers.Layer(bannerPattern(p), p.readEnum(DyeColor.values())))),
            (packet, value) -> packet.writeList(value.getLayers(), (p, layer) -> {
                writeBannerPattern(p, layer.getPattern());
                p.writeEnum(layer.getColor());
            })));
        CODECS.put("dye", new Codec<>(packet -> packet.readEnum(DyeColor.values()), PacketWrapper::writeEnum));
        CODECS.put("bees", new Codec<>(packet -> new ItemBees(packet.readList(
                p -> new ItemBees.Bee(p.readVarInt(), p.readNBT(), p.readVarInt(), p.readVarInt()))),
            (packet, value) -> packet.writeList(value.getBees(), (p, bee) -> {
                p.writeVarInt(bee.entityType());
                p.writeNBT(bee.data());
                p.writeVarInt(bee.ticksInHive());
                p.writeVarInt(bee.minTicksInHive());
            })));
        // The equip and shearing sounds are kept as their raw holder bytes in this stub, whereas
        // PacketEvents decodes them into sound objects on the equippable value.
        CODECS.put("equippable", new Codec<>(packet -> new ItemEquippable(EquipmentSlot.getById(packet.readVarInt()),
                packet.readRaw(ComponentTypes::skipSound), packet.readOptional(PacketWrapper::readIdentifier),
                packet.readOptional(PacketWrapper::readIdentifier),
                packet.readOptional(p -> MappedEntitySet.read(p, EntityTypes.getRegistry())), packet.readBoolean(),
                packet.readBoolean(), packet.readBoolean(), packet.readBoolean(), packet.readBoolean(),
                packet.readRaw(ComponentTypes::skipSound)),
            (packet, value) -> {
                packet.writeVarInt(value.getSlot().getId());
                packet.writeBytes(value.getEquipSound());
                packet.writeOptional(value.getAssetId(), PacketWrapper::writeIdentifier);
                packet.writeOptional(value.getCameraOverlay(), PacketWrapper::writeIdentifier);
                packet.writeOptional(value.getAllowedEntities(), MappedEntitySet::write);
                packet.writeBoolean(value.isDispensable());
                packet.writeBoolean(value.isSwappable());
                packet.writeBoolean(value.isDamageOnHurt());
                packet.writeBoolean(value.isEquipOnInteract());
                packet.writeBoolean(value.isCanBeSheared());
                packet.writeBytes(value.getShearingSound());
            }));
        CODECS.put("repairable", new Codec<>(packet -> new ItemRepairable(MappedEntitySet.read(packet, ItemTypes.getRegistry())),
            (packet, value) -> MappedEntitySet.write(packet, value.getItems())));
        CODECS.put("provides_banner_patterns", new Codec<>(
            packet -> new ItemProvidesBannerPatterns(new MappedEntitySet<>(packet.readIdentifier(), null)),
            (packet, value) -> packet.writeIdentifier(value.getSet().getTagKey())));
        CODECS.put("written_book_content", new Codec<>(packet -> new WrittenBookContent(
                filterable(packet, PacketWrapper::readString), packet.readString(), packet.readVarInt(),
                packet.readList(p -> filterable(p, PacketWrapper::readComponent)), packet.readBoolean()),
            (packet, value) -> {
                writeFilterable(packet, value.getTitle(), PacketWrapper::writeString);
                packet.writeString(value.getAuthor());
                packet.writeVarInt(value.getGeneration());
                packet.writeList(value.getPages(), (p, page) -> writeFilterable(p, page, PacketWrapper::writeComponent));
                packet.writeBoolean(value.isResolved());
            }));
        CODECS.put("writable_book_content", new Codec<>(
            packet -> new WritableBookContent(packet.readList(p -> filterable(p, PacketWrapper::readString))),
            (packet, value) -> packet.writeList(value.getPages(), (p, page) -> writeFilterable(p, page, PacketWrapper::writeString))));
        CODECS.put("use_effects", new Codec<>(
            packet -> new ItemUseEffects(packet.readBoolean(), packet.readBoolean(), packet.readFloat()),
            (packet, value) -> {
                packet.writeBoolean(value.isCanSprint());
                packet.writeBoolean(value.isInteractVibrations());
                packet.writeFloat(value.getSpeedMultiplier());
            }));
        CODECS.put("use_cooldown", new Codec<>(
            packet -> new ItemUseCooldown(packet.readFloat(), Optional.ofNullable(packet.readOptional(PacketWrapper::readIdentifier))),
            (packet, value) -> {
                packet.writeFloat(value.getSeconds());
                packet.writeOptional(value.getCooldownGroup().orElse(null), PacketWrapper::writeIdentifier);
            }));
        CODECS.put("bundle_contents", new Codec<List<ItemStack>>(packet -> packet.readList(ItemStack::readTemplate),
            (packet, value) -> packet.writeList(value, ItemStack::writeTemplate)));
        CODECS.put("piercing_weapon", raw(packet -> {
            packet.readBoolean();
            packet.readBoolean();
            packet.readOptional(p -> p.readRaw(ComponentTypes::skipSound));
            packet.readOptional(p -> p.readRaw(ComponentTypes::skipSound));
        }));
    }

    /**
     * A name with no entry in CODECS gets a null codec here, so reading or writing that component
     * throws IllegalStateException in this stub, while PacketEvents gives each component type its
     * own reader and writer.
     */
    private static final SimpleRegistry<ComponentType<?>> REGISTRY = SimpleRegistry.of("data_component_type",
        SimpleRegistry.lines("data_component_types"), (name, id) -> new ComponentType<>(name, id, CODECS.get(name.getKey())));

    public static final ComponentType<Integer> DAMAGE = get("damage"), MAX_DAMAGE = get("max_damage"),
        REPAIR_COST = get("repair_cost");
    public static final ComponentType<ItemEnchantments> ENCHANTMENTS = get("enchantments"),
        STORED_ENCHANTMENTS = get("stored_enchantments");
    public static final ComponentType<Component> CUSTOM_NAME = get("custom_name");
    public static final ComponentType<BannerLayers> BANNER_PATTERNS = get("banner_patterns");
    public static final ComponentType<DyeColor> DYE = get("dye");
    public static final ComponentType<ItemBees> BEES = get("bees");
    public static final ComponentType<ItemEquippable> EQUIPPABLE = get("equippable");
    public static final ComponentType<ItemRepairable> REPAIRABLE = get("repairable");
    public static final ComponentType<ItemProvidesBannerPatterns> PROVIDES_BANNER_PATTERNS = get("provides_banner_patterns");
    public static final ComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = get("written_book_content");
    public static final ComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = get("writable_book_content");
    public static final ComponentType<ItemUseEffects> USE_EFFECTS = get("use_effects");
    public static final ComponentType<ItemUseCooldown> USE_COOLDOWN = get("use_cooldown");
    public static final ComponentType<List<ItemStack>> BUNDLE_CONTENTS = get("bundle_contents");
    public static final ComponentType<Integer> ENCHANTABLE = get("enchantable"), MAP_ID = get("map_id"),
        MAP_POST_PROCESSING = get("map_post_processing");
    public static final ComponentType<Boolean> GLIDER = get("glider"), UNBREAKABLE_MODERN = get("unbreakable");
    public static final ComponentType<byte[]> PIERCING_WEAPON = get("piercing_weapon");

    private ComponentTypes() {
    }

    @SuppressWarnings("unchecked")
    private static <T> ComponentType<T> get(String name) {
        ComponentType<?> type = REGISTRY.getByName(name);
        if (type == null) throw new IllegalStateException("data_component_types.txt lacks " + name);
        return (ComponentType<T>) type;
    }

    public static IRegistry<ComponentType<?>> getRegistry() {
        return REGISTRY;
    }

    /** A value kept as the bytes its parse consumes. */
    private static Codec<byte[]> raw(Consumer<PacketWrapper<?>> parse) {
        return new Codec<>(packet -> packet.readRaw(parse), PacketWrapper::writeBytes);
    }

    /** A sound event holder: VarInt id + 1, or 0 then an inline sound (identifier, optional float range). */
    private static void skipSound(PacketWrapper<?> packet) {
        if (packet.readVarInt() == 0) {
            packet.readIdentifier();
            packet.readOptional(PacketWrapper::readFloat);
        }
    }

    /** A banner pattern holder: VarInt id + 1, or 0 then an inline pattern (asset id, translation key). */
    private static BannerPattern bannerPattern(PacketWrapper<?> packet) {
        int id = packet.readVarInt() - 1;
        if (id >= 0) return packet.registry(BannerPatterns.getRegistry()).getById(packet.getClientVersion(), id);
        ResourceLocation asset = packet.readIdentifier();
        return BannerPatterns.of(asset, -1, new LinkedHashMap<>(Map.of("asset_id", asset.toString(),
            "translation_key", packet.readString())));
    }

    private static void writeBannerPattern(PacketWrapper<?> packet, BannerPattern pattern) {
        int id = pattern.getId(packet.getClientVersion());
        packet.writeVarInt(id + 1);
        if (id < 0) {
            packet.writeIdentifier(pattern.getAssetId());
            packet.writeString(pattern.getTranslationKey());
        }
    }

    private static <T> Filterable<T> filterable(PacketWrapper<?> packet, Function<PacketWrapper<?>, T> reader) {
        return new Filterable<>(reader.apply(packet), packet.readOptional(reader));
    }

    private static <T> void writeFilterable(PacketWrapper<?> packet, Filterable<T> value, BiConsumer<PacketWrapper<?>, T> writer) {
        writer.accept(packet, value.getRaw());
        packet.writeOptional(value.getFiltered(), writer);
    }
}
