/* Stands in for Minecraft (not its code): the built-in items, in the shared registry order. */
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.BundleContents;

/** Registers every item named in {@code /registries/items.txt}, with plain default components. */
public final class Items {
    static {
        // Minecraft declares each item as its own field with its full properties. Here, items
        // whose names are not matched in the properties method get only a maximum stack size of
        // 64, a repair cost of 0 and no enchantments.
        for (String name : Bootstrap.lines("items.txt")) {
            Item item = BuiltInRegistries.register(BuiltInRegistries.ITEM, name, new Item(properties(name)));
            BuiltInRegistries.DATA_COMPONENT_INITIALIZERS.add(ResourceKey.create(Registries.ITEM,
                    Identifier.parse(name)), registries -> net.minecraft.core.component.DataComponentMap.builder()
                    .addAll(item.defaultComponents()));
        }
    }

    public static final Item AIR = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("air"));

    private Items() {
    }

    /** Loads this class, registering the items. */
    public static void bootstrap() {
    }

    private static Item.Properties properties(String name) {
        Item.Properties properties = new Item.Properties();
        if (name.endsWith("bundle")) {
            return properties.stacksTo(1).component(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
        }
        if (name.endsWith("shulker_box")) return properties.stacksTo(1);
        if (name.endsWith("_banner")) {
            return properties.stacksTo(16).component(DataComponents.BANNER_PATTERNS, DataComponents.BannerPatternLayers.EMPTY);
        }
        if (name.startsWith("wooden_")) {
            // Wooden tools in Minecraft carry tool and attribute components. Here only the break
            // speed on the matching block tag is modelled, so a wooden sword gets durability and
            // enchantability alone.
            properties.durability(59).component(DataComponents.ENCHANTABLE, new DataComponents.Enchantable(15));
            switch (name) {
                case "wooden_pickaxe" -> properties.tool(BlockTags.MINEABLE_WITH_PICKAXE, 2.0F);
                case "wooden_shovel" -> properties.tool(BlockTags.MINEABLE_WITH_SHOVEL, 2.0F);
                case "wooden_axe" -> properties.tool(BlockTags.MINEABLE_WITH_AXE, 2.0F);
                case "wooden_hoe" -> properties.tool(BlockTags.MINEABLE_WITH_HOE, 2.0F);
                default -> {
                }
            }
            return name.equals("wooden_spear") ? properties.component(DataComponents.PIERCING_WEAPON,
                    new DataComponents.PiercingWeapon(true, false, java.util.Optional.empty(), java.util.Optional.empty()))
                    : properties;
        }
        return switch (name) {
            case "bow" -> enchantable(properties.durability(384), 1).useDuration(72000);
            case "crossbow" -> enchantable(properties.durability(465), 1).useDuration(25);
            case "fishing_rod" -> enchantable(properties.durability(64), 1);
            case "turtle_helmet" -> enchantable(properties.durability(275), 9)
                    .component(DataComponents.EQUIPPABLE, DataComponents.Equippable.of(EquipmentSlot.HEAD));
            case "leather_boots" -> enchantable(properties.durability(65), 15)
                    .component(DataComponents.EQUIPPABLE, DataComponents.Equippable.of(EquipmentSlot.FEET));
            case "water_bucket", "lava_bucket" -> properties.stacksTo(1).craftRemainder("bucket");
            case "bucket" -> properties.stacksTo(16);
            case "potion" -> properties.stacksTo(1).useDuration(32);
            case "splash_potion", "lingering_potion" -> properties.stacksTo(1);
            case "dragon_breath" -> properties.craftRemainder("glass_bottle");
            case "enchanted_book" -> properties.stacksTo(1)
                    .component(DataComponents.STORED_ENCHANTMENTS, DataComponents.ItemEnchantments.EMPTY);
            case "book" -> enchantable(properties, 1);
            // Minecraft gives these items food and consumable components. This stub gives them
            // only a 32-tick use time.
            case "golden_carrot", "spider_eye", "pufferfish" -> properties.useDuration(32);
            default -> properties;
        };
    }

    private static Item.Properties enchantable(Item.Properties properties, int value) {
        return properties.component(DataComponents.ENCHANTABLE, new DataComponents.Enchantable(value));
    }
}
